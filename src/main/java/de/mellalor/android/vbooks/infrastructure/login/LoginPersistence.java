package de.mellalor.android.vbooks.infrastructure.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.mellalor.android.vbooks.model.user.User;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.search_service.Credentials;

/**
 * Keeps the logged-in user with his credentials and the additional profile as JSON in the
 * SharedPreferences.
 */
public final class LoginPersistence {

    private static final String PREFERENCES = "login";
    private static final String KEY_USER = "user";
    private static final String KEY_CREDENTIALS = "credentials";
    private static final String KEY_ADDITIONAL_PROFILE = "additional_profile";

    private static final Gson GSON = new Gson();

    private LoginPersistence() {
    }

    /**
     * @return The stored user, null when nobody is logged in.
     */
    public static User getUser(Context context) {
        return read(context, KEY_USER, User.class);
    }

    public static void setUser(Context context, User user, Credentials credentials) {
        preferences(context).edit()
                .putString(KEY_USER, GSON.toJson(user))
                .putString(KEY_CREDENTIALS, GSON.toJson(credentials))
                .apply();
    }

    public static void removeUser(Context context) {
        preferences(context).edit().remove(KEY_USER).remove(KEY_CREDENTIALS).apply();
    }

    /**
     * @return The logged-in user's credentials; unset credentials when nobody is logged in.
     */
    public static Credentials getCredentials(Context context) {
        Credentials credentials = read(context, KEY_CREDENTIALS, Credentials.class);
        return credentials != null ? credentials : new Credentials();
    }

    /**
     * @return The additional profile, null when none was added.
     */
    public static UserProfile getAdditionalProfile(Context context) {
        return read(context, KEY_ADDITIONAL_PROFILE, UserProfile.class);
    }

    /**
     * @param profile The new additional profile; null removes it.
     */
    public static void setAdditionalProfile(Context context, UserProfile profile) {
        if (profile == null) {
            preferences(context).edit().remove(KEY_ADDITIONAL_PROFILE).apply();
        } else {
            preferences(context).edit().putString(KEY_ADDITIONAL_PROFILE, GSON.toJson(profile)).apply();
        }
    }

    private static <T> T read(Context context, String key, Class<T> type) {
        String json = preferences(context).getString(key, null);
        return json == null ? null : GSON.fromJson(json, type);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
