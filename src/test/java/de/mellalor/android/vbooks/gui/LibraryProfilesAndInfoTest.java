/*
 * Drives BookLibraryActivity under Robolectric against the local kiosk server to check the kiosk
 * update badge, the additional-profile menu and the info dialog with login, imprint and license.
 * setUp gives each test a fresh temporary books folder. install adds a database row together with
 * a folder holding one file, so removal can be checked on disk. tearDown destroys the activity,
 * removes all books and undoes login and the additional profile, which outlive a single test.
 * start builds the activity without waiting, so tests poll with waitFor or sleepIdle for results
 * that arrive asynchronously.
 */
package de.mellalor.android.vbooks.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.mellalor.android.vbooks.TestSupport.deadServerUrl;
import static de.mellalor.android.vbooks.TestSupport.useKioskStandIn;
import static de.mellalor.android.vbooks.TestSupport.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.dialogs.EnterTextDialog;
import de.mellalor.android.vbooks.gui.dialogs.InfoDialog;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.kiosk.KioskServer;
import de.mellalor.android.vbooks.infrastructure.login.LoginAuthenticator;
import de.mellalor.android.vbooks.infrastructure.login.LoginPersistence;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.mellalor.android.vbooks.model.user.UserProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The library's update badge (J9), profile menu (J10) and info dialog (J11).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryProfilesAndInfoTest {

    private Context context;
    private String serverUrl;
    /**
     * The app's own database instance, shared with the activity under test.
     */
    private AppDatabase db;
    private ActivityController<BookLibraryActivity> controller;
    /**
     * Set by start; tests that don't call it must not use it.
     */
    private BookLibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        serverUrl = useKioskStandIn(context);
        AppSettings.setString(context, "books_save_path", Files.createTempDirectory("library").toString());
        new File(StorageUtils.getStorageBooksPath(context)).mkdirs();
        db = AppDatabase.getInstance(context);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (LibraryBook book : db.getBooks()) {
            db.removeBook(context, book.getId());
        }
        LoginAuthenticator.logout(context);
        LoginPersistence.setAdditionalProfile(context, null);
    }

    private void start() {
        controller = Robolectric.buildActivity(BookLibraryActivity.class).setup();
        activity = controller.get();
    }

    /** Installs a book row with a folder holding one file. */
    private void install(String id, int version, String profile) throws Exception {
        // Book type, year and validity are fixed; id, version and profile name vary, and the
        // version is compared with the kiosk's.
        db.addBook(new LibraryBook(id, "Titel " + id, "2025", "31.12.2026", BookType.GS, 1L, version,
                new ArrayList<BookLocation>(), profile, "DE"));
        File folder = new File(StorageUtils.getStorageBooksPath(context), id);
        folder.mkdirs();
        // One byte is enough to make the folder's later removal visible on disk.
        Files.write(new File(folder, id + ".db").toPath(), new byte[] {1});
    }

    @Test
    public void updateBadgeCountsInstalledBooksTheKioskHasNewer() throws Exception {
        install("gs_wiesbaden_2026", 1, "standard"); // kiosk has version 2
        install("tb_wiesbaden_2026", 3, "standard"); // same version
        install("pod_gs_schulz_biebrich", 0, "schulz"); // kiosk has version 1, in the POD profile
        LoginPersistence.setAdditionalProfile(context, new UserProfile("schulz", BookType.POD));
        start();
        Button badge = activity.findViewById(R.id.act_bibliothek_kiosk_update);
        // With the additional profile, two of the three books count: the book with the same
        // version as the kiosk doesn't.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        // Without the POD profile only the standard book counts.
        LoginPersistence.setAdditionalProfile(context, null);
        // Pause and resume recount; the badge is hidden right after resume until the new count
        // arrives.
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        // A kiosk that can't be reached shows no badge.
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, deadServerUrl());
        controller.pause().resume();
        // An unreachable kiosk never answers, so a fixed two-second idle replaces waitFor to show
        // the badge stays hidden.
        sleepIdle(2000);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void profileMenuAddsShowsAndRemovesTheAdditionalProfile() throws Exception {
        start();
        // The option button opens the menu, whose profile entry shows the panel; the add button
        // closes the panel and opens an EnterTextDialog.
        activity.findViewById(R.id.act_bibliothek_option_btn).performClick();
        activity.findViewById(R.id.act_bibliothek_profile).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_bibliothek_profile_panel).getVisibility());
        activity.findViewById(R.id.act_bibliothek_profile_add_btn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.act_bibliothek_profile_panel).getVisibility());
        Dialog enter = ShadowDialog.getLatestDialog();
        assertTrue(enter instanceof EnterTextDialog && enter.isShowing());
        assertEquals(context.getString(R.string.enter_profile_value), text(enter, R.id.dialog_enter_text_message));
        ((EditText) enter.findViewById(R.id.dialog_enter_text_value)).setText("schulz");
        enter.findViewById(R.id.dialog_enter_text_button).performClick();
        assertFalse(enter.isShowing());
        UserProfile profile = LoginPersistence.getAdditionalProfile(context);
        assertEquals("schulz", profile.name());
        // A profile added here gets BookType.POD.
        assertEquals(BookType.POD, profile.bookType());

        // Only one additional profile: the menu names the one there is.
        activity.findViewById(R.id.act_bibliothek_profile_add_btn).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.profile_already_added, "schulz"),
                text(shown, R.id.dialog_enter_text_message));
        // The second add reuses the dialog with its input hidden, and confirming leaves the
        // existing profile in place.
        assertEquals(View.GONE, shown.findViewById(R.id.dialog_enter_text_value).getVisibility());
        shown.findViewById(R.id.dialog_enter_text_button).performClick();
        assertEquals("schulz", LoginPersistence.getAdditionalProfile(context).name());

        // Removing it deletes the profile's books and their folders, and nothing else.
        install("pod_gs_schulz_biebrich", 1, "schulz");
        install("gs_wiesbaden_2026", 2, "standard");
        // Removal clears the profile and deletes its books, rows and folders, while books of other
        // profiles stay.
        activity.findViewById(R.id.act_bibliothek_profile_remove_btn).performClick();
        assertNull(LoginPersistence.getAdditionalProfile(context));
        assertNull(db.getBookById("pod_gs_schulz_biebrich"));
        assertFalse(new File(StorageUtils.getStorageBooksPath(context), "pod_gs_schulz_biebrich").exists());
        assertNotNull(db.getBookById("gs_wiesbaden_2026"));
        assertTrue(new File(StorageUtils.getStorageBooksPath(context), "gs_wiesbaden_2026").isDirectory());
    }

    @Test
    public void infoDialogLogsInAndOutAndShowsImprintAndLicense() throws Exception {
        start();
        activity.findViewById(R.id.act_bibliothek_info).performClick();
        InfoDialog info = (InfoDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.findViewById(R.id.view_info_login).performClick();
        Button login = info.findViewById(R.id.view_login_button);
        EditText user = info.findViewById(R.id.view_login_user);
        EditText password = info.findViewById(R.id.view_login_password);
        TextView status = info.findViewById(R.id.view_login_user_status);
        assertEquals(context.getString(R.string.login), login.getText().toString());

        // Checks run in order: empty user, blank password (spaces count as blank), wrong password,
        // unreachable server; each gives its own toast and none logs in.
        assertEquals(R.string.need_username, clickAndWaitForToast(login));
        user.setText("mueller");
        password.setText("  ");
        assertEquals(R.string.need_password, clickAndWaitForToast(login));
        password.setText("Winter2026");
        assertEquals(R.string.wrong_credential, clickAndWaitForToast(login));
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, deadServerUrl());
        password.setText("Sommer2026");
        assertEquals(R.string.server_connect_error, clickAndWaitForToast(login));
        assertNull(LoginAuthenticator.getLoggedInUser(context));

        // With the server restored the login succeeds; the status line appears and the button
        // turns into logout.
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, serverUrl);
        login.performClick();
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("Sie sind als mueller angemeldet.", status.getText().toString());
        assertEquals(context.getString(R.string.logout), login.getText().toString());
        assertEquals("mueller", LoginAuthenticator.getLoggedInUser(context).name());
        // Logging out updates the views at once, so no wait is needed here.
        login.performClick();
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(context.getString(R.string.login), login.getText().toString());
        assertNull(LoginAuthenticator.getLoggedInUser(context));

        // Back leads to the start page, where the imprint and the license are.
        info.onBackPressed();
        // The first back returns from the login page to the start page and leaves the dialog open.
        assertTrue(info.isShowing());
        info.findViewById(R.id.view_info_imprint).performClick();
        ViewGroup root = info.findViewById(R.id.dialog_info_root_layout);
        // The page's content is a TextView inside a ScrollView, the root layout's first child.
        TextView imprint = (TextView) ((ScrollView) root.getChildAt(0)).getChildAt(0);
        // Compared with the HTML-rendered imprint string, so the dialog shows rendered text.
        assertEquals(Html.fromHtml(context.getString(R.string.imprint_text)).toString(), imprint.getText().toString());
        info.onBackPressed();
        info.findViewById(R.id.view_info_license).performClick();
        TextView license = (TextView) ((ScrollView) root.getChildAt(0)).getChildAt(0);
        // The path is relative to the working directory, so the test must run from the module
        // root.
        assertEquals(new String(Files.readAllBytes(new File("src/main/res/raw/license").toPath()), StandardCharsets.UTF_8),
                license.getText().toString());
        info.onBackPressed();
        // One back returns to the start page, the next closes the dialog.
        info.onBackPressed();
        assertFalse(info.isShowing());
    }

    /** Clicks and returns the string id whose text the next toast shows. */
    private int clickAndWaitForToast(View button) {
        // Resetting first stops a toast from an earlier click from being read as this one's.
        ShadowToast.reset();
        button.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        // Maps the toast text back to one of four login messages; any other text fails the test.
        for (int id : new int[] {R.string.need_username, R.string.need_password, R.string.wrong_credential,
                R.string.server_connect_error}) {
            if (context.getString(id).equals(toast)) {
                return id;
            }
        }
        throw new AssertionError("toast " + toast);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper every 20 ms until the wall-clock time has passed; an interrupt
     * restores the flag but doesn't end the wait early.
     */
    private static void sleepIdle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
