/*
 * Asks Kiosk.getBooksForUserProfiles for book lists and checks the parsed KioskBooks for the
 * default user, for a logged-in user with an additional POD profile expanded once per POD type,
 * and with a dead server URL. The last test checks the request URL without a profile and a plain
 * error text as a result. request wraps one call in Answers and waits until there is one callback
 * per profile. byId merges all lists by id, so a book listed for several profiles is counted once.
 */
package de.mellalor.android.vbooks.infrastructure.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.mellalor.android.vbooks.TestSupport.deadServerUrl;
import static de.mellalor.android.vbooks.TestSupport.useKioskStandIn;
import static de.mellalor.android.vbooks.TestSupport.waitFor;

import android.content.Context;

import de.mellalor.android.vbooks.infrastructure.login.LoginAuthenticator;
import de.mellalor.android.vbooks.infrastructure.login.LoginPersistence;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.android.vbooks.model.user.User;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.search_service.Credentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J6 data part: the kiosk's book lists per profile, as KioskActivity asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    private Context context;
    private String serverUrl;

    /** Collects the callbacks of one getBooksForUserProfiles call. */
    private static final class Answers implements Kiosk.BookRequestResultListener {
        /**
         * One entry per successful profile and one per failed one, in order of arrival.
         */
        final List<List<KioskBook>> lists = new ArrayList<List<KioskBook>>();
        final List<KioskServer.RequestResult> errors = new ArrayList<KioskServer.RequestResult>();

        @Override
        public void onBookRequestResult(List<KioskBook> booklist) {
            lists.add(booklist);
        }

        @Override
        public void onBookRequestError(KioskServer.RequestResult errorType) {
            errors.add(errorType);
        }

        /**
         * Total callbacks so far, compared with the number of profiles asked for.
         */
        int count() {
            return lists.size() + errors.size();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Base URL returned by useKioskStandIn, used to check book and request URLs.
        serverUrl = useKioskStandIn(context);
    }

    @Test
    public void defaultUserGetsOneListPerProfile() {
        // As KioskActivity.initUser: nobody logged in, so the default user's profiles are asked.
        assertNull(LoginAuthenticator.getLoggedInUser(context));
        List<UserProfile> profiles = LoginAuthenticator.getDefaultUser().profiles();

        Answers answers = request(profiles);

        assertEquals(0, answers.errors.size());
        assertEquals(profiles.size(), answers.lists.size());
        Map<String, KioskBook> books = byId(answers);
        // Five distinct books across all profile lists after merging by id.
        assertEquals(5, books.size());

        KioskBook gs = books.get("gs_wiesbaden_2026");
        assertEquals(BookType.GS, gs.getType());
        assertEquals("Gelbe Seiten Wiesbaden 2026", gs.getTitle());
        assertEquals("2026", gs.getYear());
        assertEquals("31.12.2027", gs.getExpirationDate());
        assertEquals(2, gs.getVersion());
        assertEquals("DE", gs.getCountry());
        assertEquals("standard", gs.getProfileName());
        assertEquals(serverUrl + "download/gs_wiesbaden_2026.zip", gs.getUrl().toString());
        assertTrue(gs.getZipFileSize() > 0);
        BookLocation wiesbaden = gs.getLocations().get(0);
        assertEquals("Wiesbaden", wiesbaden.city());
        // Coordinates are kept as strings exactly as listed.
        assertEquals("50.078218", wiesbaden.geoLocation().getLatitude());
        assertEquals("8.239761", wiesbaden.geoLocation().getLongitude());

        assertEquals(BookType.OE, books.get("oe_taunusstein_2026").getType());
        assertEquals(BookType.GSR, books.get("gsr_rheingau_2026").getType());
        // A place without coordinates is left out; an empty year stays empty.
        KioskBook hochheim = books.get("tb_hochheim");
        assertEquals(BookType.TB, hochheim.getType());
        assertEquals(1, hochheim.getLocations().size());
        assertEquals("", hochheim.getYear());
    }

    @Test
    public void loggedInUserGetsHisProfilesAndTheAdditionalPodProfile() throws Exception {
        assertNotNull(LoginAuthenticator.login(context, new Credentials("mueller", "Sommer2026")));
        // An additional profile named schulz with type POD, expanded further below.
        LoginPersistence.setAdditionalProfile(context, new UserProfile("schulz", BookType.POD));

        // As KioskActivity.retrieveKioskBooks: the POD profile stands for every POD type.
        User user = LoginAuthenticator.getLoggedInUser(context);
        List<UserProfile> profiles = user.profiles();
        UserProfile additional = LoginPersistence.getAdditionalProfile(context);
        // One profile per POD type, all under the additional profile's name, is added to the
        // user's own profiles.
        for (BookType bt : BookType.getPODTypes()) {
            profiles.add(new UserProfile(additional.name(), bt));
        }

        Answers answers = request(profiles);

        assertEquals(0, answers.errors.size());
        // One list per profile: two of the user's own plus five POD-type profiles.
        assertEquals(2 + 5, answers.lists.size());
        Map<String, KioskBook> books = byId(answers);
        assertEquals(5, books.size());
        // The user's own list needs his credentials.
        assertEquals("mueller", books.get("gs_mueller_wiesbaden").getProfileName());
        assertEquals(BookType.TB, books.get("tb_mueller_mainz").getType());
        assertEquals("standard", books.get("gs_wiesbaden_2026").getProfileName());
        assertEquals(BookType.POD_GS, books.get("pod_gs_schulz_biebrich").getType());
        assertEquals("schulz", books.get("pod_oe_schulz_idstein").getProfileName());

        // Logging out and clearing the additional profile restores the state the other tests
        // assert, with no logged-in user.
        LoginAuthenticator.logout(context);
        LoginPersistence.setAdditionalProfile(context, null);
    }

    @Test
    public void serverDownGivesNoNetworkForEveryProfile() throws Exception {
        // With the server unreachable, every profile's request must end in NO_NETWORK and none
        // yields a list.
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, deadServerUrl());
        assertNull(LoginAuthenticator.getLoggedInUser(context));
        List<UserProfile> profiles = LoginAuthenticator.getDefaultUser().profiles();

        Answers answers = request(profiles);

        assertEquals(0, answers.lists.size());
        assertEquals(profiles.size(), answers.errors.size());
        for (KioskServer.RequestResult error : answers.errors) {
            assertEquals(KioskServer.RequestResult.NO_NETWORK, error);
        }
    }

    private static Answers request(List<UserProfile> profiles) {
        Answers answers = new Answers();
        Kiosk.getInstance().getBooksForUserProfiles(profiles, answers);
        // Waits on the callback count, so a test fails at the wait if a profile never answers.
        waitFor(() -> answers.count() >= profiles.size());
        return answers;
    }

    private static Map<String, KioskBook> byId(Answers answers) {
        Map<String, KioskBook> books = new HashMap<String, KioskBook>();
        for (List<KioskBook> list : answers.lists) {
            assertNotNull(list);
            for (KioskBook book : list) {
                // A book listed for several profiles is kept once, from the last list holding it.
                books.put(book.getId(), book);
            }
        }
        return books;
    }

    @Test
    public void requestWithoutProfileAndPlainErrorText() {
        // Without a profile the plain book list is asked for, with no parameters.
        assertEquals(serverUrl + "profile/buchliste.xml",
                new KioskServer(context, null).get_url_for_request(new BookListRequest()));
        // A plain error text of the server is no book list.
        BookListResult result = new BookListResult("Nicht gefunden");
        assertTrue(result.get_error());
        assertTrue(result.get_books().isEmpty());
    }
}
