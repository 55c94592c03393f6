/*
 * Exercises AppDatabase under Robolectric with the application context. Books are added, replaced
 * by id, read back and removed together with their install folder. Install status is compared
 * against kiosk versions, and notes are stored per entry position and book, then ordered, moved,
 * edited and deleted. Storage roots are listed from the external files dirs. The database comes
 * from getInstance, so each test removes the books it adds, and notesOf narrows getAllNotes to the
 * test's own book ids so that other rows never change its counts.
 */
package de.mellalor.android.vbooks.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.infrastructure.storage.StorageLocation;
import de.mellalor.android.vbooks.infrastructure.storage.StorageLocationUtils;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.Entry;
import de.mellalor.android.vbooks.model.book.EntryBookPosition;
import de.mellalor.android.vbooks.model.book.GeoLocation;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.mellalor.android.vbooks.model.book.PageArea;
import de.mellalor.android.vbooks.model.note.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.kiosk.BookFolderBuilder;

/**
 * The library and notes database (J5 delete, J9 update badge, J15 notes) and the storage roots
 * offered for the library (J1).
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * A fresh directory per test, used as books_save_path so that book folders are created inside
     * it and deleted with it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Obtained through getInstance rather than created per test, so the tests clean up their own
     * rows instead of relying on an empty database.
     */
    private final AppDatabase db = AppDatabase.getInstance(context);

    /**
     * Only id, year and version vary; title "Titel " + id, type TB, size 2048, the Wiesbaden
     * location, profile "default" and country "DE" are fixed, and the first test asserts each of
     * them back.
     */
    private static LibraryBook book(String id, String year, int version) {
        return new LibraryBook(id, "Titel " + id, year, "31.12.2026", BookType.TB, 2048L, version,
                Collections.singletonList(new BookLocation("Wiesbaden", new GeoLocation("50.0782", "8.2398"))),
                "default", "DE");
    }

    private static KioskBook kioskBook(final String bookId, final int kioskVersion) {
        // The instance initializer sets the id and version fields directly; every other field
        // keeps its default.
        return new KioskBook() {
            {
                id = bookId;
                version = kioskVersion;
            }
        };
    }

    private static Entry entry(String name, int page, int top) {
        // The fourth PageArea argument is top minus 220, so top 2600 gives 2380, the value
        // asserted for the note's bottom.
        return new Entry.Builder().setName(name)
                .setEntryBookPosition(new EntryBookPosition(page, new PageArea(150, top, 1950, top - 220))).build();
    }

    /**
     * Keeps getAllNotes order, so position assertions compare only the notes of the listed books.
     */
    private static List<Note> notesOf(List<Note> all, String... bookIds) {
        List<Note> ret = new ArrayList<>();
        for (Note note : all) {
            if (Arrays.asList(bookIds).contains(note.getBookId())) {
                ret.add(note);
            }
        }
        return ret;
    }

    @Test
    public void addAndRemoveBookWithFolder() throws Exception {
        // Must come before the folder is built, because getStorageBooksPath resolves the books
        // path from this setting.
        AppSettings.setString(context, "books_save_path", tmp.getRoot().getAbsolutePath());
        // Builds an installed book folder from the text file under the books path; the returned
        // folder must be gone after removeBook.
        File folder = BookFolderBuilder.build(new File("stubs/data/books/gs_wiesbaden_2026.txt"),
                new File(StorageUtils.getStorageBooksPath(context)));
        String id = "gs_wiesbaden_2026";

        assertTrue(db.addBook(book(id, "", 1)));
        // Adding again replaces the row.
        assertTrue(db.addBook(book(id, "", 2)));
        // Counts rows with this id in getBooks; exactly one proves the second add replaced the
        // first instead of duplicating it.
        int rows = 0;
        for (LibraryBook b : db.getBooks()) {
            rows += b.getId().equals(id) ? 1 : 0;
        }
        assertEquals(1, rows);

        LibraryBook stored = db.getBookById(id);
        assertEquals("Titel " + id, stored.getTitle());
        assertEquals(BookType.TB, stored.getType());
        assertEquals(2048L, stored.getSize());
        // Version 2 shows the row from the second add is the one kept.
        assertEquals(2, stored.getVersion());
        assertEquals("default", stored.getProfileName());
        assertEquals("DE", stored.getCountry());
        assertEquals("31.12.2026", stored.getExpirationDate());
        assertEquals(new BookLocation("Wiesbaden", new GeoLocation("50.0782", "8.2398")), stored.getLocations().get(0));
        // A missing year is read from the installed book's database.
        assertEquals("2026", stored.getYear());

        // removeBook takes the context because it also deletes the book's folder, which is checked
        // two lines below.
        assertTrue(db.removeBook(context, id));
        assertNull(db.getBookById(id));
        assertFalse(folder.exists());
    }

    @Test
    public void installStatusAgainstKioskVersion() {
        String id = "status_book";
        assertEquals(AppDatabase.InstallStatus.NOT_INSTALLED, db.getInstallStatus(kioskBook(id, 1)));
        db.addBook(book(id, "2025", 2));
        // Stored version 2 against kiosk version 3 is out of date; kiosk versions 2 and 1, equal
        // or lower, both count as up to date.
        assertEquals(AppDatabase.InstallStatus.OUT_OF_DATE, db.getInstallStatus(kioskBook(id, 3)));
        assertEquals(AppDatabase.InstallStatus.UP_TO_DATE, db.getInstallStatus(kioskBook(id, 2)));
        assertEquals(AppDatabase.InstallStatus.UP_TO_DATE, db.getInstallStatus(kioskBook(id, 1)));
        db.removeBook(context, id);
    }

    @Test
    public void notesWithBookPositions() {
        LibraryBook first = book("notes_a", "2025", 1);
        LibraryBook second = book("notes_b", "2025", 1);
        db.addBook(first);
        db.addBook(second);
        Entry bauer = entry("Anna Bauer", 1, 2600);
        Entry weber = entry("Jonas Weber", 2, 2340);

        // A position with no saved note yields null rather than an empty note.
        assertNull(db.getSavedNoteForEntry(bauer, first));
        db.addNote("Geburtstag 3. Mai", bauer, first);
        assertEquals("Geburtstag 3. Mai", db.getSavedNoteForEntry(bauer, first).getNoteText());
        // The same position in another book has no note.
        assertNull(db.getSavedNoteForEntry(bauer, second));

        // The book noted last is listed first.
        db.addNote("Rückruf", weber, second);
        List<Note> notes = notesOf(db.getAllNotes(), "notes_a", "notes_b");
        assertEquals(2, notes.size());
        // notes_b was noted after notes_a, so it comes first.
        assertEquals("notes_b", notes.get(0).getBookId());
        Note note = notes.get(1);
        assertEquals("Anna Bauer", note.getEntryName());
        assertEquals("Titel notes_a", note.getBookTitle());
        assertEquals(BookType.TB, note.getBookType());
        assertEquals(1, note.getBookPosition().pageNumber());
        assertEquals(2600, note.getBookPosition().pageArea().top_10th_mm());
        assertEquals(2380, note.getBookPosition().pageArea().bottom_10th_mm());

        // The last id of the list moves to the top.
        db.moveBookPosForNotes(Arrays.asList("notes_b", "notes_a"));
        // Passing [notes_b, notes_a] puts notes_a, the last id, at the top.
        assertEquals("notes_a", notesOf(db.getAllNotes(), "notes_a", "notes_b").get(0).getBookId());

        // The note is addressed by its key, and the change is read back through the entry and
        // book.
        db.updateNote(note.getNoteKey(), "Geburtstag 4. Mai");
        assertEquals("Geburtstag 4. Mai", db.getSavedNoteForEntry(bauer, first).getNoteText());

        db.removeNote(note);
        assertNull(db.getSavedNoteForEntry(bauer, first));
        assertEquals(1, notesOf(db.getAllNotes(), "notes_a", "notes_b").size());

        // Removing a book removes its notes.
        db.removeBook(context, "notes_b");
        // notes_a's note was removed earlier, so once notes_b goes, neither book has any note
        // left.
        assertTrue(notesOf(db.getAllNotes(), "notes_a", "notes_b").isEmpty());
        db.removeBook(context, "notes_a");
    }

    @Test
    public void storageRootsLeaveOutAnUnmountedVolume() {
        final File root = context.getExternalFilesDirs(null)[0];
        // Gives the root StatFs figures (1024 blocks, 512 free, 512 available) so it reports a
        // size.
        ShadowStatFs.registerStats(root, 1024, 512, 512);
        // The second volume is not mounted, so its directory is null.
        Context withUnmounted = new ContextWrapper(context) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[] {root, null};
            }
        };
        // Only the non-null directory may yield a location, and its path must be the root's
        // absolute path.
        List<StorageLocation> locations = StorageLocationUtils.getStorageLocations(withUnmounted);
        assertEquals(1, locations.size());
        assertEquals(root.getAbsolutePath(), locations.get(0).getPath());
    }
}
