/*
 * Keeps the app's SQLite schema for installed books, their locations, and user notes attached to
 * rectangular areas on book pages. Each public method first calls open(), which stores a writable
 * connection in the shared db field. It then runs its statements and usually ends with close().
 * The private helpers use that field and so depend on open() having run in the same call. Note
 * deletion and book removal rely on ON DELETE CASCADE, which the nested DatabaseHelper turns on
 * when the connection is configured. The per-book position table sets the order in which
 * getAllNotes returns notes.
 */
package de.mellalor.android.vbooks.infrastructure;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.infrastructure.utils.Log;
import de.mellalor.android.vbooks.model.book.Book;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.BookOpenException;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.Entry;
import de.mellalor.android.vbooks.model.book.EntryBookPosition;
import de.mellalor.android.vbooks.model.book.GeoLocation;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.mellalor.android.vbooks.model.book.PageArea;
import de.mellalor.android.vbooks.model.note.Note;
import de.mellalor.android.vbooks.model.note.SavedNote;

import java.util.ArrayList;
import java.util.List;

public class AppDatabaseHelper {

    /**
     * Book table. BOOK_ID is unique with ON CONFLICT REPLACE, so adding a book whose id already
     * exists replaces the old row.
     */
    public static final String TABLE_LIBRARY_BOOK = "table_library_book";
    private static final String BOOK_ID = "book_id";
    private static final String BOOK_TITLE = "book_title";
    private static final String BOOK_YEAR = "year";
    private static final String BOOK_EXPIRATION_DATE = "expiration_date";
    private static final String BOOK_TYPE = "book_type";
    private static final String BOOK_SIZE = "size";
    private static final String BOOK_VERSION = "book_version";

    /**
     * The country column exists in onCreate and is also added to older databases by the version 2
     * upgrade.
     */
    private static final String BOOK_PROFILE_NAME = "user_profile";
    private static final String BOOK_COUNTRY = "country";

    /**
     * Location table. Latitude, longitude and city together are unique with ON CONFLICT IGNORE, so
     * a location shared by several books is stored once.
     */
    public static final String TABLE_BOOK_LOCATION = "table_book_location";
    private static final String BOOK_LOC_PRI_KEY = "book_loc_key";
    private static final String BOOK_LOC_LATITUDE = "book_loc_latitude";

    private static final String BOOK_LOC_LONGITUDE = "book_loc_longitude";
    private static final String BOOK_LOC_CITY = "book_loc_city";

    /**
     * Links book ids to location keys. It cascades from both the book table and the location
     * table.
     */
    public static final String TABLE_BOOK_LOCATION_RELATION = "table_book_location_relation";
    private static final String BOOK_LOC_RELATION_PRI_KEY = "book_location_relation_key";

    public static final String TABLE_NOTE = "table_note";
    private static final String NOTE_TEXT = "note_text";
    private static final String NOTE_PRI_KEY = "note_pri_key";

    /**
     * Links note keys to entry keys. It cascades when either side is deleted, which deleteNote
     * relies on.
     */
    public static final String TABLE_NOTE_ENTRY_RELATION = "table_note_entry_relation";
    private static final String NOTE_RELATION_PRI_KEY = "note_entry_relation_pri_key";

    /**
     * Entry table holding the page number and the rectangle a note belongs to. It is unique per
     * book, page and rectangle.
     */
    public static final String TABLE_ENTRY = "table_entry";
    private static final String ENTRY_PRI_KEY = "entry_pri_key";
    private static final String ENTRY_LEFT = "entry_left";
    private static final String ENTRY_TOP = "entry_top";
    private static final String ENTRY_RIGHT = "entry_right";
    private static final String ENTRY_BOTTOM = "entry_bottom";
    private static final String BOOK_PAGE_NO = "book_page_no";
    private static final String ENTRY_NAME = "entry_name";

    /**
     * Holds one position per book id. getAllNotes sorts on this column in descending order, so the
     * book with the highest position is listed first.
     */
    public static final String TABLE_NOTE_BOOK_POSITION = "table_note_book_position";
    private static final String NOTE_BOOK_POSITION = "note_book_position";

    private static final String DATABASE_NAME = "vbooks_database";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade. onUpgrade only handles a new
     * version of 2.
     */
    private static final int DATABASE_VERSION = 2;

    private final DatabaseHelper databaseHelper;
    /**
     * Used only to open the book file when a stored row has no year.
     */
    private Context ctx = null;
    /**
     * Set by open() and shared by every private helper, so those helpers must run between open()
     * and close().
     */
    private SQLiteDatabase db;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     */
    public AppDatabaseHelper(Context c) {
        ctx = c;
        databaseHelper = new DatabaseHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
    }


    /******************************* BOOK RELATED METHODS ************************************************/

    public LibraryBook getBookById(final String bookId) {

        open();
        // getBookByCursor reads these columns by position (0 = id, 1 = title, 2 = year, and so
        // on). This array and the one in getBooks must keep the same order.
        String[] columns = {BOOK_ID, BOOK_TITLE, BOOK_YEAR, BOOK_EXPIRATION_DATE, BOOK_TYPE, BOOK_SIZE, BOOK_VERSION, BOOK_PROFILE_NAME, BOOK_COUNTRY};
        String[] selectionArgs = {bookId};
        Cursor cursor = db.query(TABLE_LIBRARY_BOOK, columns, BOOK_ID + "=?", selectionArgs, null, null,
                null);

        LibraryBook book;
        // With a match, the cursor is mapped while still open. Mapping runs a location query on
        // db, so the connection has to stay open until then.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            book = getBookByCursor(cursor);
            cursor.close();
        } else {
            cursor.close();
            close();
            book = null;
        }
        return book;
    }

    public List<LibraryBook> getBooks() {
        open();
        String[] columns = {BOOK_ID, BOOK_TITLE, BOOK_YEAR, BOOK_EXPIRATION_DATE, BOOK_TYPE, BOOK_SIZE, BOOK_VERSION, BOOK_PROFILE_NAME, BOOK_COUNTRY};
        Cursor cursor = db.query(TABLE_LIBRARY_BOOK, columns, null, null, null, null,
                null);

        List<LibraryBook> books = new ArrayList<>();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            books.add(getBookByCursor(cursor));
            cursor.moveToNext();

        }

        cursor.close();
        close();
        return books;
    }

    /*
     * Add new book database entry method
     */
    public boolean add(LibraryBook book) {

        // The book row goes in first, then its locations, then the relations. The relations look
        // up the location keys just inserted, so this order has to stay.
        this.open();

        ContentValues values = new ContentValues();

        values.put(BOOK_ID, book.getId());
        values.put(BOOK_TITLE, book.getTitle());
        values.put(BOOK_YEAR, book.getYear());
        values.put(BOOK_EXPIRATION_DATE, book.getExpirationDate());
        values.put(BOOK_VERSION, book.getVersion());
        values.put(BOOK_SIZE, book.getSize());
        // The type is stored as text and turned back into the enum by
        // BookTypeHelper.getBookTypeForText when read.
        values.put(BOOK_TYPE, BookTypeHelper.getTextForBookType(book.getType()));
        values.put(BOOK_PROFILE_NAME, book.getProfileName());
        values.put(BOOK_COUNTRY, book.getCountry());
        db.insert(TABLE_LIBRARY_BOOK, null, values);

        this.addBookLocations(book.getLocations());
        this.addBookLocationRelations(book);

        close();

        return true;
    }

    /**
     * Inserts the entry, then the note, then the row linking their two keys. Finally it records a
     * position for the book so that notes of the book noted most recently come first.
     */
    public boolean addNote(final String note, Entry entry, LibraryBook book) {

        this.open();
        long entryKey = addEntry(entry, book);
        long noteKey = this.addNote(note);
        this.addNoteEntry(entryKey, noteKey);
        // Example: if the highest stored position is 4, this book gets 5. Because of
        // UNIQUE(book_id) ON CONFLICT REPLACE, any older position row for the book is replaced.
        this.addNotePosition(book.getId(), this.getMaxNotePosition() + 1);

        this.close();

        return true;
    }

    public boolean deleteNote(Note note) {

        this.open();
        String[] args = {String.valueOf(note.getNoteKey())};
        // Deleting the note cascades to its note-entry relation rows. deleteEntry must run after
        // this step, because it only removes entries that no relation row points to any more.
        db.delete(TABLE_NOTE, NOTE_PRI_KEY + "=?", args);
        this.deleteEntry();
        this.close();

        return true;
    }

    public List<Note> getAllNotes() {

        this.open();

        // Joins note, relation, entry, book and position tables. The select order matches the
        // indexes 0 to 10 read below. The inner join on the position table drops notes whose book
        // has no position row.
        String query = "SELECT  " + TABLE_NOTE + "." + NOTE_PRI_KEY + " ," + TABLE_NOTE + "." + NOTE_TEXT + " ," + TABLE_ENTRY + "." + ENTRY_LEFT + " ," + TABLE_ENTRY + "." + ENTRY_TOP + " ," + TABLE_ENTRY + "." + ENTRY_RIGHT + " ," + TABLE_ENTRY + "." + ENTRY_BOTTOM + " , "
                + TABLE_ENTRY + "." + BOOK_PAGE_NO + " , " + TABLE_LIBRARY_BOOK + "." + BOOK_ID + " , " + TABLE_LIBRARY_BOOK + "." + BOOK_TYPE + " , " + TABLE_LIBRARY_BOOK + "." + BOOK_TITLE + " ," + TABLE_ENTRY + "." + ENTRY_NAME
                + " FROM " + TABLE_NOTE + " JOIN " + TABLE_NOTE_ENTRY_RELATION + " ON " + TABLE_NOTE + "." + NOTE_PRI_KEY + " = " + TABLE_NOTE_ENTRY_RELATION + "." + NOTE_PRI_KEY + " JOIN " + TABLE_ENTRY + " ON "
                + TABLE_ENTRY + "." + ENTRY_PRI_KEY + " = " + TABLE_NOTE_ENTRY_RELATION + "."
                + ENTRY_PRI_KEY + " JOIN " + TABLE_LIBRARY_BOOK + " ON " + TABLE_LIBRARY_BOOK
                + "." + BOOK_ID + " = " + TABLE_ENTRY + "." + BOOK_ID + " JOIN "
                + TABLE_NOTE_BOOK_POSITION + " ON " + TABLE_NOTE_BOOK_POSITION + "." + BOOK_ID + " = " + TABLE_LIBRARY_BOOK + "." + BOOK_ID
                + " ORDER BY " + TABLE_NOTE_BOOK_POSITION + "." + NOTE_BOOK_POSITION + " DESC";

        Cursor cursor = db.rawQuery(query, null);
        List<Note> notes = new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            long noteKey = cursor.getLong(0);
            String noteText = cursor.getString(1);
            int left = cursor.getInt(2);
            int top = cursor.getInt(3);
            int right = cursor.getInt(4);
            int bottom = cursor.getInt(5);
            int pageNo = cursor.getInt(6);
            String bookId = cursor.getString(7);
            BookType type = BookTypeHelper.getBookTypeForText(cursor.getString(8));
            String bookTitle = cursor.getString(9);
            String entryName = cursor.getString(10);

            PageArea pa = new PageArea(left, top, right, bottom);
            EntryBookPosition ebp = new EntryBookPosition(pageNo, pa);
            // The page number and rectangle are wrapped in PageArea and EntryBookPosition before
            // the Note is built.
            Note note = new Note(ebp, bookId, bookTitle, type, noteKey, noteText, entryName);

            notes.add(note);
            cursor.moveToNext();

        }
        cursor.close();
        this.close();

        return notes;
    }

    public SavedNote getNoteTextForEntry(Entry entry, LibraryBook book) {

        this.open();

        // Finds the note whose entry matches exactly on rectangle, page and book id. Only the
        // first matching row is used.
        String query = "SELECT  " + TABLE_NOTE + "." + NOTE_PRI_KEY + " ," + TABLE_NOTE + "." + NOTE_TEXT
                + " FROM " + TABLE_NOTE + " JOIN " + TABLE_NOTE_ENTRY_RELATION + " ON "
                + TABLE_NOTE + "." + NOTE_PRI_KEY + " = " + TABLE_NOTE_ENTRY_RELATION + "." + NOTE_PRI_KEY + " JOIN " + TABLE_ENTRY + " ON "
                + TABLE_ENTRY + "." + ENTRY_PRI_KEY + " = " + TABLE_NOTE_ENTRY_RELATION + "."
                + ENTRY_PRI_KEY + " WHERE " + TABLE_ENTRY + "." + ENTRY_LEFT + " = ? AND "
                + TABLE_ENTRY + "." + ENTRY_TOP + " = ? AND " + TABLE_ENTRY + "." + ENTRY_RIGHT + " = ? AND "
                + TABLE_ENTRY + "." + ENTRY_BOTTOM + " = ? AND " + TABLE_ENTRY + "." + BOOK_PAGE_NO + " = ? AND " + TABLE_ENTRY + "." + BOOK_ID + " = ?";

        // The order must match the placeholders: left, top, right, bottom, page number, then book
        // id.
        String[] args = {String.valueOf(entry.entryBookPosition().pageArea().left_10th_mm())
                , String.valueOf(entry.entryBookPosition().pageArea().top_10th_mm())
                , String.valueOf(entry.entryBookPosition().pageArea().right_10th_mm())
                , String.valueOf(entry.entryBookPosition().pageArea().bottom_10th_mm())
                , String.valueOf(entry.entryBookPosition().pageNumber())
                , book.getId()};

        Cursor cursor = db.rawQuery(query, args);

        SavedNote note = null;

        Log.i("DB getnote", query);

        // The cursor starts before the first row, so this reads the first match. With no match the
        // method returns null.
        if (cursor.moveToNext()) {

            long noteKey = cursor.getLong(0);
            String noteText = cursor.getString(1);
            note = new SavedNote(noteText, noteKey);

        }

        cursor.close();
        this.close();
        return note;

    }

    private void deleteEntry() {

        // Removes every entry that no note-entry relation refers to. That leaves only entries that
        // still belong to a note.
        String query = "DELETE FROM " + TABLE_ENTRY + " WHERE " + ENTRY_PRI_KEY + " NOT IN" +
                "(SELECT " + ENTRY_PRI_KEY + " FROM " + TABLE_NOTE_ENTRY_RELATION + ")";

        db.execSQL(query);

    }

    private void addNoteEntry(long entryKey, long noteKey) {

        ContentValues values = new ContentValues();
        values.put(NOTE_PRI_KEY, noteKey);
        values.put(ENTRY_PRI_KEY, entryKey);

        db.insert(TABLE_NOTE_ENTRY_RELATION, null, values);
    }

    /**
     * Returns the row id given by SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    private long addNote(final String note) {

        ContentValues values = new ContentValues();
        values.put(NOTE_TEXT, note);
        return db.insert(TABLE_NOTE, null, values);

    }

    private long addEntry(Entry entry, LibraryBook book) {

        ContentValues values = new ContentValues();
        EntryBookPosition pos = entry.entryBookPosition();

        // Values are stored as strings. The columns declare no type, so SQLite stores them without
        // conversion. That keeps them equal to the string arguments compared in
        // getNoteTextForEntry. getAllNotes reads them back with getInt.
        values.put(BOOK_PAGE_NO, String.valueOf(pos.pageNumber()));
        values.put(ENTRY_NAME, entry.name());
        values.put(ENTRY_TOP, String.valueOf(pos.pageArea().top_10th_mm()));
        values.put(ENTRY_BOTTOM, String.valueOf(pos.pageArea().bottom_10th_mm()));
        values.put(ENTRY_LEFT, String.valueOf(pos.pageArea().left_10th_mm()));
        values.put(ENTRY_RIGHT, String.valueOf(pos.pageArea().right_10th_mm()));
        values.put(BOOK_ID, book.getId());

        return db.insert(TABLE_ENTRY, null, values);

    }

    private void addNotePosition(final String bookId, final int position) {

        ContentValues values = new ContentValues();
        values.put(BOOK_ID, bookId);
        values.put(NOTE_BOOK_POSITION, position);
        // UNIQUE(book_id) ON CONFLICT REPLACE leaves a single position row per book.
        db.insert(TABLE_NOTE_BOOK_POSITION, null, values);

    }

    public void moveBookPosForNotes(List<String> bookIds) {

        this.open();

        // Each book's position is its list index. Example: for ["a", "b"], a gets 0 and b gets 1,
        // so b's notes come first in getAllNotes. Only existing rows are updated. Books not in the
        // list keep their position, and ids without a row are not added.
        for (int i = 0; i < bookIds.size(); i++) {
            String strFilter = BOOK_ID + "=?";
            ContentValues args = new ContentValues();
            args.put(NOTE_BOOK_POSITION, i);
            String[] wherearg = {bookIds.get(i)};
            db.update(TABLE_NOTE_BOOK_POSITION, args, strFilter, wherearg);
        }
        this.close();
    }

    private int getMaxNotePosition() {

        // Reads the single largest position over all books. addNote adds one to it.
        String selectQuery = "SELECT MAX(" + NOTE_BOOK_POSITION + ") FROM " + TABLE_NOTE_BOOK_POSITION;
        SQLiteStatement stmt = db.compileStatement(selectQuery);
        int max = (int) stmt.simpleQueryForLong();
        stmt.close();
        return max;

    }

    /*
     * Remove book from database method
     */
    public void removeBook(final String bookId) {

        this.open();
        String[] args = {bookId};
        // Deleting the book row cascades to its location relations, its entries (and from there to
        // their note-entry relations) and its position row.
        db.delete(TABLE_LIBRARY_BOOK, BOOK_ID + "=?", args);
        this.clearLocations();
        this.close();

    }

    public void updateNote(long noteKey, String text) {

        this.open();
        // The numeric key is written directly into the filter, so no selection arguments are
        // passed.
        String strFilter = NOTE_PRI_KEY + "=" + noteKey;
        ContentValues args = new ContentValues();
        args.put(NOTE_TEXT, text);

        db.update(TABLE_NOTE, args, strFilter, null);
        this.close();

    }

    /**
     * Creates and migrates the schema and turns on foreign keys, which the ON DELETE CASCADE
     * clauses need in order to act.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (Build.VERSION.SDK_INT < 16 && !db.isReadOnly()) {
                // Turn on foreign keys (needed for on delete cascade) for API levels below 16
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        /**
         * The lint warning is suppressed because setForeignKeyConstraintsEnabled is reached only
         * behind the API 16 check.
         */
        @SuppressLint("NewApi")
        @Override
        public void onConfigure(SQLiteDatabase db) {
            if (Build.VERSION.SDK_INT >= 16) {
                super.onConfigure(db);
                //turn it on for the foreignKey
                db.setForeignKeyConstraintsEnabled(true);
            }
        }

        public DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Columns are declared without types. Book id is unique, and a conflicting insert
            // replaces the existing row.
            String createQuery = "CREATE TABLE "
                    + TABLE_LIBRARY_BOOK
                    + "(" + BOOK_ID + "," + BOOK_TITLE + "," + BOOK_EXPIRATION_DATE + "," + BOOK_TYPE + "," + BOOK_YEAR + "," + BOOK_SIZE + "," + BOOK_VERSION + "," + BOOK_PROFILE_NAME + "," + BOOK_COUNTRY + ", " +
                    "UNIQUE(" + BOOK_ID + ") ON CONFLICT REPLACE" +
                    ");";
            db.execSQL(createQuery);

            // Index on the book id, which lookups and joins use.
            db.execSQL("CREATE INDEX index_name ON " + TABLE_LIBRARY_BOOK + "(" + BOOK_ID + ")");

            createQuery = "CREATE TABLE " + TABLE_BOOK_LOCATION
                    + "(" + BOOK_LOC_PRI_KEY + " INTEGER primary key autoincrement" + ","
                    + BOOK_LOC_LATITUDE + ","
                    + BOOK_LOC_LONGITUDE + ","
                    + BOOK_LOC_CITY + ","
                    + "UNIQUE(" + BOOK_LOC_LATITUDE + "," + BOOK_LOC_LONGITUDE + "," + BOOK_LOC_CITY + ") " +
                    "ON CONFLICT IGNORE" +
                    ");";
            db.execSQL(createQuery);

            // The relation key is autoincrement, so it takes part in the UNIQUE pair together with
            // book id.
            createQuery = "CREATE TABLE " + TABLE_BOOK_LOCATION_RELATION
                    + "(" + BOOK_LOC_RELATION_PRI_KEY + " INTEGER primary key autoincrement" + ","
                    + BOOK_ID + ","
                    + BOOK_LOC_PRI_KEY + ","

                    + "FOREIGN KEY" + "(" + BOOK_ID + ")" + " REFERENCES " + TABLE_LIBRARY_BOOK + "(" + BOOK_ID + ")" + " ON DELETE CASCADE,"
                    + "FOREIGN KEY" + "(" + BOOK_LOC_PRI_KEY + ")" + " REFERENCES " + TABLE_BOOK_LOCATION + "(" + BOOK_LOC_PRI_KEY + ")" + " ON DELETE CASCADE,"
                    + "UNIQUE(" + BOOK_ID + "," + BOOK_LOC_RELATION_PRI_KEY + ") " +
                    "ON CONFLICT IGNORE" +
                    ");";

            db.execSQL(createQuery);

            createQuery = "CREATE TABLE " + TABLE_NOTE
                    + "(" + NOTE_PRI_KEY + " INTEGER primary key autoincrement" + ","
                    + NOTE_TEXT
                    + ");";
            db.execSQL(createQuery);

            // A note added twice for the same book, page and rectangle hits ON CONFLICT IGNORE, so
            // no second entry row is created.
            createQuery = "CREATE TABLE " + TABLE_ENTRY
                    + "(" + ENTRY_PRI_KEY + " INTEGER primary key autoincrement" + ","
                    + BOOK_ID + ","
                    + BOOK_PAGE_NO + ","
                    + ENTRY_NAME + ","
                    + ENTRY_LEFT + ","
                    + ENTRY_TOP + ","
                    + ENTRY_RIGHT + ","
                    + ENTRY_BOTTOM + ","
                    + "FOREIGN KEY" + "(" + BOOK_ID + ")" + " REFERENCES " + TABLE_LIBRARY_BOOK + "(" + BOOK_ID + ")" + " ON DELETE CASCADE,"
                    + "UNIQUE(" + BOOK_ID + "," + BOOK_PAGE_NO + "," + ENTRY_LEFT + "," + ENTRY_RIGHT + "," + ENTRY_TOP + "," + ENTRY_BOTTOM + ") " +
                    "ON CONFLICT IGNORE" +
                    ");";

            db.execSQL(createQuery);

            createQuery = "CREATE TABLE " + TABLE_NOTE_ENTRY_RELATION
                    + "(" + NOTE_RELATION_PRI_KEY + " INTEGER primary key autoincrement" + ","
                    + ENTRY_PRI_KEY + ","
                    + NOTE_PRI_KEY + ","
                    + "FOREIGN KEY" + "(" + ENTRY_PRI_KEY + ")" + " REFERENCES " + TABLE_ENTRY + "(" + ENTRY_PRI_KEY + ")" + " ON DELETE CASCADE,"
                    + "FOREIGN KEY" + "(" + NOTE_PRI_KEY + ")" + " REFERENCES " + TABLE_NOTE + "(" + NOTE_PRI_KEY + ")" + " ON DELETE CASCADE,"
                    + "UNIQUE(" + ENTRY_PRI_KEY + "," + NOTE_PRI_KEY + ") " +
                    "ON CONFLICT IGNORE" +
                    ");";

            db.execSQL(createQuery);

            // One position row per book, which cascades away when the book is deleted.
            createQuery = "CREATE TABLE " + TABLE_NOTE_BOOK_POSITION
                    + "(" + BOOK_ID + ","
                    + NOTE_BOOK_POSITION + ","
                    + "FOREIGN KEY" + "(" + BOOK_ID + ")" + " REFERENCES " + TABLE_LIBRARY_BOOK + "(" + BOOK_ID + ")" + " ON DELETE CASCADE,"
                    + "UNIQUE(" + BOOK_ID + ") " +
                    "ON CONFLICT REPLACE" +
                    ");";

            db.execSQL(createQuery);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String upgradeQuery;
            // The upgrade only acts when the target version is 2. It adds the country column as
            // TEXT to databases created before it existed.
            if (newVersion == 2) {
                upgradeQuery = "ALTER TABLE " + TABLE_LIBRARY_BOOK + " ADD COLUMN " + BOOK_COUNTRY + " TEXT";
                db.execSQL(upgradeQuery);
            }
        }

    }

    private void open() throws SQLException {
        // The connection stays in db for the helpers. Each public method calls this first.
        db = databaseHelper.getWritableDatabase();
    }

    private void close() {
        // The null check covers a close() call made before any open().
        if (db != null) {
            db.close();
        }
    }

    private void clearLocations() {
    }

    private void addBookLocations(List<BookLocation> locs) {

        // Each location is inserted on its own. If a location is already stored, the unique
        // constraint on the table makes SQLite ignore the insert.
        for (BookLocation loc : locs) {

            ContentValues values = new ContentValues();
            values.put(BOOK_LOC_LATITUDE, loc.geoLocation().getLatitude());
            values.put(BOOK_LOC_LONGITUDE, loc.geoLocation().getLongitude());
            values.put(BOOK_LOC_CITY, loc.city());
            db.insert(TABLE_BOOK_LOCATION, null, values);
        }
    }

    private void addBookLocationRelations(LibraryBook book) {

        for (BookLocation loc : book.getLocations()) {
            // The lookup uses the same latitude, longitude and city strings that addBookLocations
            // inserted. The key it finds is linked to the book. A location with no matching row is
            // skipped.
            String[] selectionArgs = {loc.geoLocation().getLatitude(), loc.geoLocation().getLongitude(), loc.city()};
            String[] columns = {BOOK_LOC_PRI_KEY};
            Cursor cursor = db.query(TABLE_BOOK_LOCATION, columns, BOOK_LOC_LATITUDE
                            + "=? AND " + BOOK_LOC_LONGITUDE + "=? AND " + BOOK_LOC_CITY + "=?",
                    selectionArgs, null, null, null);

            String locId;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                locId = cursor.getString(0);
                cursor.close();

                ContentValues values = new ContentValues();
                values.put(BOOK_LOC_PRI_KEY, locId);
                values.put(BOOK_ID, book.getId());

                db.insert(TABLE_BOOK_LOCATION_RELATION, null, values);
            }
        }
    }


    private List<BookLocation> getLocationsForBookId(String bookId) {

        // Collects the book's locations by joining the relation table to the location table on the
        // location key. No ordering is applied.
        String query = "SELECT  " + TABLE_BOOK_LOCATION + "." + BOOK_LOC_LATITUDE + " ,"
                + TABLE_BOOK_LOCATION + "." + BOOK_LOC_LONGITUDE + " ,"
                + TABLE_BOOK_LOCATION + "." + BOOK_LOC_CITY
                + " FROM " + TABLE_BOOK_LOCATION_RELATION + " JOIN "
                + TABLE_BOOK_LOCATION + " ON  "
                + TABLE_BOOK_LOCATION + "." + BOOK_LOC_PRI_KEY + " = " + TABLE_BOOK_LOCATION_RELATION
                + "." + BOOK_LOC_PRI_KEY + " WHERE " + TABLE_BOOK_LOCATION_RELATION + "." + BOOK_ID + " = ?";

        String[] selectionArgs = {bookId};
        Cursor cursor = db.rawQuery(query, selectionArgs);
        List<BookLocation> locations = new ArrayList<>();

        while (cursor.moveToNext()) {

            String lat = cursor.getString(0);
            String lon = cursor.getString(1);
            String city = cursor.getString(2);

            locations.add(new BookLocation(city, new GeoLocation(lat, lon)));

        }
        cursor.close();

        return locations;
    }

    private LibraryBook getBookByCursor(Cursor cursor) {

        String id = cursor.getString(0);
        // Locations are fetched on the shared db, which must still be open at this point.
        List<BookLocation> locs = getLocationsForBookId(id);
        String year = cursor.getString(2);

        // A null or empty year is filled in from the book's own metadata. The stored value stays
        // as it is when the year number is 0 or less or when opening the book fails. The book is
        // closed in either case.
        if (year == null || "".equals(year)) {
            // Year is missing, get year from book metadata
            Book installedBook = new Book(id);

            try {
                installedBook.open(ctx);
                int yearInt = installedBook.getYearNumber();
                if (yearInt > 0) {
                    year = String.valueOf(yearInt);
                }
            } catch (BookOpenException e) {
                e.printStackTrace();
            }
            installedBook.close();
        }

        // Columns are read by position in the order of the query's column array. Book size is read
        // as long and version as int.
        return new LibraryBook(
                id,
                cursor.getString(1),
                year,
                cursor.getString(3),
                BookTypeHelper.getBookTypeForText(cursor.getString(4)),
                cursor.getLong(5),
                cursor.getInt(6),
                locs,
                cursor.getString(7),
                cursor.getString(8));

    }

}
