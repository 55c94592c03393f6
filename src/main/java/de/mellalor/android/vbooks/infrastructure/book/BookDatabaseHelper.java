package de.mellalor.android.vbooks.infrastructure.book;

import android.content.Context;
import android.util.SparseArray;

import de.mellalor.android.vbooks.infrastructure.utils.Pair;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.book.BookConstants;
import de.mellalor.android.vbooks.model.book.Entry;
import de.mellalor.android.vbooks.model.book.EntryBookPosition;
import de.mellalor.android.vbooks.model.book.IndexLetter;
import de.mellalor.android.vbooks.model.book.PageArea;
import de.mellalor.android.vbooks.model.book.PagePoint;
import de.mellalor.android.vbooks.model.book.ResultPage;
import de.mellalor.android.vbooks.model.book.SearchResults;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Read-only access to an encrypted booklet database with the tables meta, header, keywords and
 * interaction. Every query method uses the handle from open(), so open() must succeed first, and
 * after close() those methods fail on the null handle. Header rows with an empty phone prefix are
 * branches; rows with a non-empty one are locations.
 */
public class BookDatabaseHelper extends SQLiteOpenHelper {

    /* database version */
    private static final int DATABASE_VERSION = 1;

    /* database table names */
    private static final String TABLE_META = "meta";
    private static final String TABLE_INTERACTION = "interaction";
    private static final String TABLE_HEADER = "header";
    private static final String TABLE_KEYWORDS = "keywords";

    /* database column names */
    private static final String COLUMN_KEY = "key";

    private static final String COLUMN_BRANDS = "marken";
    private static final String COLUMN_ADDRESS = "adr";
    private static final String COLUMN_PHONE_PREFIX = "code";
    private static final String COLUMN_PHONE = "tel";
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_VIDEO = "video";
    private static final String COLUMN_URL = "www";
    private static final String COLUMN_SERVICES = "dienstleistung";
    private static final String COLUMN_FIRST_NAME = "vorname";
    private static final String COLUMN_IMPRINT = "impressum";
    private static final String COLUMN_KEYWORDS = "kwd";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_ONLINE_APP_KEYWORDS = "toptreffer";
    private static final String COLUMN_PAGE = "page";
    private static final String COLUMN_PROFESSIONS = "beruf";
    private static final String COLUMN_RANGE_IN_LOCATION = "misc";
    private static final String COLUMN_SECTION = "city";
    private static final String COLUMN_YEAR = "jahr";
    private static final String COLUMN_PRODUCTS = "produkte";
    private static final String COLUMN_GRAPHICAL = "source";
    private static final String COLUMN_VALUE = "value";

    private static final String COLUMN_UPPER_RIGHT_X = "urx";
    private static final String COLUMN_UPPER_RIGHT_Y = "ury";
    private static final String COLUMN_LOWER_LEFT_X = "llx";
    private static final String COLUMN_LOWER_LEFT_Y = "lly";

    private static final String COLUMN_ACTION_TYPE = "type";
    private static final String COLUMN_ACTION_TARGET = "target";

    /**
     * Shared by all comparator instances. All list sorting uses German collation in Java, because
     * the database is opened without localized collators.
     */
    private static final Collator germanCollator = Collator.getInstance(Locale.GERMANY);

    private String path = null;
    private SQLiteDatabase database = null;

    /**
     * Creates and return a new instance of this class.
     *
     * @param context Context to use for accessing the database.
     * @param name Name of the database to be used.
     * @param path Absolute path where the database is located.
     */
    public BookDatabaseHelper(Context context, final String name, final String path) {
        super(context, name, null, DATABASE_VERSION);
        this.path = path;
    }

    /**
     * Left empty: queries go through the handle opened in open(), not through one managed by this
     * helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database with the path specified during
     * instantiation.
     *
     * @throws DatabaseOpenException Thrown if the database cannot be opened.
     */
    public void open() throws DatabaseOpenException {
        // Reuses an already open handle, so repeated calls do not open a second connection.
        if (database == null || !database.isOpen()) {
            try {
                // NO_LOCALIZED_COLLATORS skips the locale collation setup; German ordering is
                // applied afterwards through germanCollator.
                database = SQLiteDatabase.openDatabase(path, "DATABASE_KEY_PLACEHOLDER", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (Exception e) {
                // The cause is not kept, so callers only learn that opening failed.
                throw new DatabaseOpenException("Could not open database.");
            }
        }
    }

    /**
     * Closes the open connection to the database.
     *
     * Note: It is safe to call this method even if the database isn't
     * open.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            if (database.isOpen()) {
                database.close();
            }
            // Cleared so that a later open() creates a fresh handle.
            database = null;
        }
        // Also closes any handle the base helper may hold.
        super.close();
    }

    /**
     * Returns the branch title for the given page.
     *
     * Note: Invalid and non-branch pages parameters or
     * a missing branch for the given page yields an empty string!
     *
     * @param pageNumber Page number of the bookpage to get the branch for.
     * @return The branch title for the given page.
     */
    public String getBranchForPage(int pageNumber) {
    /* query */
        String[] columns = new String[] {
                COLUMN_SECTION
        };
        String selection = selectBranches();
        selection += " AND " + COLUMN_PAGE + " = ?";
        String[] selectionArgs = new String[] {
                Integer.toString(pageNumber)
        };
        String orderBy = COLUMN_SECTION + " ASC ";
    /* execute query */
        Cursor cursor = database.query(TABLE_HEADER, columns, selection, selectionArgs, null, null, orderBy, null);
    /* get branch */
        String ret = "";
        // Only the first row counts. With ORDER BY section ascending, that is the alphabetically
        // first branch title on the page. A NULL value keeps the empty result.
        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                ret = cursor.getString(0);
            }
            break;
        }
        cursor.close();
        return ret;
    }

    /**
     * Returns the location for the given page.
     *
     * Note: Invalid and non-location pages parameters or
     * a missing location for the given page yields an empty string!
     *
     * @param pageNumber Page number of the bookpage to get the location for.
     * @return The location for the given page.
     */
    public String getLocationForPage(int pageNumber) {
        return getColumnForPage(pageNumber, COLUMN_SECTION);
    }

    /**
     * Returns the location's phone prefix for the given page.
     *
     * Note: Invalid and non-location pages parameters or
     * a missing phone prefix for the given page yields an empty string!
     *
     * @param pageNumber Page number of the bookpage to get the phone prefix for.
     * @return The phone prefix for the given page.
     */
    public String getPhonePrefixForPage(int pageNumber) {
        return getColumnForPage(pageNumber, COLUMN_PHONE_PREFIX);
    }

    /**
     * Get value of the column with the given name
     * for the given page.
     *
     * Note: Invalid and non-location pages parameters or
     * a missing value yields an empty string!
     *
     * @param pageNumber Page number of the bookpage to get the value for.
     * @param column Name of the column to get the value for.
     * @return The value of the the column with the given name for the given page.
     */
    private String getColumnForPage(int pageNumber, final String column) {
    /* query */
        String[] columns = new String[] {
                column
        };
        String selection = selectLocations();
        selection += " AND " + COLUMN_PAGE + " = ?";
        String[] selectionArgs = new String[] {
                Integer.toString(pageNumber)
        };
        String orderBy = COLUMN_SECTION + " ASC ";
    /* execute query */
        Cursor cursor = database.query(TABLE_HEADER, columns, selection, selectionArgs, null, null, orderBy, null);
    /* get section */
        String ret = "";
        // Reads only the first row, as in getBranchForPage; a NULL value keeps the empty string.
        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                ret = cursor.getString(0);
            }
            break;
        }
        cursor.close();
        return ret;
    }

    /**
     * @return List of available branches in the database.
     */
    public List<Pair<String, Integer>> getBranchesList() {
    /* query */
        String[] columns = new String[] {
                COLUMN_SECTION,
                COLUMN_PAGE
        };
        String selection = selectBranches();
        // No SQL order is given, because the German sort below decides the final order.
        String orderBy = null;
    /* execute query */
        Cursor cursor = database.query(TABLE_HEADER, columns, selection, null, null, null, orderBy, null);
    /* get section and pages */
        List<Pair<String, Integer>> ret = new ArrayList<>();
        while (cursor.moveToNext()) {
            String sectionTitle = cursor.getString(0);
            int pageNumber = cursor.getInt(1);
            ret.add(Pair.create(sectionTitle, pageNumber));
        }
        cursor.close();
        // Compares titles only. Collections.sort is stable, so equal titles keep their query
        // order.
        Collections.sort(ret, new GermanStringComparator());
        return ret;
    }

    /**
     * @return List of available locations in the database.
     */
    public List<Pair<String, Integer>> getLocationsList() {
    /* query */
        String[] columns = new String[] {
                COLUMN_SECTION,
                COLUMN_PAGE
        };
        String selection = selectLocations();
        // Pre-sorted by page so that, after the stable German sort below, equal titles stay in
        // ascending page order.
        String orderBy = COLUMN_PAGE + ", " + COLUMN_SECTION + " ASC ";
    /* execute query */
        Cursor cursor = database.query(TABLE_HEADER, columns, selection, null, null, null, orderBy, null);
    /* get section and pages */
        List<Pair<String, Integer>> ret = new ArrayList<>();
        while (cursor.moveToNext()) {
            String sectionTitle = cursor.getString(0);
            int pageNumber = cursor.getInt(1);
            ret.add(Pair.create(sectionTitle, pageNumber));
        }
        cursor.close();
        Collections.sort(ret, new GermanStringComparator());
        return ret;
    }

    /**
     * @return Index map for the available branches
     * being the map key the facet letter starting
     * the related branches and the value the first
     * page where branches of that facet letter starting
     * starts.
     */
    public Map<IndexLetter, Integer> getIndexForBranches() {
        // Letters without any branch are left out rather than mapped to -1.
        Map<IndexLetter, Integer> ret = new HashMap<>();
        for (IndexLetter indexLetter : IndexLetter.values()) {
            int pageNumber = getIndexedPageForBranch(indexLetter);
            if (pageNumber != -1) {
                ret.put(indexLetter, pageNumber);
            }
        }
        return ret;
    }

    /**
     * @return Index map for the available locations
     * being the map key the facet letter starting
     * the related locations and the value the first
     * page where locations of that facet letter starting
     * starts.
     */
    public Map<IndexLetter, Integer> getIndexForLocation(String location) {
        Map<IndexLetter, Integer> ret = new HashMap<>();
        // A blank location yields an empty map without querying. A null location throws here.
        if (location.trim().length() > 0) {
            for (IndexLetter indexLetter : IndexLetter.values()) {
                int pageNumber = getIndexedPageForLocation(location, indexLetter);
                if (pageNumber != -1) {
                    ret.put(indexLetter, pageNumber);
                }
            }
        }
        return ret;
    }

    public Map<IndexLetter, Integer> getIndexForLocation(String location, int page) {
        Map<IndexLetter, Integer> ret = new HashMap<>();
        // With a blank location, a page inside the branch range stored in meta gets the branch
        // index instead. If that range is unknown, both bounds are -1, so only page -1 passes.
        if (location.trim().length() <= 0) {
            int[] ranges = getBranchRange();
            if (page >= ranges[0] && page <= ranges[1]) {
                return getIndexForBranches();
            }
        }
        // Otherwise the location index is built. A whitespace-only location is passed on
        // unchanged; only an exactly empty string queries all locations.
        for (IndexLetter indexLetter : IndexLetter.values()) {
            int pageNumber = getIndexedPageForLocation(location, indexLetter);
            if (pageNumber != -1) {
                ret.put(indexLetter, pageNumber);
            }
        }
        return ret;
    }

    /**
     * Reads the page range of the branch section from the meta table,
     * stored as "first-last" (optionally followed by ";...").
     *
     * @return First and last branch page, or -1 for each if unknown.
     */
    private int[] getBranchRange() {
        // Each bound stays -1 unless the stored value parses.
        int[] range = new int[] {-1, -1};
        String[] columns = new String[] {
                COLUMN_VALUE
        };
        String selection = COLUMN_KEY + " = 'branche'";
        Cursor cursor = database.query(TABLE_META, columns, selection, null, null, null, null, null);
        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                String r = cursor.getString(0);
                // Everything after the first ';' is dropped, e.g. "12-48;x" becomes "12-48" and
                // yields {12, 48}.
                if (r.contains(";")) {
                    r = r.split(";")[0];
                }
                if (r.contains("-")) {
                    String[] ss = r.split("-");
                    // A value with more than one '-' is ignored. If only the first number parses,
                    // range[0] is set while range[1] stays -1.
                    if (ss.length == 2) {
                        try {
                            range[0] = Integer.parseInt(ss[0]);
                            range[1] = Integer.parseInt(ss[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
        }
        cursor.close();
        return range;
    }

    /**
     * @return The page number where the booklet's imprint is located.
     */
    public int getImprintPageNumber() {
    /* query */
        String[] columns = new String[] {
                COLUMN_VALUE
        };
        String selection = COLUMN_KEY + " = 'impressum'";
        final Cursor cursor = database.query(TABLE_META, columns, selection, null, null, null, null, null);
    /* extract page number */
        int pageNumber = -1;
        // Only the first matching meta row is read; the result is -1 when the row is missing or
        // NULL.
        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                pageNumber = cursor.getInt(0);
            }
            break;
        }
        cursor.close();
        return pageNumber;
    }

    /**
     * @return The booklet's year.
     */
    public int getYearNumber() {
    /* query */
        String[] columns = new String[] {
                COLUMN_VALUE
        };
        String selection = COLUMN_KEY + " = 'jahr'";
        final Cursor cursor = database.query(TABLE_META, columns, selection, null, null, null, null, null);
    /* extract year number */
        int yearNumber = -1;
        // Same rule as for the imprint page: first row only, -1 when missing or NULL.
        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                yearNumber = cursor.getInt(0);
            }
            break;
        }
        cursor.close();
        return yearNumber;
    }

    /**
     * Searches through the database for given search term.
     * The search term is matched anywhere within the searched columns.
     *
     * @param searchTerm search term
     * @return list of keyword entries matching the given search term
     */
    public SearchResults search(String searchTerm) {
    /* do not find anything for empty search terms */
        if (searchTerm.trim().length() == 0) {
            return new SearchResults(searchTerm, new ArrayList<ResultPage>(), new ArrayList<Pair<String, Integer>>(), new HashMap<IndexLetter, Integer>());
        }
    /* prepare search term */
        String searchTermEscaped = sqlEscapeString(searchTerm);
    /* search results are keywords */
        String[] columns = new String[] {
                COLUMN_NAME,
                COLUMN_PAGE,

                COLUMN_LOWER_LEFT_X,
                COLUMN_UPPER_RIGHT_Y,
                COLUMN_UPPER_RIGHT_X,
                COLUMN_LOWER_LEFT_Y
        };
    /* search result must match */
        String selection = COLUMN_NAME + " LIKE '%" + searchTermEscaped + "%' ESCAPE '\\' ";
        // The term is inlined into each quoted LIKE literal instead of being bound as an argument,
        // so it depends on sqlEscapeString. A row matches through any one of the seven columns.
        selection += "OR " + COLUMN_PROFESSIONS + " LIKE '%" + searchTermEscaped + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_BRANDS + " LIKE '%" + searchTermEscaped + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_PRODUCTS + " LIKE '%" + searchTermEscaped + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_SERVICES + " LIKE '%" + searchTermEscaped + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_KEYWORDS + " LIKE '%" + searchTermEscaped + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_ONLINE_APP_KEYWORDS + " LIKE '%" + searchTermEscaped + "%' ESCAPE '\\' ";
        // Distinct rows in page order. Rows equal in name, page and all four corners count once.
        // Page order makes each page's hits one run of consecutive hit indexes.
        String orderBy = COLUMN_PAGE + " ASC ";
    /* execute search */
        Cursor cursor = database.query(true, TABLE_KEYWORDS, columns, selection, null, null, null, orderBy, null);
    /* create search results */
        SparseArray<Pair<Integer, Integer>> pages = new SparseArray<>();
        List<Pair<String, Integer>> resultsList = new ArrayList<>();
        Map<IndexLetter, Integer> index = new HashMap<>();
        // Counts only rows with a non-empty name, in page order, before resultsList is re-sorted
        // below. Example: hits on pages 3, 3 and 7 give page 3 -> (0, 1) and page 7 -> (2, 2).
        int hitIndex = -1;
        while (cursor.moveToNext()) {
            final String name = cursor.getString(0);
            // Rows without a name are skipped entirely: no list entry, no page range and no index
            // letter.
            if (name == null || name.equals("")) {
                continue;
            }
            hitIndex++;
            final int pageNumber = cursor.getInt(1);
            resultsList.add(Pair.create(name , pageNumber));
            if (pages.get(pageNumber) == null) {
                pages.put(pageNumber, Pair.create(hitIndex, hitIndex));
            } else {
                // The pair is updated in place, so each later hit extends its page's range.
                pages.get(pageNumber).setSecond(hitIndex);
            }
            final String firstLetter = name.substring(0, 1).toUpperCase(Locale.GERMANY);
            // Names whose upper-cased first character falls outside A to Z, such as digits or
            // umlauts, stay in the results but get no index letter.
            if (firstLetter.charAt(0) < 'A' || firstLetter.charAt(0) > 'Z') {
                continue;
            }
            // valueOf throws IllegalArgumentException if IndexLetter has no constant of that name.
            IndexLetter indexLetter = IndexLetter.valueOf(firstLetter);
            // Because rows arrive in page order, the first page seen for a letter is its lowest.
            if (!index.containsKey(indexLetter)) {
                index.put(indexLetter, pageNumber);
            }
        }
        cursor.close();
        // Sorted by German rules; the page ranges above still count positions in page order.
        Collections.sort(resultsList, new GermanStringComparator());
        final List<ResultPage> resultPages = new ArrayList<>();
        // SparseArray keeps its keys sorted, so result pages come out in ascending page order.
        for (int i = 0; i < pages.size(); i++) {
            final int pageNumber = pages.keyAt(i);
            final Pair<Integer, Integer> indexes = pages.valueAt(i);
            resultPages.add(new ResultPage(pageNumber, indexes.getFirst(), indexes.getSecond()));
        }
        return new SearchResults(searchTerm, resultPages, resultsList, index);
    }

    /**
     * Finds all hit areas on the given page.
     * The search term is matched anywhere within the searched columns.
     *
     * @param pageNumber - number of page to search hit areas for
     * @param searchTerm - search term
     * @return list of page areas entries matching the given search term
     */
    public List<PageArea> findHitAreasForPage(int pageNumber, String searchTerm) {
    /* do not find anything for empty search terms */
        if (searchTerm.trim().length() == 0) {
            return new ArrayList<>();
        }
    /* prepare search term */
        String searchTermEscapted = sqlEscapeString(searchTerm);
    /* search results are only where areas */
        String[] columns = new String[] {
                COLUMN_LOWER_LEFT_X,
                COLUMN_UPPER_RIGHT_Y,
                COLUMN_UPPER_RIGHT_X,
                COLUMN_LOWER_LEFT_Y
        };
    /* search result must match in the given page */
        String selection = COLUMN_PAGE + " = " + pageNumber;
        // pageNumber is an int, so inlining it needs no escaping. The parentheses keep the whole
        // OR chain under the page restriction.
        selection += " AND (";
        selection += COLUMN_NAME + " LIKE '%" + searchTermEscapted + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_PROFESSIONS + " LIKE '%" + searchTermEscapted + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_BRANDS + " LIKE '%" + searchTermEscapted + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_PRODUCTS + " LIKE '%" + searchTermEscapted + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_SERVICES + " LIKE '%" + searchTermEscapted + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_KEYWORDS + " LIKE '%" + searchTermEscapted + "%' ESCAPE '\\' ";
        selection += "OR " + COLUMN_ONLINE_APP_KEYWORDS + " LIKE '%" + searchTermEscapted + "%' ESCAPE '\\' ";
        selection += ")";
        // Distinct over the four coordinates only, so several matching keywords sharing one
        // rectangle give a single area.
        String orderBy = COLUMN_NAME + " ASC ";
    /* execute search */
        Cursor cursor = database.query(true, TABLE_KEYWORDS, columns, selection, null, null, null, orderBy, null);
    /* get areas */
        List<PageArea> ret = new ArrayList<>();
        while (cursor.moveToNext()) {
            int lowerLeftX = cursor.getInt(0);
            int upperRightY = cursor.getInt(1);
            int upperRightX = cursor.getInt(2);
            int lowerLeftY = cursor.getInt(3);
            ret.add(new PageArea(lowerLeftX, upperRightY, upperRightX, lowerLeftY));
        }
        cursor.close();
        return ret;
    }

    /**
     * Get the entry (if such exists) for the given hit point on the
     * given page.
     *
     * @param pageNumber - number of page the hit point is located
     * @param point - hit point to get the related entry for
     * @return one related entry or the not-found entry if there's no such for the given point
     */
    public Entry getEntryForHitPoint(final int pageNumber, final PagePoint point) {
    /* prepare search for the first entry only. */
        String query = "SELECT keywords.*";
        query += "," + TABLE_INTERACTION + "." + COLUMN_ACTION_TYPE;
        query += "," + TABLE_INTERACTION + "." + COLUMN_ACTION_TARGET;
        query += " FROM " + TABLE_KEYWORDS;
        // The LEFT JOIN keeps keyword rows that have no interaction; for those, type and target
        // come back NULL. The join matches on page and all four corners, so an interaction
        // attaches only to a keyword with an identical rectangle.
        query += " LEFT JOIN " + TABLE_INTERACTION;
        query += " ON ";
        query += " " + TABLE_KEYWORDS + "." + COLUMN_PAGE + " = " + TABLE_INTERACTION + "." + COLUMN_PAGE;
        query += " AND " + TABLE_KEYWORDS + "." + COLUMN_LOWER_LEFT_X + " = " + TABLE_INTERACTION + "." + COLUMN_LOWER_LEFT_X;
        query += " AND " + TABLE_KEYWORDS + "." + COLUMN_LOWER_LEFT_Y + " = " + TABLE_INTERACTION + "." + COLUMN_LOWER_LEFT_Y;
        query += " AND " + TABLE_KEYWORDS + "." + COLUMN_UPPER_RIGHT_X + " = " + TABLE_INTERACTION + "." + COLUMN_UPPER_RIGHT_X;
        query += " AND " + TABLE_KEYWORDS + "." + COLUMN_UPPER_RIGHT_Y + " = " + TABLE_INTERACTION + "." + COLUMN_UPPER_RIGHT_Y;
        query += " WHERE ";
        query += TABLE_KEYWORDS + "." + COLUMN_PAGE + " = ?";
        // The point must lie inside the rectangle, edges included: llx <= x <= urx and lly <= y <=
        // ury.
        query += " AND " + TABLE_KEYWORDS + "." + COLUMN_LOWER_LEFT_X + " <= ?";
        query += " AND " + TABLE_KEYWORDS + "." + COLUMN_UPPER_RIGHT_X + " >= ?";
        query += " AND " + TABLE_KEYWORDS + "." + COLUMN_LOWER_LEFT_Y + " <= ?";
        query += " AND " + TABLE_KEYWORDS + "." + COLUMN_UPPER_RIGHT_Y + " >= ?";
        query += " ORDER BY ";
        // When rectangles overlap, the first row by name and then first name wins; the loop below
        // reads only that row.
        query += TABLE_KEYWORDS + "." + COLUMN_PAGE + ", " + TABLE_KEYWORDS + "." + COLUMN_NAME + ", " + TABLE_KEYWORDS + "." + COLUMN_FIRST_NAME + " ASC ";
        String pageNumberStr = Integer.toString(pageNumber);
        String pointXStr = Integer.toString(point.x_10th_mm());
        String pointYStr = Integer.toString(point.y_10th_mm());
        // x and y each appear twice, once per bound, in the same order as the placeholders.
        String[] selectionArgs = new String[] {
                pageNumberStr,
                pointXStr, pointXStr,
                pointYStr, pointYStr
        };
    /* execute search */
        final Cursor cursor = database.rawQuery(query, selectionArgs);
    /* return found entry or *not* found entry */
        Entry ret = BookConstants.ENTRY_NOT_FOUND;
        while (cursor.moveToNext()) {
            // A column absent from the result gives -1 for numbers and "" for text.
            int lowerLeftX = getIntIfColumnExists(cursor, COLUMN_LOWER_LEFT_X);
            int lowerLeftY = getIntIfColumnExists(cursor, COLUMN_LOWER_LEFT_Y);
            int upperRightX = getIntIfColumnExists(cursor, COLUMN_UPPER_RIGHT_X);
            int upperRightY = getIntIfColumnExists(cursor, COLUMN_UPPER_RIGHT_Y);
            String name = getStringIfColumnExists(cursor, COLUMN_NAME);
            String firstname = getStringIfColumnExists(cursor, COLUMN_FIRST_NAME);
            // A first name is put in front with one space, e.g. first name F and name N give "F
            // N".
            if (StringHelper.hasText(firstname)) {
                name = firstname + " " + name;
            }
            String address = getStringIfColumnExists(cursor, COLUMN_ADDRESS);
            String phoneNumbersStr = getStringIfColumnExists(cursor, COLUMN_PHONE);
            String emailAddress = getStringIfColumnExists(cursor, COLUMN_EMAIL);
            String webSiteUrl = getStringIfColumnExists(cursor, COLUMN_URL);
            String videoUrl = getStringIfColumnExists(cursor, COLUMN_VIDEO);
            boolean isSharable = false;
            final int columnGraphicalIndex = cursor.getColumnIndex(COLUMN_GRAPHICAL);
            // Source 0 marks a sharable entry. NULL or any other value leaves the entry not
            // sharable.
            if (!cursor.isNull(columnGraphicalIndex)) {
                isSharable = (cursor.getInt(columnGraphicalIndex) == 0);
            }
            final int columnActionTypeIndex = cursor.getColumnIndex(COLUMN_ACTION_TYPE);
            final int columnActionTargetIndex = cursor.getColumnIndex(COLUMN_ACTION_TARGET);
            Entry.ActionType actionType = Entry.ActionType.NO_ACTION;
            String actionTarget = "";
            // A video URL takes precedence over any interaction. The interaction's action is used
            // only when both its type and its target are non-NULL.
            if (videoUrl != null && videoUrl.length() > 0){
                actionType = Entry.ActionType.PLAY_VIDEO;
                actionTarget = videoUrl;
            } else if (!cursor.isNull(columnActionTypeIndex) && !cursor.isNull(columnActionTargetIndex)) {
                actionType = Entry.ActionType.forInt(cursor.getInt(columnActionTypeIndex));
                actionTarget = cursor.getString(columnActionTargetIndex);
            }
        /* fill values into entry */
            Entry.Builder entryBuilder = new Entry.Builder();
            entryBuilder.setName(name);
            entryBuilder.setAddress(address);
            entryBuilder.setPhoneNumbers(parsePhoneNumbers(phoneNumbersStr));
            entryBuilder.setEmailAddress(emailAddress);
            entryBuilder.setWebSiteUrl(webSiteUrl);
            entryBuilder.setActionType(actionType);
            entryBuilder.setActionTarget(actionTarget);
            entryBuilder.setSharable(isSharable);
            // Uses the requested page number, which equals the row's page because of the WHERE
            // clause.
            entryBuilder.setEntryBookPosition(new EntryBookPosition(pageNumber, new PageArea(lowerLeftX, upperRightY, upperRightX, lowerLeftY)));
            ret = entryBuilder.build();
            break;
        }
    /* stop searching */
        cursor.close();
        return ret;
    }

    /**
     * Helper method to receive page number for branches
     * starting with the given facet letter.
     *
     * @param indexLetter Letter used for filter page number of related branches.
     * @return First page where branches starting with the given letter.
     */
    private int getIndexedPageForBranch(IndexLetter indexLetter) {
    /* query */
        String[] columns = new String[] {
                "MIN(" + COLUMN_PAGE + ")"
        };
        String selection = selectBranches();
        // UPPER with a prefix pattern, e.g. "B%", matches titles starting with the letter.
        selection += " AND UPPER(" + COLUMN_SECTION + ") LIKE '" + indexLetter.getStringValue() + "%'";
        // MIN always yields one row. Its value is NULL when nothing matches, which leads to -1.
        final Cursor cursor = database.query(TABLE_HEADER, columns, selection, null, null, null, null, null);
    /* extract page number */
        int pageNumber = -1;
        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                pageNumber = cursor.getInt(0);
            }
            break;
        }
        cursor.close();
        return pageNumber;
    }

    /**
     * Helper method to receive page number for locations
     * whose range starts with the given facet letter or
     * contains a part starting with it after a hyphen.
     *
     * @param location Location to restrict the search to; empty or null for all locations.
     * @param indexLetter  Letter used for filter page number of related locations.
     * @return First page of a matching range, or -1 if there is none.
     */
    private int getIndexedPageForLocation(String location, IndexLetter indexLetter) {
    /* query */
        String[] columns = new String[] {
                "MIN(" + COLUMN_PAGE + ")"
        };
        String selection = "";
        String[] selectionArgs = null;
        if (location == null || location.equals("")) {
            selection = "";
            // Matches a range that starts with the letter or has the letter right after a hyphen,
            // e.g. "A-K" counts for A and K only, not for the letters in between.
            selection += "  UPPER(" + COLUMN_RANGE_IN_LOCATION + ") LIKE '" + indexLetter.getStringValue() + "%'";
            selection += "  OR UPPER(" + COLUMN_RANGE_IN_LOCATION + ") LIKE '%-" + indexLetter.getStringValue() + "%'";
        } else {
            // The location is bound as an argument. The OR pair is bracketed so that the section
            // filter applies to both alternatives.
            selection = COLUMN_SECTION + " = ? AND(";
            selection += "  UPPER(" + COLUMN_RANGE_IN_LOCATION + ") LIKE '" + indexLetter.getStringValue() + "%'";
            selection += "  OR UPPER(" + COLUMN_RANGE_IN_LOCATION + ") LIKE '%-" + indexLetter.getStringValue() + "%'";
            selection += " )";
            selectionArgs = new String[] {
                    location
            };
        }
        final Cursor cursor = database.query(TABLE_HEADER, columns, selection, selectionArgs, null, null, null, null);
    /* extract page number */
        int pageNumber = -1;
        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                pageNumber = cursor.getInt(0);
            }
            break;
        }
        cursor.close();
        return pageNumber;
    }

    /**
     * Returns -1 only when the column is absent from the result.
     */
    private static int getIntIfColumnExists(Cursor cursor, final String columnName) {
        int ret = -1;
        final int index = cursor.getColumnIndex(columnName);
        if (index != -1) {
            ret = cursor.getInt(index);
        }
        return ret;
    }

    /**
     * Returns "" only when the column is absent; a NULL value comes back as the cursor reports it.
     */
    private static String getStringIfColumnExists(Cursor cursor, final String columnName) {
        String ret = "";
        final int index = cursor.getColumnIndex(columnName);
        if (index != -1) {
            ret = cursor.getString(index);
        }
        return ret;
    }

    /**
     * Helper function to build selection query arguments
     * for selecting available branches.
     * @return SQL where clause used for select branches.
     */
    private static String selectBranches() {
        // LIKE '' matches only the empty string. NULL prefixes match neither this clause nor
        // selectLocations.
        return COLUMN_PHONE_PREFIX + " LIKE '' ";
    }

    /**
     * Helper function to build selection query arguments
     * for selecting locations.
     * @return SQL where clause used for select locations.
     */
    private static String selectLocations() {
        // "<> ''" excludes empty strings and, under SQL NULL rules, NULL as well.
        return COLUMN_PHONE_PREFIX + " <> '' ";
    }

    private static List<String> parsePhoneNumbers(String phoneNumbersStr) {
        List<String> ret = new ArrayList<>();
        // A NULL column gives no numbers.
        if (phoneNumbersStr == null) {
            return ret;
        }
        // Splits on commas and trims each part, e.g. "0611 1, 0611 2" gives two numbers. An empty
        // string gives one empty entry.
        final String[] phoneNumbers = phoneNumbersStr.split(",");
        for (String phoneNumber : phoneNumbers) {
            ret.add(phoneNumber.trim());
        }
        return ret;
    }

    /**
     * Helper method for escaping the given value
     * to be used save within SQL statements.
     * @param value Value to escape for SQL.
     * @return Escaped value.
     */
    private static String sqlEscapeString(final String value) {
        // Doubles single quotes so the term stays inside its quoted literal, e.g. it's becomes
        // it''s, and removes NUL characters. Backslashes are doubled first; then %, _, [ and ]
        // get a backslash, which the LIKE clauses name as their ESCAPE character.
        return value.replaceAll("\\Q\\\\E", "\\\\\\\\")
                .replaceAll("\\Q'\\E","''")
                .replaceAll("\\Q%\\E", "\\\\%")
                .replaceAll("\\Q_\\E", "\\\\_")
                .replaceAll("\\Q[\\E", "\\\\[")
                .replaceAll("\\Q]\\E", "\\\\]")
                .replaceAll("\0", "");
    }

    /**
     * Internal compare class for comparing
     * strings according to the german language/country.
     */
    private static final class GermanStringComparator implements Comparator<Pair<String, Integer>> {
        @Override
        public int compare(Pair<String, Integer> lhs, Pair<String, Integer> rhs) {
            // Only the string part is compared; the page number never breaks ties.
            return germanCollator.compare(lhs.getFirst(), rhs.getFirst());
        }
    }
}
