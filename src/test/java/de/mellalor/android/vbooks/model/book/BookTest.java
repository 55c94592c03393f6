/*
 * Builds book folders from text descriptions under stubs/data/books into a temporary books path,
 * opens them as Book and checks what Book reads: page count and PDF paths, locations and branches
 * from page headers, letter indexes, paged search results with hit areas, and the entries found
 * under a point. install sets the books_save_path setting before it asks for the books path and
 * builds the folder there. Each book it opens is recorded, so the @After method closes it even
 * when an assertion fails.
 */
package de.mellalor.android.vbooks.model.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.infrastructure.utils.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.kiosk.BookFolderBuilder;

/**
 * Books built from stubs/data/books, installed under the books path and read through Book
 * (J12 reading, J13 search, J14 entries).
 */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

    /**
     * A fresh empty folder for each test, so books built by one test do not appear in the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Books to be closed after the test, filled by install and by tests that add a book
     * themselves.
     */
    private final List<Book> opened = new ArrayList<>();

    private Book install(String id) throws Exception {
        // Points the books save path at the temporary folder before the books path is asked for
        // below.
        AppSettings.setString(context, "books_save_path", tmp.getRoot().getAbsolutePath());
        File books = new File(StorageUtils.getStorageBooksPath(context));
        BookFolderBuilder.build(new File("stubs/data/books/" + id + ".txt"), books);
        Book book = new Book(id);
        // Opening needs the built folder; a book without one throws BookOpenException, as
        // missingBookDoesNotOpen shows.
        book.open(context);
        opened.add(book);
        return book;
    }

    @After
    public void close() {
        for (Book book : opened) {
            book.close();
        }
    }

    /**
     * Builds the expected index from alternating letter and page arguments, e.g. index(A, 1, B, 2)
     * gives {A=1, B=2}. assertEquals compares maps by their entries, so the EnumMap type does not
     * matter.
     */
    private static Map<IndexLetter, Integer> index(Object... letterPage) {
        Map<IndexLetter, Integer> ret = new EnumMap<>(IndexLetter.class);
        for (int i = 0; i < letterPage.length; i += 2) {
            ret.put((IndexLetter) letterPage[i], (Integer) letterPage[i + 1]);
        }
        return ret;
    }

    /**
     * Renders pairs as first/second joined by spaces, trimmed of the trailing space. For example,
     * [(Mainz, 3), (Wiesbaden, 1)] gives "Mainz/3 Wiesbaden/1", and an empty list gives "".
     */
    private static String pairs(List<Pair<String, Integer>> list) {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, Integer> p : list) {
            sb.append(p.getFirst()).append('/').append(p.getSecond()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void readsPagesHeadersAndMenus() throws Exception {
        Book book = install("tb_wiesbaden_2026");
        assertEquals(4, book.getPageCount(context));
        assertTrue(new File(book.getPage(context, 2).pdfFile()).isFile());
        // Page files sit in the book's pdf folder, named by the page number padded with zeros to
        // seven digits.
        assertTrue(book.getPage(context, 2).pdfFile().endsWith("/tb_wiesbaden_2026/pdf/0000002.pdf"));
        assertEquals(2026, book.getYearNumber());
        assertEquals(4, book.getImprintPageNumber());

        // Header rows with a phone prefix are locations, the others rubrics (branches).
        assertEquals("Wiesbaden", book.getLocationForPage(2));
        assertEquals("0611", book.getPhonePrefixForPage(2));
        assertEquals("", book.getBranchForPage(2));
        assertEquals("", book.getLocationForPage(4));
        assertEquals("Behörden", book.getBranchForPage(4));
        // Locations are sorted by name, then by page, and a location heading several pages appears
        // once per page, as on pages 1 and 2 here.
        assertEquals("Mainz/3 Wiesbaden/1 Wiesbaden/2", pairs(book.getLocationsList()));
        assertEquals("Behörden/4 Notdienste/4", pairs(book.getBranchesList()));

        Book gs = install("gs_wiesbaden_2026");
        // German collation puts Ä with A, not after Z.
        assertEquals("Apotheken/1 Bäckereien/2 Blumen/2 Elektriker/3 Friseure/3", pairs(gs.getBranchesList()));
        assertEquals("Apotheken", gs.getBranchForPage(1));
        // A page without a branch header gives an empty string, not null.
        assertEquals("", gs.getBranchForPage(4));
    }

    @Test
    public void indexLetters() throws Exception {
        Book gs = install("gs_wiesbaden_2026");
        assertEquals(index(IndexLetter.A, 1, IndexLetter.B, 2, IndexLetter.E, 3, IndexLetter.F, 3),
                gs.getIndexForBranches());

        Book tb = install("tb_wiesbaden_2026");
        // A range "A-K" stands for its first and its last letter; the reader falls through the
        // letters between to the next one present.
        Map<IndexLetter, Integer> wiesbaden = index(IndexLetter.A, 1, IndexLetter.K, 1, IndexLetter.L, 2, IndexLetter.Z, 2);
        assertEquals(wiesbaden, tb.getIndexForLocation("Wiesbaden"));
        // With or without a page number, a named location gives the same index.
        assertEquals(wiesbaden, tb.getIndexForLocation("Wiesbaden", 1));
        // A blank location name gives an empty index instead of throwing.
        assertEquals(index(), tb.getIndexForLocation(" "));
        // Without a location, a page in the meta branch range gets the rubric index ...
        assertEquals(index(IndexLetter.B, 4, IndexLetter.N, 4), tb.getIndexForLocation("", 4));
        // ... and any other page the index over all locations.
        assertEquals(index(IndexLetter.A, 1, IndexLetter.K, 1, IndexLetter.L, 2, IndexLetter.Z, 2),
                tb.getIndexForLocation("", 2));
    }

    @Test
    public void searchIsPagedWithHitAreas() throws Exception {
        Book book = install("tb_wiesbaden_2026");
        SearchResults results = book.search("er");
        assertEquals("er", results.searchedTerm());
        // Matches names and keywords (Bürgerbüro); the list is sorted, hit indexes count in page order.
        assertEquals("Bauer/1 Becker/3 Fischer/1 Stadtverwaltung Wiesbaden/4 Weber/2 Zahnärztlicher Notdienst/4 Zimmer/3",
                pairs(results.resultsList()));
        StringBuilder pages = new StringBuilder();
        for (ResultPage page : results.resultPages()) {
            pages.append(page.pageNumber()).append(':').append(page.firstHitIndex()).append('-')
                    .append(page.lastHitIndex()).append(' ');
        }
        // Each result page covers the range of hit indexes on it, counted in page order. For
        // example, page 3 holds the two hits with indexes 3 and 4, and page 2 only hit 2.
        assertEquals("1:0-1 2:2-2 3:3-4 4:5-6", pages.toString().trim());
        // Each letter maps to the first page on which a hit starting with it occurs. B maps to 1
        // although its second hit is on page 3, and Z maps to 3 although its second hit is on page
        // 4.
        assertEquals(index(IndexLetter.B, 1, IndexLetter.F, 1, IndexLetter.W, 2, IndexLetter.Z, 3, IndexLetter.S, 4),
                results.index());

        List<PageArea> areas = book.findHitAreasForPage(3, "er");
        assertEquals(2, areas.size());
        for (PageArea area : areas) {
            // Areas are in tenths of a millimetre with y growing upwards, so bottom is below top.
            assertTrue(area.left_10th_mm() < area.right_10th_mm());
            assertTrue(area.bottom_10th_mm() < area.top_10th_mm());
        }
        assertEquals(1, book.findHitAreasForPage(3, "Becker").size());
        // A term absent from the page gives an empty list, not null.
        assertTrue(book.findHitAreasForPage(1, "Becker").isEmpty());

        // Blank terms find nothing; a quote in the term stays inside the SQL literal.
        assertTrue(book.search("  ").resultPages().isEmpty());
        assertTrue(book.search("O'Brien").resultsList().isEmpty());
    }

    /**
     * The midpoint of an area, which getEntryForHitPoint must map back to the entry of that area.
     */
    private static PagePoint center(PageArea area) {
        return new PagePoint((area.left_10th_mm() + area.right_10th_mm()) / 2,
                (area.top_10th_mm() + area.bottom_10th_mm()) / 2);
    }

    @Test
    public void entryForHitPointWithActions() throws Exception {
        Book tb = install("tb_wiesbaden_2026");
        PageArea area = tb.findHitAreasForPage(3, "Becker").get(0);
        Entry becker = tb.getEntryForHitPoint(3, center(area));
        assertEquals("Ulla Becker", becker.name());
        assertEquals("Große Bleiche 15, 55116 Mainz", becker.address());
        assertEquals(Arrays.asList("06131 600101"), becker.phoneNumbers());
        assertEquals(Entry.ActionType.NO_ACTION, becker.actionType());
        assertFalse(becker.isSharable());
        assertEquals(3, becker.entryBookPosition().pageNumber());
        // The entry's book position carries the page and the area the entry was found in.
        assertEquals(area.top_10th_mm(), becker.entryBookPosition().pageArea().top_10th_mm());
        // Edges belong to the area; outside it, or on another page, there is no entry.
        assertEquals("Ulla Becker", tb.getEntryForHitPoint(3, new PagePoint(area.left_10th_mm(), area.top_10th_mm())).name());
        // One tenth of a millimetre left of the left edge is already outside the area.
        assertNull(tb.getEntryForHitPoint(3, new PagePoint(area.left_10th_mm() - 1, area.top_10th_mm())));
        // A point close to the page origin lies in no entry's area.
        assertNull(tb.getEntryForHitPoint(3, new PagePoint(5, 5)));

        Book oe = install("oe_taunusstein_2026");
        Entry hahn = oe.getEntryForHitPoint(1, center(oe.findHitAreasForPage(1, "Autohaus").get(0)));
        assertEquals(Arrays.asList("06128 700101", "06128 700102"), hahn.phoneNumbers());
        assertEquals("service@autohaus-hahn.example", hahn.emailAddress());
        assertEquals("http://www.autohaus-hahn.example", hahn.webSiteUrl());
        assertEquals(Entry.ActionType.PLAY_VIDEO, hahn.actionType());
        assertEquals("http://video.example/autohaus-hahn.mp4", hahn.actionTarget());
        // This entry has mail, a website and a video action, and unlike the first entry it is
        // sharable.
        assertTrue(hahn.isSharable());
        Entry lamm = oe.getEntryForHitPoint(1, center(oe.findHitAreasForPage(1, "Lamm").get(0)));
        assertEquals(Entry.ActionType.OPEN_URL, lamm.actionType());
        assertEquals("http://www.gasthaus-lamm.example/speisekarte", lamm.actionTarget());
        Entry optik = oe.getEntryForHitPoint(2, center(oe.findHitAreasForPage(2, "Optik").get(0)));
        assertEquals(Entry.ActionType.COMPOSE_EMAIL, optik.actionType());
    }

    @Test(expected = BookOpenException.class)
    public void missingBookDoesNotOpen() throws Exception {
        AppSettings.setString(context, "books_save_path", tmp.getRoot().getAbsolutePath());
        Book book = new Book("no_such_book");
        opened.add(book);
        book.open(context);
    }

    @Test
    public void entryWithoutPhoneHasNoNumbers() throws Exception {
        Book tb = install("tb_wiesbaden_2026");
        // Opens the book's database file directly, read-write, to set one keyword's tel column to
        // NULL while the Book stays open.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                StorageUtils.getStorageBooksPath(context) + "/tb_wiesbaden_2026/tb_wiesbaden_2026.db", null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE keywords SET tel = NULL WHERE name = 'Becker'");
        db.close();
        Entry becker = tb.getEntryForHitPoint(3, center(tb.findHitAreasForPage(3, "Becker").get(0)));
        assertEquals("Ulla Becker", becker.name());
        // A NULL tel column gives an empty phone list rather than null.
        assertTrue(becker.phoneNumbers().isEmpty());
    }
}
