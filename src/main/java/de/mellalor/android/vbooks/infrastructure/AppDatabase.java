/*
 * Gives the rest of the app a single access point for stored books and notes. Almost every method
 * passes straight through to one AppDatabaseHelper, which opens and closes the SQLite connection
 * on each call. Two methods add logic of their own. Removing a book also deletes its folder on
 * storage. The install status of a kiosk book comes from comparing its version with the installed
 * row.
 */
package de.mellalor.android.vbooks.infrastructure;

import android.content.Context;

import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.model.book.Entry;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.mellalor.android.vbooks.model.note.Note;
import de.mellalor.android.vbooks.model.note.SavedNote;

import java.util.List;

/**
 * Facade um mit der Datenbank zu interagieren
 * Ermöglicht das laden und speichern von eingelesenen Büchern,
 * sowie von User Notizen
 */
public final class AppDatabase {

    /**
     * Created on the first getInstance call and reused after that. The context passed to later
     * calls is ignored.
     */
    private static AppDatabase instance = null;
    private AppDatabaseHelper appDatabaseHelper;

    private AppDatabase(Context context) {
        appDatabaseHelper = new AppDatabaseHelper(context);
    }

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context);
        }
        return instance;
    }

    public LibraryBook getBookById(String bookId) {
        return appDatabaseHelper.getBookById(bookId);
    }

    public boolean addBook(LibraryBook book) {
        return appDatabaseHelper.add(book);
    }

    public void addNote(String note, Entry entry, LibraryBook currentBook) {
        appDatabaseHelper.addNote(note, entry, currentBook);
    }

    public void updateNote(long noteKey, String text) {
        appDatabaseHelper.updateNote(noteKey, text);
    }

    public SavedNote getSavedNoteForEntry(Entry clickedEntry, LibraryBook currentBook) {
        return appDatabaseHelper.getNoteTextForEntry(clickedEntry, currentBook);
    }

    public List<LibraryBook> getBooks() {
        return appDatabaseHelper.getBooks();
    }

    /**
     * The database row is removed first and then the book's folder. The method returns true
     * whatever either step did.
     */
    public boolean removeBook(Context context, String bookId) {
        appDatabaseHelper.removeBook(bookId);
        StorageUtils.deleteFolderForBookId(context, bookId);
        return true;
    }

    public void removeNote(Note currentNote) {
        appDatabaseHelper.deleteNote(currentNote);
    }

    public List<Note> getAllNotes() {
        return appDatabaseHelper.getAllNotes();
    }

    public enum InstallStatus {
        NOT_INSTALLED,
        UP_TO_DATE,
        OUT_OF_DATE,
    }

    /**
     * Looks up the installed row by the kiosk book's id. With no row the status is NOT_INSTALLED.
     * Kiosk version 3 against installed version 2 gives OUT_OF_DATE. Equal versions, or a newer
     * installed version, give UP_TO_DATE.
     */
    public InstallStatus getInstallStatus(KioskBook kioskBook) {
        LibraryBook currentlyInstalledBook = appDatabaseHelper.getBookById(kioskBook.getId());
        InstallStatus status;
        if (currentlyInstalledBook == null) {
            status = InstallStatus.NOT_INSTALLED;
        } else if (kioskBook.getVersion() > currentlyInstalledBook.getVersion()) {
            status = InstallStatus.OUT_OF_DATE;

        } else {
            status = InstallStatus.UP_TO_DATE;
        }
        return status;
    }

    /**
     * Each book's note-list position becomes its index in the given list. The helper sorts notes
     * by that position in descending order.
     */
    public void moveBookPosForNotes(List<String> bookIds) {
        appDatabaseHelper.moveBookPosForNotes(bookIds);
    }
}
