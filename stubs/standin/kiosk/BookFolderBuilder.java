/*
 * Part of the kiosk stand-in server (it stands in for the kiosk's book files): builds an
 * installed-book folder <dir>/<id>/ with <id>.db, the plain SQLite book database in the format
 * BookDatabaseHelper reads (tables meta, header, keywords, interaction), and pdf/0000001.pdf...,
 * one page PDF each, from a plain-text book description stubs/data/books/<id>.txt. The tests use
 * it to make their books, and the server zips the folder as the book's download. The database is
 * written through android.database.sqlite, so it runs where that works (Robolectric).
 *
 * Description format, one item per line, '#' starts a comment line:
 *   key: value                      before the first page: a meta row (jahr, impressum, branche)
 *   page                            starts the next page (numbered 1, 2, ...)
 *   header: city | code | misc      a header row of the page; without code it is a branch/rubric
 *   text: ...                       a line of free text printed on the page (e.g. the imprint)
 *   entry: name                     starts an entry of the page; the lines after it set its
 *   column: value                     keywords columns (vorname, adr, tel, email, www, video,
 *                                     beruf, marken, produkte, dienstleistung, kwd, toptreffer,
 *                                     source)
 *   action: type target             an interaction row on the entry's area (type 0 URL, 1 mail)
 * Entries are laid out top-down in one column of an A4 page; areas are in tenths of a millimetre
 * from the bottom-left corner, as BookDatabaseHelper and PdfViewer count them.
 */
package standin.kiosk;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public final class BookFolderBuilder {

    /** A4 in tenths of a millimetre. */
    public static final int PAGE_WIDTH = 2100;
    public static final int PAGE_HEIGHT = 2970;
    /** Entry layout: left and right edge, top of the first entry, height and pitch. */
    public static final int ENTRY_LEFT = 150;
    public static final int ENTRY_RIGHT = 1950;
    public static final int ENTRIES_TOP = 2600;
    public static final int ENTRY_HEIGHT = 220;
    public static final int ENTRY_PITCH = 260;
    private static final int TEXT_LINE_HEIGHT = 60;

    private static final List<String> ENTRY_COLUMNS = Arrays.asList("vorname", "adr", "tel", "email", "www",
            "video", "beruf", "marken", "produkte", "dienstleistung", "kwd", "toptreffer", "source");
    private static final double POINTS_PER_10TH_MM = 72.0 / 254.0;

    private BookFolderBuilder() {
    }

    /** Builds the folder of every <id>.txt in descriptionDir into targetDir; returns the folders. */
    public static List<File> buildAll(File descriptionDir, File targetDir) throws IOException {
        List<File> ret = new ArrayList<>();
        File[] files = descriptionDir.listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null) {
            throw new IOException("No book descriptions in " + descriptionDir);
        }
        Arrays.sort(files);
        for (File file : files) {
            ret.add(build(file, targetDir));
        }
        return ret;
    }

    /**
     * Builds targetDir/<id>/ from the description file <id>.txt, replacing an older folder.
     */
    public static File build(File description, File targetDir) throws IOException {
        String id = description.getName().replaceFirst("\\.txt$", "");
        List<Page> pages = new ArrayList<>();
        Map<String, String> meta = new LinkedHashMap<>();
        parse(description, meta, pages);

        File bookDir = new File(targetDir, id);
        deleteRecursively(bookDir);
        File pdfDir = new File(bookDir, "pdf");
        if (!pdfDir.mkdirs()) {
            throw new IOException("Cannot create " + pdfDir);
        }
        writeDatabase(new File(bookDir, id + ".db"), meta, pages);
        for (int i = 0; i < pages.size(); i++) {
            writePdf(new File(pdfDir, String.format(Locale.ROOT, "%07d.pdf", i + 1)), pages.get(i));
        }
        return bookDir;
    }

    private static void parse(File description, Map<String, String> meta, List<Page> pages) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(description), StandardCharsets.UTF_8))) {
            Page page = null;
            Entry entry = null;
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equals("page")) {
                    page = new Page(pages.size() + 1);
                    pages.add(page);
                    entry = null;
                    continue;
                }
                int colon = line.indexOf(':');
                if (colon < 0) {
                    throw new IOException(description.getName() + ":" + lineNo + ": expected 'key: value'");
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (page == null) {
                    meta.put(key, value);
                } else if (key.equals("header")) {
                    String[] parts = (value + "| | ").split("\\|");
                    page.headers.add(new String[] { parts[0].trim(), parts[1].trim(), parts[2].trim() });
                } else if (key.equals("text")) {
                    page.texts.add(value);
                } else if (key.equals("entry")) {
                    entry = new Entry(value);
                    page.entries.add(entry);
                } else if (entry != null && key.equals("action")) {
                    String[] parts = value.split("\\s+", 2);
                    entry.actions.add(new String[] { parts[0], parts.length > 1 ? parts[1] : "" });
                } else if (entry != null && ENTRY_COLUMNS.contains(key)) {
                    entry.columns.put(key, value);
                } else {
                    throw new IOException(description.getName() + ":" + lineNo + ": unknown key '" + key + "'");
                }
            }
        }
        for (Page page : pages) {
            page.layout();
        }
    }

    private static void writeDatabase(File file, Map<String, String> meta, List<Page> pages) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE meta (key TEXT, value TEXT)");
            db.execSQL("CREATE TABLE header (city TEXT, code TEXT, misc TEXT, page INTEGER)");
            db.execSQL("CREATE TABLE keywords (page INTEGER, llx INTEGER, lly INTEGER, urx INTEGER, ury INTEGER,"
                    + " name TEXT, vorname TEXT, adr TEXT, tel TEXT, email TEXT, www TEXT, video TEXT, beruf TEXT,"
                    + " marken TEXT, produkte TEXT, dienstleistung TEXT, kwd TEXT, toptreffer TEXT, source INTEGER)");
            db.execSQL("CREATE TABLE interaction (page INTEGER, llx INTEGER, lly INTEGER, urx INTEGER, ury INTEGER,"
                    + " type INTEGER, target TEXT)");
            for (Map.Entry<String, String> m : meta.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("key", m.getKey());
                values.put("value", m.getValue());
                db.insertOrThrow("meta", null, values);
            }
            for (Page page : pages) {
                for (String[] header : page.headers) {
                    ContentValues values = new ContentValues();
                    values.put("city", header[0]);
                    values.put("code", header[1]);
                    values.put("misc", header[2]);
                    values.put("page", page.number);
                    db.insertOrThrow("header", null, values);
                }
                for (Entry entry : page.entries) {
                    ContentValues values = area(page.number, entry);
                    values.put("name", entry.name);
                    // Text columns are never NULL; an absent one is empty.
                    for (String column : ENTRY_COLUMNS) {
                        if (!column.equals("source")) {
                            values.put(column, entry.columns.getOrDefault(column, ""));
                        }
                    }
                    if (entry.columns.containsKey("source")) {
                        values.put("source", Integer.parseInt(entry.columns.get("source")));
                    }
                    db.insertOrThrow("keywords", null, values);
                    for (String[] action : entry.actions) {
                        ContentValues interaction = area(page.number, entry);
                        interaction.put("type", Integer.parseInt(action[0]));
                        interaction.put("target", action[1]);
                        db.insertOrThrow("interaction", null, interaction);
                    }
                }
            }
        } finally {
            db.close();
        }
    }

    private static ContentValues area(int page, Entry entry) {
        ContentValues values = new ContentValues();
        values.put("page", page);
        values.put("llx", entry.llx);
        values.put("lly", entry.lly);
        values.put("urx", entry.urx);
        values.put("ury", entry.ury);
        return values;
    }

    private static void writePdf(File file, Page page) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage pdPage = new PDPage(PDRectangle.A4);
            doc.addPage(pdPage);
            try (PDPageContentStream out = new PDPageContentStream(doc, pdPage)) {
                StringBuilder head = new StringBuilder();
                for (String[] header : page.headers) {
                    head.append(head.length() > 0 ? " / " : "").append((header[0] + " " + header[1]).trim());
                }
                text(out, PDType1Font.HELVETICA_BOLD, 14, ENTRY_LEFT, 2800, head.toString());
                text(out, PDType1Font.HELVETICA, 9, ENTRY_RIGHT - 100, 100, String.valueOf(page.number));
                int y = ENTRIES_TOP - TEXT_LINE_HEIGHT;
                for (String line : page.texts) {
                    text(out, PDType1Font.HELVETICA, 11, ENTRY_LEFT, y, line);
                    y -= TEXT_LINE_HEIGHT;
                }
                for (Entry entry : page.entries) {
                    out.setLineWidth(0.5f);
                    out.addRect(pt(entry.llx), pt(entry.lly), pt(entry.urx - entry.llx), pt(entry.ury - entry.lly));
                    out.stroke();
                    String name = (entry.columns.getOrDefault("vorname", "") + " " + entry.name).trim();
                    text(out, PDType1Font.HELVETICA_BOLD, 11, entry.llx + 30, entry.ury - 60, name);
                    text(out, PDType1Font.HELVETICA, 9, entry.llx + 30, entry.ury - 120,
                            entry.columns.getOrDefault("adr", ""));
                    text(out, PDType1Font.HELVETICA, 9, entry.llx + 30, entry.ury - 180,
                            entry.columns.getOrDefault("tel", ""));
                }
            }
            doc.save(file);
        }
    }

    private static void text(PDPageContentStream out, PDFont font, float size, int x, int y, String s)
            throws IOException {
        if (s.isEmpty()) {
            return;
        }
        out.beginText();
        out.setFont(font, size);
        out.newLineAtOffset(pt(x), pt(y));
        out.showText(s);
        out.endText();
    }

    private static float pt(int tenthMm) {
        return (float) (tenthMm * POINTS_PER_10TH_MM);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static final class Page {
        final int number;
        final List<String[]> headers = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<Entry> entries = new ArrayList<>();

        Page(int number) {
            this.number = number;
        }

        /** Entries go below the free text, one under the other. */
        void layout() throws IOException {
            int top = ENTRIES_TOP - texts.size() * TEXT_LINE_HEIGHT - (texts.isEmpty() ? 0 : TEXT_LINE_HEIGHT);
            for (Entry entry : entries) {
                entry.llx = ENTRY_LEFT;
                entry.urx = ENTRY_RIGHT;
                entry.ury = top;
                entry.lly = top - ENTRY_HEIGHT;
                top -= ENTRY_PITCH;
                if (entry.lly < 150) {
                    throw new IOException("Page " + number + " holds too many entries");
                }
            }
        }
    }

    private static final class Entry {
        final String name;
        final Map<String, String> columns = new LinkedHashMap<>();
        final List<String[]> actions = new ArrayList<>();
        int llx;
        int lly;
        int urx;
        int ury;

        Entry(String name) {
            this.name = name;
        }
    }
}
