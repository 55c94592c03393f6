/*
 * Drives KioskActivity under Robolectric against the local kiosk server to check the book list,
 * the filter tabs and search, the map view and the download-and-install queue. Each test builds
 * the activity through start(), which waits until the list adapter is set because the book list
 * arrives asynchronously. tearDown shuts that activity down, removes every book the test put into
 * the shared AppDatabase and resets Map, so installs and updates don't carry over into the next
 * test. row and titles read rows by asking the adapter for a fresh view at each position. tapMapAt
 * turns a tap at a coordinate into the dialog it opened by comparing the latest dialog before and
 * after.
 */
package de.mellalor.android.vbooks.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.mellalor.android.vbooks.TestSupport.deadServerUrl;
import static de.mellalor.android.vbooks.TestSupport.setWifi;
import static de.mellalor.android.vbooks.TestSupport.typeSearch;
import static de.mellalor.android.vbooks.TestSupport.useKioskStandIn;
import static de.mellalor.android.vbooks.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.dialogs.KioskBookDialog;
import de.mellalor.android.vbooks.gui.views.Map;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.kiosk.DownloadInstallBook;
import de.mellalor.android.vbooks.infrastructure.kiosk.KioskServer;
import de.mellalor.android.vbooks.infrastructure.login.LoginAuthenticator;
import de.mellalor.android.vbooks.infrastructure.login.LoginPersistence;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.search_service.Credentials;
import de.velravik.android.maps.MapFactory;
import de.velravik.android.maps.MapView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.kiosk.KioskServerStandIn;
import standin.map.MapServer;

/**
 * The kiosk screen (J6 list, J7 filters/search/map, J8 download and install).
 */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    /**
     * Application context used for settings, the database and storage paths.
     */
    private Context context;
    /**
     * Base URL of the kiosk server from useKioskStandIn; tests append paths to it to reach a
     * location that has no book list.
     */
    private String serverUrl;
    /**
     * Holds the activity built last, so tearDown can shut it down; a test that builds two must
     * destroy the first itself.
     */
    private ActivityController<KioskActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Tests that need another server overwrite KioskServer.SETTING_SERVER_URL after this.
        serverUrl = useKioskStandIn(context);
        // A fresh temporary books folder per test keeps files installed by one test from
        // satisfying another test's file checks.
        AppSettings.setString(context, "books_save_path", Files.createTempDirectory("kiosk").toString());
        // Creates the books directory that StorageUtils derives from that setting, since downloads
        // write their folders into it.
        new File(StorageUtils.getStorageBooksPath(context)).mkdirs();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // AppDatabase is a process-wide instance, so books installed or added by a test would
        // otherwise still be there in the next one.
        AppDatabase db = AppDatabase.getInstance(context);
        for (LibraryBook book : db.getBooks()) {
            db.removeBook(context, book.getId());
        }
        Map.unInit();
    }

    private KioskActivity start() {
        // setup() runs the activity through create, start and resume before the list has loaded.
        controller = Robolectric.buildActivity(KioskActivity.class).setup();
        KioskActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.act_kiosk_listview);
        // Polls until the adapter is attached; row and titles would otherwise fail on a null
        // adapter.
        waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    @Test
    public void kioskListsEveryProfileWithLoginStatusAndFreeStorage() throws Exception {
        // With a login and an additional profile the list has five rows, two of which belong to
        // the logged-in account and the additional profile.
        LoginAuthenticator.login(context, new Credentials("mueller", "Sommer2026"));
        LoginPersistence.setAdditionalProfile(context, new UserProfile("schulz", BookType.POD));
        // Login and additional profile are persisted, so finally undoes them even when an
        // assertion fails.
        try {
            KioskActivity activity = start();

            List<String> titles = titles(activity);
            assertEquals(titles.toString(), 5, titles.size());
            assertTrue(titles.contains("Gelbe Seiten Wiesbaden Firmenausgabe Müller"));
            assertTrue(titles.contains("Das Örtliche Idstein - Print On Demand Schulz"));
            View gs = row(activity, "Gelbe Seiten Wiesbaden 2026");
            // The meta line is built as year, then size, then the validity date.
            assertTrue(text(gs, R.id.listitem_kiosk_list_meta).startsWith("Jahrgang 2026, Größe "));
            assertTrue(text(gs, R.id.listitem_kiosk_list_meta).endsWith("gültig bis 31.12.2027"));
            assertNotNull(((ImageView) gs.findViewById(R.id.listitem_kiosk_list_logo)).getDrawable());
            TextView status = activity.findViewById(R.id.act_kiosk_login_status);
            assertEquals(View.VISIBLE, status.getVisibility());
            assertEquals("Sie sind als mueller angemeldet.", status.getText().toString());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            TextView storage = activity.findViewById(R.id.act_kiosk_storage_info);
            assertTrue(storage.getText().toString().startsWith("Freier Speicher: "));
            // Blanking the text and idling the main looper for five seconds shows that the
            // free-storage line is written again later, not only once at start.
            storage.setText("");
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertTrue(storage.getText().toString().startsWith("Freier Speicher: "));
        } finally {
            LoginAuthenticator.logout(context);
            LoginPersistence.setAdditionalProfile(context, null);
        }
    }

    @Test
    public void kioskLeavesWhenTheServerFails() throws Exception {
        // deadServerUrl gives an address where the connection fails, so loading the list ends in
        // the connect-error alert.
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, deadServerUrl());
        controller = Robolectric.buildActivity(KioskActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.server_connect_error), shadowOf(alert).getMessage().toString());
        // The activity stays open while the alert is up and only finishes once it is dismissed and
        // the looper has run the dismiss handling.
        assertFalse(controller.get().isFinishing());
        alert.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // Destroyed here because controller is reassigned next and tearDown only handles the last
        // one.
        controller.pause().stop().destroy();

        // A server that answers, but not with a book list.
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, serverUrl + "fehlt/");
        // This path answers without a book list, which ends in a toast and finishing, with no
        // alert to dismiss.
        controller = Robolectric.buildActivity(KioskActivity.class).setup();
        KioskActivity activity = controller.get();
        waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.kiosk_server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterTabsAndSearchNarrowTheList() {
        KioskActivity activity = start();
        // Tab and search combine: the TB tab leaves two titles, and the upper-case query still
        // matches, so search ignores case.
        activity.findViewById(R.id.kiosk_filter_tb).performClick();
        assertEquals(Arrays.asList("Das Telefonbuch Wiesbaden/Mainz 2026", "Das Telefonbuch Hochheim am Main"),
                titles(activity));

        typeSearch(activity, "WIESBADEN");
        assertEquals(Arrays.asList("Das Telefonbuch Wiesbaden/Mainz 2026"), titles(activity));
        // Switching tabs keeps the query, so the all tab shows the two Wiesbaden books of
        // different types.
        activity.findViewById(R.id.kiosk_filter_all).performClick();
        assertEquals(Arrays.asList("Gelbe Seiten Wiesbaden 2026", "Das Telefonbuch Wiesbaden/Mainz 2026"),
                titles(activity));
        activity.findViewById(R.id.kiosk_filter_oetb).performClick();
        // The OETB tab's only book doesn't match the query, so nothing is left until the query is
        // cleared.
        assertEquals(0, titles(activity).size());

        typeSearch(activity, "");
        assertEquals(Arrays.asList("Das Örtliche Taunusstein/Idstein 2026"), titles(activity));
        activity.findViewById(R.id.kiosk_filter_pod).performClick();
        assertEquals(0, titles(activity).size());
        activity.findViewById(R.id.kiosk_filter_gsr).performClick();
        assertEquals(1, titles(activity).size());
        activity.findViewById(R.id.kiosk_filter_all).performClick();
        assertEquals(5, titles(activity).size());
    }

    @Test
    public void mapShowsTheBooksAndATappedOneIsDownloaded() throws Exception {
        MapServer.start();
        // Wi-Fi is switched on because a download without it only shows the no-Wi-Fi alert, as the
        // queue test shows.
        setWifi(true);
        KioskActivity activity = start();
        activity.findViewById(R.id.act_kiosk_map_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The map button swaps the list layout for the map layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_kiosk_map_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.act_kiosk_list_layout).getVisibility());

        // A book with two places has a POI at each.
        for (float[] place : new float[][] {{7.923490f, 49.979262f}, {8.118048f, 50.028433f}}) {
            // Each of the book's two places must open the same book's dialog.
            KioskBookDialog regional = tapMapAt(place[0], place[1]);
            assertEquals("Gelbe Seiten Regional Rheingau-Taunus 2026",
                    text(regional.findViewById(R.id.dialog_kiosk_book_title).getRootView(), R.id.dialog_kiosk_book_title));
            regional.dismiss();
        }
        // Only the Örtliche lies in Taunusstein; while the TB tab is chosen the map has no POI there.
        activity.findViewById(R.id.kiosk_filter_tb).performClick();
        // The map's POIs follow the filter tab: under TB the tap opens no dialog, so tapMapAt
        // returns null.
        assertNull(tapMapAt(8.1528f, 50.1435f));
        activity.findViewById(R.id.kiosk_filter_all).performClick();
        KioskBookDialog dialog = tapMapAt(8.1528f, 50.1435f);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.dialog_kiosk_book_title);
        assertEquals("Das Örtliche Taunusstein/Idstein 2026", title.getText().toString());
        assertTrue(text((View) title.getParent(), R.id.dialog_kiosk_book_status).startsWith("Größe "));
        ((View) title.getParent().getParent()).performClick();
        // Clicking the view two levels above the title closes the dialog and starts the download;
        // the next wait polls the database until the book's row appears.
        assertFalse(dialog.isShowing());
        waitFor(() -> AppDatabase.getInstance(context).getBookById("oe_taunusstein_2026") != null);
        // An installed book lives at books path, then its id as folder, then id plus .db.
        assertTrue(new File(StorageUtils.getStorageBooksPath(context), "oe_taunusstein_2026/oe_taunusstein_2026.db")
                .isFile());

        // Back on the map, the installed book offers no download any more.
        KioskBookDialog again = tapMapAt(8.1528f, 50.1435f);
        assertEquals(context.getString(R.string.already_installed),
                text(again.findViewById(R.id.dialog_kiosk_book_title).getRootView(), R.id.dialog_kiosk_book_status));
    }

    @Test
    public void loadQueuesDownloadsAndInstallsTheBookIntoTheLibrary() {
        KioskActivity activity = start();
        View hochheim = row(activity, "Das Telefonbuch Hochheim am Main");
        View taunusstein = row(activity, "Das Örtliche Taunusstein/Idstein 2026");

        // Without Wi-Fi the download button shows an alert and queues nothing.
        setWifi(false);
        hochheim.findViewById(R.id.kiosk_download_button).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.no_wifi), shadowOf(alert).getTitle().toString());
        assertEquals(context.getString(R.string.need_wifi), shadowOf(alert).getMessage().toString());
        assertFalse(DownloadInstallBook.getInstance(context).hasDownloadTask());

        setWifi(true);
        hochheim.findViewById(R.id.kiosk_download_button).performClick();
        // Two clicks queue two books; the button label counts the queue, and the second book
        // waits, showing the waiting text in place of its download button.
        taunusstein.findViewById(R.id.kiosk_download_button).performClick();
        Button downloads = activity.findViewById(R.id.act_kiosk_download_button);
        assertEquals("Downloads (2)", downloads.getText().toString());
        assertEquals(context.getString(R.string.in_waiting_list), text(taunusstein, R.id.kiosk_download_status_text));
        assertEquals(View.GONE, taunusstein.findViewById(R.id.kiosk_download_button).getVisibility());

        downloads.performClick();
        View overlay = activity.findViewById(R.id.act_kiosk_download_list);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ViewGroup queue = overlay.findViewById(R.id.download_book_list);
        // The overlay lists one child per queued book in click order, so index 1 is the second
        // book clicked.
        assertEquals(2, queue.getChildCount());
        assertEquals("Das Örtliche Taunusstein/Idstein 2026", text(queue.getChildAt(1), R.id.listitem_download_book_list_txt));
        // Cancelling the waiting book removes its entry, lowers the count to 1 and shows its
        // download button again.
        queue.getChildAt(1).findViewById(R.id.listitem_download_book_cancel).performClick();
        assertEquals(1, queue.getChildCount());
        assertEquals("Downloads (1)", downloads.getText().toString());
        assertEquals(View.VISIBLE, taunusstein.findViewById(R.id.kiosk_download_button).getVisibility());

        // Once the queue is empty the overlay hides, the downloads button is disabled and the
        // finished row shows its installed button.
        waitFor(() -> !DownloadInstallBook.getInstance(context).hasDownloadTask());
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(downloads.isEnabled());
        assertEquals(View.VISIBLE, hochheim.findViewById(R.id.kiosk_download_installed_button).getVisibility());
        File folder = new File(StorageUtils.getStorageBooksPath(context), "tb_hochheim");
        assertTrue(new File(folder, "tb_hochheim.db").isFile());
        // Besides the database the book folder holds its pages as numbered PDF files under pdf.
        assertTrue(new File(folder, "pdf/0000001.pdf").isFile());
        // The kiosk gives no year, so the library takes the installed book's.
        LibraryBook installed = AppDatabase.getInstance(context).getBookById("tb_hochheim");
        assertEquals("2026", installed.getYear());
        // The installed book is filed under the standard profile.
        assertEquals("standard", installed.getProfileName());
        // The cancelled book was never installed.
        assertNull(AppDatabase.getInstance(context).getBookById("oe_taunusstein_2026"));
    }

    @Test
    public void updateReplacesAnOutOfDateBookAndBackAsksBeforeLeaving() {
        AppDatabase db = AppDatabase.getInstance(context);
        // A version-1 row under the same id as the kiosk's book, with an older title, makes the
        // kiosk offer an update for it.
        db.addBook(new LibraryBook("gs_wiesbaden_2026", "Gelbe Seiten Wiesbaden 2025", "2025", "31.12.2026",
                BookType.GS, 1L, 1, new ArrayList<BookLocation>(), "standard", "DE"));
        setWifi(true);
        KioskActivity activity = start();
        View gs = row(activity, "Gelbe Seiten Wiesbaden 2026");
        assertEquals(View.VISIBLE, gs.findViewById(R.id.kiosk_download_update_button).getVisibility());

        gs.findViewById(R.id.kiosk_download_update_button).performClick();
        assertEquals(View.GONE, gs.findViewById(R.id.kiosk_download_update_button).getVisibility());
        // Back while a download runs asks first; the positive button keeps the activity and the
        // download going.
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.downloading_books), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());

        // The update raises the stored version to 2 and takes the kiosk's title.
        waitFor(() -> db.getBookById("gs_wiesbaden_2026").getVersion() == 2);
        assertEquals("Gelbe Seiten Wiesbaden 2026", db.getBookById("gs_wiesbaden_2026").getTitle());
        assertEquals(View.VISIBLE, gs.findViewById(R.id.kiosk_download_installed_button).getVisibility());

        // Leaving in the middle of a download drops the queue.
        row(activity, "Das Telefonbuch Hochheim am Main").findViewById(R.id.kiosk_download_button).performClick();
        activity.onBackPressed();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        // Back shows a new dialog; its negative button empties the queue and leaves the activity.
        assertTrue(leave != ask && leave.isShowing());
        leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DownloadInstallBook.getInstance(context).hasDownloadTask());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void brokenDownloadIsReportedAndCanBeStartedAgain() throws Exception {
        // A second kiosk server is started and stopped once the list has loaded, so the list is
        // shown but the download then fails.
        String gone = KioskServerStandIn.start();
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, gone);
        setWifi(true);
        KioskActivity activity = start();
        KioskServerStandIn.stop(gone);
        View gs = row(activity, "Gelbe Seiten Wiesbaden 2026");
        gs.findViewById(R.id.kiosk_download_button).performClick();

        // The failed task ends the queue with a download-error alert, gives the row its download
        // button back and adds no database row.
        waitFor(() -> !DownloadInstallBook.getInstance(context).hasDownloadTask());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(context.getString(R.string.download_error), shadowOf(alert).getMessage().toString());
        assertEquals(View.VISIBLE, gs.findViewById(R.id.kiosk_download_button).getVisibility());
        assertNull(AppDatabase.getInstance(context).getBookById("gs_wiesbaden_2026"));
    }

    /** Centres the map on the place and taps the middle of the map; returns the dialog it opened, or null. */
    private static KioskBookDialog tapMapAt(float lon, float lat) {
        // Takes the map view the activity shows and centres it on the given longitude and latitude
        // at a fixed zoom.
        MapView map = MapFactory.getInterface();
        map.setCenterWGS84(lon, lat);
        map.setZoom(13);
        View view = (View) map;
        // A map that isn't laid out has no centre to tap.
        assertTrue(view.getWidth() > 0);
        // A dialog instance different from this one afterwards means the tap opened a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // A down and an up at the same point 50 ms apart form a tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the tap handling run and the dialog be created on the main looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog after = ShadowDialog.getLatestDialog();
        // Any new dialog is cast to KioskBookDialog, so another dialog type would throw
        // ClassCastException.
        return after != before ? (KioskBookDialog) after : null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns a newly built view for the first row whose title equals the given one, or throws
     * AssertionError when none does.
     */
    private static View row(KioskActivity activity, String title) {
        ListView list = activity.findViewById(R.id.act_kiosk_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(text(row, R.id.listitem_kiosk_list_txt))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Titles in adapter order, so they reflect the current tab and search.
     */
    private static List<String> titles(KioskActivity activity) {
        ListView list = activity.findViewById(R.id.act_kiosk_listview);
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ret.add(text(list.getAdapter().getView(i, null, list), R.id.listitem_kiosk_list_txt));
        }
        return ret;
    }
}
