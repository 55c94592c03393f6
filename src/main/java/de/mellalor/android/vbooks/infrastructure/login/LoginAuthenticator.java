package de.mellalor.android.vbooks.infrastructure.login;

import android.content.Context;

import de.mellalor.android.vbooks.infrastructure.kiosk.KioskServer;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.user.User;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.search_service.Credentials;
import de.mellalor.search_service.SearchService;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs users in at the kiosk server and out again.
 */
public final class LoginAuthenticator {

    /**
     * Name of the built-in profiles whose books the kiosk offers everybody.
     */
    private static final String DEFAULT_PROFILE = "standard";

    private LoginAuthenticator() {
    }

    /**
     * @return The logged-in user, null when nobody is logged in.
     */
    public static User getLoggedInUser(Context context) {
        // The kiosk reads its address and the user's credentials through this context.
        KioskServer.setContext(context);
        return LoginPersistence.getUser(context);
    }

    /**
     * Sends the credentials to the kiosk server, which answers with the user and his profiles.
     *
     * @return The logged-in user, null for wrong credentials.
     * @throws ConnectionFailedException The server could not be reached.
     */
    public static User login(Context context, Credentials credentials) throws ConnectionFailedException {
        KioskServer.setContext(context);
        SearchService service = new SearchService(new KioskServer(context, credentials));
        SearchService.SearchResult result = service.sendRequest(new LoginRequest(), null);
        if (result.get_status() != SearchService.Status.OK) {
            throw new ConnectionFailedException("Login failed: " + result.get_status());
        }
        User user = ((LoginResult) result.get_result()).get_user();
        if (user != null) {
            LoginPersistence.setUser(context, user, credentials);
        }
        return user;
    }

    public static void logout(Context context) {
        LoginPersistence.removeUser(context);
    }

    /**
     * @return The built-in user whose profiles the kiosk lists when nobody is logged in.
     */
    public static User getDefaultUser() {
        List<UserProfile> profiles = new ArrayList<UserProfile>();
        profiles.add(new UserProfile(DEFAULT_PROFILE, BookType.GS));
        profiles.add(new UserProfile(DEFAULT_PROFILE, BookType.GSR));
        profiles.add(new UserProfile(DEFAULT_PROFILE, BookType.OE));
        profiles.add(new UserProfile(DEFAULT_PROFILE, BookType.TB));
        return new User(DEFAULT_PROFILE, profiles);
    }
}
