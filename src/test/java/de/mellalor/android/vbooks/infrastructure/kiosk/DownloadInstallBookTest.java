/*
 * Drives DownloadInstallBook, the singleton for the context, with books taken from the kiosk's
 * list for the default user. One test queues two downloads, cancels the waiting one and waits for
 * the first to install, then checks callbacks, task counts, the installed folder and opening it as
 * a Book. The other checks the errors for missing Wi-Fi and an unreachable server. Status records
 * the callbacks and sets done on any final one, which waitUntilDone polls. tearDown calls uninit
 * so that no state of the singleton reaches the next test.
 */
package de.mellalor.android.vbooks.infrastructure.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.mellalor.android.vbooks.TestSupport.deadServerUrl;
import static de.mellalor.android.vbooks.TestSupport.setWifi;
import static de.mellalor.android.vbooks.TestSupport.useKioskStandIn;
import static de.mellalor.android.vbooks.TestSupport.waitFor;

import android.content.Context;

import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.login.LoginAuthenticator;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.model.book.Book;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.xml_accessor.XmlNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J8 data part: a kiosk book downloaded and installed as KioskDownloadStatusView asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadInstallBookTest {

    /**
     * Used as books_save_path, so installed books land in a directory that is deleted after each
     * test.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Context context;

    /** Records the status callbacks of one book. */
    private static final class Status implements DownloadInstallBook.StatusListener {
        final List<String> events = new ArrayList<String>();
        /**
         * -1 means no progress was reported yet; a finished install must leave both values at 100.
         */
        int downloadProgress = -1;
        int installProgress = -1;
        DownloadInstallResultType error = null;
        /**
         * Set by cancel, error or success, the three ways a download can end for waitUntilDone.
         */
        boolean done = false;

        @Override
        public void onDownloadWait() {
            events.add("wait");
        }

        @Override
        public void onDownloadProgress(int progress) {
            downloadProgress = progress;
        }

        @Override
        public void onInstallProgress(int progress) {
            installProgress = progress;
        }

        @Override
        public void onProgressCanceled() {
            events.add("cancelled");
            done = true;
        }

        @Override
        public void onError(DownloadInstallResultType result) {
            error = result;
            done = true;
        }

        @Override
        public void onInstallSuccess() {
            events.add("installed");
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        useKioskStandIn(context);
        AppSettings.setString(context, "books_save_path", storage.getRoot().getPath());
        // Downloads start with Wi-Fi on; the error test switches it off explicitly.
        setWifi(true);
    }

    @After
    public void tearDown() {
        // Without uninit the singleton would keep this test's tasks and listeners.
        DownloadInstallBook.getInstance(context).uninit();
    }

    @Test
    public void bookDownloadsAndInstallsUnderItsIdWhileTheNextWaits() throws Exception {
        KioskBook hochheim = kioskBook("tb_hochheim");
        KioskBook taunusstein = kioskBook("oe_taunusstein_2026");
        DownloadInstallBook downloads = DownloadInstallBook.getInstance(context);
        final List<Integer> counts = new ArrayList<Integer>();
        // The expected sequence [1, 2, 1, 0] is first add, second add, cancel of the waiting book,
        // then the install finishing.
        downloads.setTaskCountListener(new DownloadInstallBook.TaskCountListener() {
            @Override
            public void onTaskCountChanged(int count) {
                counts.add(count);
            }
        });

        Status first = new Status();
        Status second = new Status();
        downloads.addDownload(hochheim, first, folderFor(hochheim), AppDatabase.InstallStatus.NOT_INSTALLED);
        downloads.addDownload(taunusstein, second, folderFor(taunusstein), AppDatabase.InstallStatus.NOT_INSTALLED);
        // Only one download runs at a time, so the second book only gets onDownloadWait.
        assertEquals("[wait]", second.events.toString());
        assertTrue(downloads.isDownloading(taunusstein));
        // The book list counts the waiting download as well as the running one.
        assertEquals(2, downloads.getCurrentBookList().size());
        // Cancelling a waiting download reports onProgressCanceled at once, before the first one
        // finishes.
        downloads.cancelDownload(taunusstein);
        assertEquals("[wait, cancelled]", second.events.toString());

        waitUntilDone(first);

        assertEquals("[installed]", first.events.toString());
        assertEquals(100, first.downloadProgress);
        assertEquals(100, first.installProgress);
        assertEquals("[1, 2, 1, 0]", counts.toString());
        assertFalse(downloads.hasDownloadTask());
        File folder = new File(StorageUtils.getStorageBooksPath(context), "tb_hochheim");
        assertTrue(new File(folder, "tb_hochheim.db").isFile());
        assertTrue(new File(folder, "pdf/0000001.pdf").isFile());
        // After installing, the folder holds the database and PDF pages but not the downloaded
        // zip.
        assertFalse(new File(folder, "tb_hochheim.zip").exists());
        // The reader finds the installed book by its id; its year comes from the book itself.
        Book book = new Book("tb_hochheim");
        // The book must be opened before its year or page count is read and closed afterwards.
        book.open(context);
        assertEquals(2026, book.getYearNumber());
        assertTrue(book.getPageCount(context) > 1);
        book.close();
    }

    @Test
    public void noWifiAndBrokenConnectionAreErrors() throws Exception {
        KioskBook book = kioskBook("gs_wiesbaden_2026");
        DownloadInstallBook downloads = DownloadInstallBook.getInstance(context);
        final List<String> broke = new ArrayList<String>();
        downloads.setOnDownloadBrokeListener(new DownloadInstallBook.DownloadBrokeListener() {
            @Override
            public void onDownloadBroke() {
                broke.add("broke");
            }
        });

        setWifi(false);
        Status noWifi = new Status();
        downloads.addDownload(book, noWifi, folderFor(book), AppDatabase.InstallStatus.NOT_INSTALLED);
        waitUntilDone(noWifi);
        // Without Wi-Fi the download ends with WIFI_NA, and the broke listener is not called.
        assertEquals(DownloadInstallResultType.WIFI_NA, noWifi.error);
        assertEquals(0, broke.size());

        setWifi(true);
        // A book built straight from XML whose URL points at the dead server, so the download
        // cannot connect.
        KioskBookFromXml gone = new KioskBookFromXml();
        gone.init_from_xml(new XmlNode("<buch><id>weg</id><groesse>10</groesse><version>1</version><url>"
                + deadServerUrl() + "download/weg.zip</url></buch>"));
        Status broken = new Status();
        downloads.addDownload(gone, broken, folderFor(gone), AppDatabase.InstallStatus.NOT_INSTALLED);
        waitUntilDone(broken);
        assertEquals(DownloadInstallResultType.CONNECTION_ERROR, broken.error);
        // A connection error both reports CONNECTION_ERROR and fires the broke listener once.
        assertEquals(1, broke.size());
        assertFalse(downloads.hasDownloadTask());
    }

    private String folderFor(KioskBook book) {
        // The install folder is the books path plus the URL's file name without extension, ending
        // in a slash.
        return StorageUtils.getStorageBooksPath(context) + StorageUtils.getFileNameFromUrlWithoutExtn(book.getUrl()) + "/";
    }

    /** The book as the kiosk lists it for the default user. */
    private KioskBook kioskBook(String id) {
        LoginAuthenticator.getLoggedInUser(context);
        final List<KioskBook> books = new ArrayList<KioskBook>();
        // A one-element array serves as a counter that the anonymous listener can change.
        final int[] answers = {0};
        List<de.mellalor.android.vbooks.model.user.UserProfile> profiles = LoginAuthenticator.getDefaultUser().profiles();
        Kiosk.getInstance().getBooksForUserProfiles(profiles, new Kiosk.BookRequestResultListener() {
            @Override
            public void onBookRequestResult(List<KioskBook> booklist) {
                books.addAll(booklist);
                answers[0]++;
            }

            @Override
            public void onBookRequestError(KioskServer.RequestResult errorType) {
                answers[0]++;
            }
        });
        // Waits until every profile has answered, whether with a list or an error.
        waitFor(() -> answers[0] == profiles.size());
        for (KioskBook book : books) {
            if (book.getId().equals(id)) {
                return book;
            }
        }
        // Fails the test if no profile's list contains the id.
        throw new AssertionError("kiosk has no " + id);
    }

    private static void waitUntilDone(Status status) {
        waitFor(() -> status.done);
    }
}
