/*
 * Drives the library screen inside Robolectric, with the kiosk address set by useKioskStandIn and,
 * for the map cases, the server that MapServer.start runs. setUp removes every book the
 * AppDatabase instance holds, so each case starts with an empty library. installLibrary then fills
 * a temporary books folder with two built book folders and adds three library rows, one of them
 * without a folder. Each case starts the activity through start() and works the shelf, list, edit
 * mode and map through view ids, checking started intents, dialogs, database rows and folders on
 * disk.
 */
package de.mellalor.android.vbooks.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.mellalor.android.vbooks.TestSupport.useKioskStandIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.dialogs.InfoDialog;
import de.mellalor.android.vbooks.gui.dialogs.LibraryBookDialog;
import de.mellalor.android.vbooks.gui.dialogs.SelectStorageLocationDialog;
import de.mellalor.android.vbooks.gui.views.InfoView;
import de.mellalor.android.vbooks.gui.views.LibraryListView;
import de.mellalor.android.vbooks.gui.views.ListViewLayout;
import de.mellalor.android.vbooks.gui.views.ShelfView;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.GeoLocation;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.velravik.android.maps.MapFactory;
import de.velravik.android.maps.MapView;
import de.velravik.mobile.maps.poi.POI;
import de.velravik.mobile.maps.utils.iwPointF;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import standin.kiosk.BookFolderBuilder;
import standin.map.MapServer;

/**
 * The library screen as the launcher starts it (J1-J5).
 */
@RunWith(RobolectricTestRunner.class)
public class BookLibraryActivityTest {

    /**
     * JUnit gives each case a fresh folder and deletes it afterwards, so book folders from one
     * case never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        // The kiosk address is written before any activity starts, so the activity reads it on
        // creation.
        useKioskStandIn(context);
        db = AppDatabase.getInstance(context);
        // Clears all library rows so counts such as three covers hold whatever order the cases run
        // in.
        for (LibraryBook book : db.getBooks()) {
            db.removeBook(context, book.getId());
        }
    }

    /**
     * Every book gets the same year text, a size of 3 * 1024 * 1024 bytes (shown in the list as
     * "3,0 MB") and the same remaining fixed fields; only id, title, type and locations differ.
     */
    private static LibraryBook book(String id, String title, BookType type, BookLocation... locations) {
        return new LibraryBook(id, title, "2026", "31.12.2026", type, 3 * 1024 * 1024L, 1,
                Arrays.asList(locations), "default", "DE");
    }

    /**
     * Latitude comes before longitude here, while the tap helper takes longitude first.
     */
    private static BookLocation at(String name, String lat, String lon) {
        return new BookLocation(name, new GeoLocation(lat, lon));
    }

    /** Installs the sample books (folder and library row) plus one whose folder is missing. */
    private void installLibrary() throws Exception {
        // The books path is derived from books_save_path, so it has to point at the temporary
        // folder before getStorageBooksPath is read.
        AppSettings.setString(context, "books_save_path", tmp.getRoot().getAbsolutePath());
        File books = new File(StorageUtils.getStorageBooksPath(context));
        // Only the tb and gs books get folders; oe_fehlt goes into the database alone, and that is
        // why opening it fails later.
        BookFolderBuilder.build(new File("stubs/data/books/tb_wiesbaden_2026.txt"), books);
        BookFolderBuilder.build(new File("stubs/data/books/gs_wiesbaden_2026.txt"), books);
        db.addBook(book("tb_wiesbaden_2026", "Telefonbuch Wiesbaden", BookType.TB,
                at("Wiesbaden", "50.0782", "8.2398"), at("Mainz", "49.9929", "8.2473")));
        db.addBook(book("gs_wiesbaden_2026", "Gelbe Seiten Wiesbaden", BookType.GS, at("Wiesbaden", "50.0782", "8.2398")));
        db.addBook(book("oe_fehlt", "Das Örtliche Taunusstein", BookType.OE, at("Taunusstein", "50.1434", "8.1527")));
    }

    /**
     * setup runs the activity through to visible; idling the main looper afterwards lets work the
     * activity posted, such as building the shelf or showing a dialog, finish before the asserts
     * run.
     */
    private ActivityController<BookLibraryActivity> start() {
        ActivityController<BookLibraryActivity> controller = Robolectric.buildActivity(BookLibraryActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Depth-first search of the view tree for any view of the given type, the root included.
     */
    private static boolean contains(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void firstStartStoresChosenStorageRoot() throws Exception {
        // StorageUtils keeps the chosen root in the static field filePath. Clearing it by
        // reflection makes the activity behave as on a first start, and the finally block restores
        // the old value.
        Field cache = StorageUtils.class.getDeclaredField("filePath");
        cache.setAccessible(true);
        Object cached = cache.get(null);
        cache.set(null, null);
        try {
            BookLibraryActivity activity = start().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof SelectStorageLocationDialog);
            ListView list = dialog.findViewById(R.id.dialog_select_storage_list);
            // The root reports no free space yet, so it is not offered.
            assertEquals(0, list.getAdapter().getCount());

            // The first external files dir serves as the storage root; 1024 blocks with 512 free
            // make it eligible, and the dialog lists it only after the main looper has run for a
            // second.
            String root = context.getExternalFilesDirs(null)[0].getAbsolutePath();
            ShadowStatFs.registerStats(root, 1024, 512, 512);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(new File(root).getName(), ((TextView) row.findViewById(R.id.listitem_storage_name)).getText());
            // 1024 blocks of 4 KB.
            assertEquals("4,0 MB", ((TextView) row.findViewById(R.id.listitem_storage_totalsize)).getText().toString());

            // Back does not close it: a root has to be chosen.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            // Choosing the row closes the dialog, stores the root as books_save_path and derives
            // the books path beneath it.
            shadowOf(list).performItemClick(0);
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            assertEquals(root, AppSettings.getString(activity, "books_save_path"));
            assertEquals(root + "/Android/data/" + context.getPackageName() + "/books/",
                    StorageUtils.getStorageBooksPath(context));

            // The Info button opens the info dialog with its view.
            activity.findViewById(R.id.act_bibliothek_info).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info instanceof InfoDialog);
            assertTrue(info.isShowing());
            assertTrue(contains(info.getWindow().getDecorView(), InfoView.class));
        } finally {
            // Runs even when an assert fails, so later cases see the cached root they rely on.
            cache.set(null, cached);
        }
    }

    /**
     * First child of the content frame; the shelf and list helpers cast it to their own view
     * types.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.act_bibliothek_content)).getChildAt(0);
    }

    /** The covers of the shelf's first row. */
    private static ViewGroup firstShelfRow(Activity activity) {
        // The shelf is the first child of the content view, and its first child row holds the
        // covers.
        ShelfView shelf = (ShelfView) ((ViewGroup) content(activity)).getChildAt(0);
        return shelf.getChildAt(0).findViewById(R.id.shelf_row_root);
    }

    /**
     * Finds covers by title text, so the cases do not depend on cover order; returns null when no
     * cover matches.
     */
    private static View coverTitled(ViewGroup row, String title) {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView text = row.getChildAt(i).findViewById(R.id.bookcover_title);
            if (title.equals(text.getText().toString())) {
                return row.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void shelfShowsCoversAndOpensTappedBook() throws Exception {
        installLibrary();
        ActivityController<BookLibraryActivity> controller = start();
        BookLibraryActivity activity = controller.get();
        // With books_save_path already set, start shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        ViewGroup row = firstShelfRow(activity);
        assertEquals(3, row.getChildCount());
        View tb = coverTitled(row, "Telefonbuch Wiesbaden");
        assertEquals("2026", ((TextView) tb.findViewById(R.id.bookcover_year)).getText());
        // Outside edit mode each cover hides its delete icon.
        assertEquals(View.GONE, tb.findViewById(R.id.bookcover_delete).getVisibility());

        tb.performClick();
        // getNextStartedActivity takes the intent off the queue, so each tap is checked against
        // its own intent.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("tb_wiesbaden_2026", open.getStringExtra("book_id"));

        // The book without its folder cannot open: the reader returns at once and the library
        // shows read_error.
        coverTitled(row, "Das Örtliche Taunusstein").performClick();
        Intent openMissing = shadowOf(activity).getNextStartedActivity();
        // The reader is built from the intent the tap produced; for oe_fehlt, whose folder was
        // never built, it is already finishing after setup.
        Activity reader = Robolectric.buildActivity(BookViewActivity.class, openMissing).setup().get();
        assertTrue(reader.isFinishing());
        // receiveResult hands the reader's result code and intent back to the library as the
        // result of that start, and the library answers with the read_error alert.
        shadowOf(activity).receiveResult(openMissing, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.read_error), shadowOf(alert).getMessage().toString());

        // Turned to landscape, the shelf has four covers a row.
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange can replace the activity, so the row below is read through
        // controller.get() again rather than through the old reference.
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        assertEquals(4, firstShelfRow(controller.get()).getChildCount());
    }

    @Test
    public void listShowsRowsAndEnterFiltersTitles() throws Exception {
        installLibrary();
        BookLibraryActivity activity = start().get();
        // The option button, then search, switches the content to the list with the search field
        // focused.
        activity.findViewById(R.id.act_bibliothek_option_btn).performClick();
        activity.findViewById(R.id.act_bibliothek_search).performClick();
        LibraryListView listView = (LibraryListView) content(activity);
        ListViewLayout rows = listView.findViewById(R.id.bibliothek_list_listview);
        // One row per book, with the tb book first.
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("Telefonbuch Wiesbaden", ((TextView) first.findViewById(R.id.listitem_bibliothek_list_txt)).getText());
        assertEquals("Jahrgang 2026, Größe 3,0 MB, gültig bis 31.12.2026",
                ((TextView) first.findViewById(R.id.listitem_bibliothek_list_meta)).getText().toString());

        EditText search = listView.findViewById(R.id.custom_search_input_edittext);
        assertTrue(search.hasFocus());
        search.setText("WIESBADEN");
        // Only a key-down of Enter is sent, and it is enough to apply the filter.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Matching ignores case: the upper-case WIESBADEN finds both Wiesbaden titles, and the
        // lower-case örtlich below finds the one title with the capitalised word.
        assertEquals(2, rows.getChildCount());
        search.setText("örtlich");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, rows.getChildCount());
        // Rows are rebuilt after filtering, so child 0 is now the only match, oe_fehlt.
        rows.getChildAt(0).performClick();
        assertEquals("oe_fehlt", shadowOf(activity).getNextStartedActivity().getStringExtra("book_id"));
        // Blank text shows every book again.
        search.setText(" ");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(3, rows.getChildCount());
    }

    @Test
    public void editModeDeletesBookAfterConfirmation() throws Exception {
        installLibrary();
        BookLibraryActivity activity = start().get();
        // The list button switches the content straight to the list.
        activity.findViewById(R.id.act_bibliothek_list_btn).performClick();
        ListViewLayout rows = content(activity).findViewById(R.id.bibliothek_list_listview);
        TextView edit = activity.findViewById(R.id.act_bibliothek_edit_btn);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.listitem_bibliothek_list_delte_btn).getVisibility());

        // Entering edit mode changes the button's label to finish and shows each row's delete
        // button.
        edit.performClick();
        assertEquals(activity.getString(R.string.finish), edit.getText().toString());
        // Row 1 is the gs book, whose folder installLibrary built, so its deletion can also be
        // checked on disk.
        View delete = rows.getChildAt(1).findViewById(R.id.listitem_bibliothek_list_delte_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A tap on the row itself opens nothing in edit mode.
        rows.getChildAt(1).performClick();
        // null means the tap queued no intent.
        assertNull(shadowOf(activity).getNextStartedActivity());

        File folder = new File(StorageUtils.getStorageBooksPath(context), "gs_wiesbaden_2026");
        assertTrue(folder.isDirectory());
        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_book_hint), shadowOf(confirm).getMessage().toString());
        // Cancel keeps the book ...
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After cancel all three rows are still listed.
        assertEquals(3, rows.getChildCount());
        // ... Delete removes row and folder.
        rows.getChildAt(1).findViewById(R.id.listitem_bibliothek_list_delte_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming removes the row and the database entry, and the folder no longer exists.
        assertEquals(2, rows.getChildCount());
        assertNull(db.getBookById("gs_wiesbaden_2026"));
        assertFalse(folder.exists());

        // Edit mode carries over to the shelf; Finish hides the delete icons again.
        activity.findViewById(R.id.act_bibliothek_shelf_btn).performClick();
        assertEquals(View.VISIBLE, firstShelfRow(activity).getChildAt(0).findViewById(R.id.bookcover_delete).getVisibility());
        // A second press leaves edit mode and restores the edit label.
        edit.performClick();
        assertEquals(activity.getString(R.string.edit), edit.getText().toString());
        assertEquals(View.GONE, firstShelfRow(activity).getChildAt(0).findViewById(R.id.bookcover_delete).getVisibility());
    }

    /**
     * Builds a one-pointer event with the given down time and event time, dispatches it to the
     * view and recycles it; events sharing a down time belong to one gesture.
     */
    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the map slowly from one point to another. */
    private static void drag(View view, float[] from, float[] to) {
        // Twenty moves, each after 50 ms of looper time, so each step covers a twentieth of the
        // way; from (20,300) to (300,100), step 1 lands at (20 + 280/20, 300 - 200/20) = (34,290).
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int i = 1; i <= 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            touch(view, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * i / 20, from[1] + (to[1] - from[1]) * i / 20);
        }
        // The 200 ms gap before ACTION_UP and the second of idle after it let the work the drag
        // posted on the main looper run before the next step.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        touch(view, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Taps the map where a WGS84 point is shown; returns the dialog that opens. */
    private static Dialog tap(MapView map, float lon, float lat) {
        // Converts the WGS84 point to map coordinates through a POI, then places it linearly
        // within the visible box.
        View view = (View) map;
        POI place = new POI();
        place.setGeoPositionWGS84(lon, lat);
        iwPointF tl = new iwPointF();
        iwPointF br = new iwPointF();
        map.getVisibleBoxMC(tl, br);
        // Screen x grows with map x; for example, a point a quarter of the way from tl.mX to br.mX
        // on a 480-pixel-wide view lands at x = 120.
        float x = (place.getGeoPositionX() - tl.mX) / (br.mX - tl.mX) * view.getWidth();
        // Map y grows upward and screen y downward, so the offset is measured down from the top
        // edge tl.mY; a point halfway between tl.mY and br.mY lands at half the view height.
        float y = (tl.mY - place.getGeoPositionY()) / (tl.mY - br.mY) * view.getHeight();
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        // The lift comes 50 ms after the press at the same spot, and a second of idle lets the
        // dialog the tap opens show before getLatestDialog reads it.
        touch(view, t, t + 50, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mapShowsOnePoiPerLocationAndTapOpensBook() throws Exception {
        // Started before the map opens, so the map's requests have a server to reach.
        MapServer.start();
        installLibrary();
        BookLibraryActivity activity = start().get();
        activity.findViewById(R.id.act_bibliothek_map_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The map the map button just showed; it is cast to View for touches and for its size.
        MapView map = MapFactory.getInterface();
        // The library's map opens over central Germany; the books lie west of it.
        drag((View) map, new float[] {20, 300}, new float[] {300, 100});
        // Each location of a book has its POI: Mainz is the second place of the Telefonbuch.
        Dialog taunusstein = tap(map, 8.1527f, 50.1434f);
        assertTrue(taunusstein instanceof LibraryBookDialog);
        assertEquals("Das Örtliche Taunusstein", ((TextView) taunusstein.findViewById(R.id.dialog_library_book_title)).getText());
        taunusstein.dismiss();
        Dialog mainz = tap(map, 8.2473f, 49.9929f);
        assertEquals("Telefonbuch Wiesbaden", ((TextView) mainz.findViewById(R.id.dialog_library_book_title)).getText());
        // Outside edit mode the dialog hides its delete icon; a click on the title's grandparent
        // then closes it and opens the book.
        assertEquals(View.GONE, mainz.findViewById(R.id.dialog_library_book_delete).getVisibility());
        ((View) mainz.findViewById(R.id.dialog_library_book_title).getParent().getParent()).performClick();
        assertFalse(mainz.isShowing());
        assertEquals("tb_wiesbaden_2026", shadowOf(activity).getNextStartedActivity().getStringExtra("book_id"));

        // In edit mode the book's dialog offers delete; after confirming, its POI is gone.
        activity.findViewById(R.id.act_bibliothek_edit_btn).performClick();
        // Edit mode set on the activity also reaches book dialogs opened from the map afterwards.
        Dialog edit = tap(map, 8.1527f, 50.1434f);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.dialog_library_book_delete).getVisibility());
        edit.findViewById(R.id.dialog_library_book_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the delete removes the database row.
        assertNull(db.getBookById("oe_fehlt"));
        // The same drag as before, repeated ahead of the tap on the old spot.
        drag((View) map, new float[] {20, 300}, new float[] {300, 100});
        Dialog after = tap(map, 8.1527f, 50.1434f);
        // The tap now reaches the nearest POI left, in Wiesbaden.
        assertEquals("Gelbe Seiten Wiesbaden", ((TextView) after.findViewById(R.id.dialog_library_book_title)).getText());
    }

    @Test
    public void mapComesBackAfterPauseAndEditTapOnBookDeletesNothing() throws Exception {
        MapServer.start();
        installLibrary();
        ActivityController<BookLibraryActivity> controller = start();
        BookLibraryActivity activity = controller.get();
        // The map is opened once, then replaced by the list, before the activity pauses.
        activity.findViewById(R.id.act_bibliothek_map_btn).performClick();
        activity.findViewById(R.id.act_bibliothek_list_btn).performClick();
        controller.pause();
        // The map's configuration request answers after the pause unloaded the map: tasks
        // started with AsyncTask.execute run one after another.
        CountDownLatch requested = new CountDownLatch(1);
        AsyncTask.execute(requested::countDown);
        // await gives up after 60 s, and a false return fails the assert instead of hanging the
        // case.
        assertTrue(requested.await(60, TimeUnit.SECONDS));
        // Runs, while the activity is still paused, whatever the finished background work posted
        // to the main looper.
        ShadowLooper.idleMainLooper();
        controller.resume();
        activity.findViewById(R.id.act_bibliothek_map_btn).performClick();
        ShadowLooper.idleMainLooper();
        MapView map = MapFactory.getInterface();
        // isShown holds only when the map view and all its ancestors are visible and attached, so
        // the map came back after resume.
        assertTrue(((View) map).isShown());
        drag((View) map, new float[] {20, 300}, new float[] {300, 100});
        // In edit mode a tap on the book's dialog, beside its delete icon, closes it and asks
        // nothing.
        activity.findViewById(R.id.act_bibliothek_edit_btn).performClick();
        Dialog edit = tap(map, 8.1527f, 50.1434f);
        assertEquals("Das Örtliche Taunusstein", ((TextView) edit.findViewById(R.id.dialog_library_book_title)).getText());
        ((View) edit.findViewById(R.id.dialog_library_book_title).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(edit.isShowing());
        // The closed dialog is still the latest one, so no confirmation dialog opened in its
        // place.
        assertEquals(edit, ShadowDialog.getLatestDialog());
        // The tap also opened no book.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
