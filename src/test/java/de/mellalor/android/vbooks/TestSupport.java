package de.mellalor.android.vbooks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;

import de.mellalor.android.vbooks.infrastructure.kiosk.KioskServer;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.kiosk.KioskServerStandIn;

/**
 * Steps the app's tests share: the kiosk stand-in, an address without a server, the network type
 * and waiting for work of other threads.
 */
public final class TestSupport {

    private static String kioskUrl;

    private TestSupport() {
    }

    /** Starts the kiosk stand-in once and points the app's kiosk address at it; returns its URL. */
    public static String useKioskStandIn(Context context) throws IOException {
        if (kioskUrl == null) {
            kioskUrl = KioskServerStandIn.start();
        }
        AppSettings.setString(context, KioskServer.SETTING_SERVER_URL, kioskUrl);
        return kioskUrl;
    }

    /** A base URL on 127.0.0.1 at a free port, where no server answers. */
    public static String deadServerUrl() throws IOException {
        try (ServerSocket unused = new ServerSocket(0)) {
            return "http://127.0.0.1:" + unused.getLocalPort() + "/";
        }
    }

    /** Makes the active network Wi-Fi, or mobile data when off. */
    public static void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Types the text into the activity's search field and presses Enter. */
    public static void typeSearch(Activity activity, String text) {
        EditText field = activity.findViewById(R.id.custom_search_input_edittext);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Runs the main looper until the condition holds; fails after 60 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
