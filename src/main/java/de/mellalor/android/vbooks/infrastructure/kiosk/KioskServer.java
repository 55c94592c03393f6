package de.mellalor.android.vbooks.infrastructure.kiosk;

import android.content.Context;

import de.mellalor.android.vbooks.infrastructure.login.LoginPersistence;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.search_service.Credentials;
import de.mellalor.search_service.ISearchServiceConfiguration;

/**
 * The book publisher's kiosk server: book lists, book zips and logins. Its base address is the
 * setting {@link #SETTING_SERVER_URL}; requests carry the logged-in user's credentials.
 */
public final class KioskServer implements ISearchServiceConfiguration {

    /**
     * AppSettings key of the server's base address, e.g. "http://host:port/".
     */
    public static final String SETTING_SERVER_URL = "kiosk_server_url";

    /**
     * Why a request to the kiosk server failed: unreachable, or an answer it could not use.
     */
    public enum RequestResult {
        NO_NETWORK,
        SERVER_ERROR
    }

    private static Context appContext = null;

    private final String baseUrl;
    private final Credentials credentials;

    public KioskServer(Context context, Credentials credentials) {
        String url = AppSettings.getString(context, SETTING_SERVER_URL);
        // Request URIs are relative, so the base address has to end with '/'.
        this.baseUrl = url.endsWith("/") ? url : url + "/";
        this.credentials = credentials;
    }

    /**
     * Remembers the application context from which {@link #current()} reads the setting and
     * the stored credentials; the login calls set it before the kiosk is asked.
     */
    public static synchronized void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The server as configured now, with the logged-in user's credentials.
     */
    public static synchronized KioskServer current() {
        if (appContext == null) {
            throw new IllegalStateException("KioskServer has no context yet");
        }
        return new KioskServer(appContext, LoginPersistence.getCredentials(appContext));
    }

    @Override
    public String get_base_url() {
        return baseUrl;
    }

    @Override
    public Credentials get_credentials() {
        return credentials;
    }
}
