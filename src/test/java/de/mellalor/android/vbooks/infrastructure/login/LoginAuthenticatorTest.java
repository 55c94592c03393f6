/*
 * Checks login against the kiosk server that setUp selects. A good login returns the user and also
 * stores the user and the credentials, and logout clears both. A wrong password or an unknown name
 * returns null and stores nothing. An unreachable server throws ConnectionFailedException instead
 * of returning null.
 */
package de.mellalor.android.vbooks.infrastructure.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static de.mellalor.android.vbooks.TestSupport.deadServerUrl;
import static de.mellalor.android.vbooks.TestSupport.useKioskStandIn;

import android.content.Context;

import de.mellalor.android.vbooks.infrastructure.kiosk.KioskServer;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.user.User;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.search_service.Credentials;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J11 login part: the credentials LoginView sends, checked by the kiosk server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAuthenticatorTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so each login goes to the kiosk server; the no-server test then
        // overwrites the server URL setting itself.
        useKioskStandIn(context);
    }

    @Test
    public void loginKeepsTheUserWithHisProfilesUntilLogout() throws Exception {
        User user = LoginAuthenticator.login(context, new Credentials("mueller", "Sommer2026"));

        assertEquals("mueller", user.name());
        User stored = LoginAuthenticator.getLoggedInUser(context);
        assertEquals("mueller", stored.name());
        List<UserProfile> profiles = stored.profiles();
        // The profile order is part of the check: the user's own profile, with no book type, comes
        // first, followed by the standard profile bound to GS books.
        assertEquals(2, profiles.size());
        assertEquals("mueller", profiles.get(0).name());
        assertNull(profiles.get(0).bookType());
        assertEquals("standard", profiles.get(1).name());
        assertEquals(BookType.GS, profiles.get(1).bookType());
        // Login persists the credentials as well, and these are what logout must clear below.
        assertEquals("mueller", LoginPersistence.getCredentials(context).userName());

        LoginAuthenticator.logout(context);
        assertNull(LoginAuthenticator.getLoggedInUser(context));
        // After logout the stored credentials are still returned, but isSet reports false; the
        // result is not null.
        assertEquals(false, LoginPersistence.getCredentials(context).isSet());
    }

    @Test
    public void wrongPasswordGivesNoUser() throws Exception {
        assertNull(LoginAuthenticator.login(context, new Credentials("mueller", "Winter2026")));
        // Neither a wrong password nor an unknown name throws; both return null, which keeps them
        // apart from a connection failure, which throws.
        assertNull(LoginAuthenticator.login(context, new Credentials("niemand", "Sommer2026")));
        assertNull(LoginAuthenticator.getLoggedInUser(context));
    }

    @Test
    public void noServerThrowsConnectionFailed() throws Exception {
        // With the server URL setting pointing at a dead address, the login request cannot
        // connect.
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, deadServerUrl());
        try {
            LoginAuthenticator.login(context, new Credentials("mueller", "Sommer2026"));
            fail("no server, no login");
        } catch (ConnectionFailedException expected) {
            // A failed connection must leave no logged-in user behind.
            assertNull(LoginAuthenticator.getLoggedInUser(context));
        }
    }
}
