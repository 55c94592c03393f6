package de.velravik.android.maps;

import static de.mellalor.android.vbooks.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import de.velravik.android.maps.graphics.MapViewMain;
import de.velravik.mobile.maps.controller.MSConfManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.map.MapServer;

/**
 * The first map of a process, built before any configuration is stored, as on a first run; this
 * class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstMapZoomLimitTest {

    @Test
    public void plusStopsAtTheConfiguredDeepestLevel() throws Exception {
        MapServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup frame = MapFactory.createMapView(activity);
        MapView map = MapFactory.getInterface();
        map.setServerSetting(0, 43);
        activity.setContentView(frame);
        View mapView = frame.getChildAt(0);
        waitFor(() -> mapView.getWidth() > 0 && MSConfManager.getInstance().hasConfForMapType((byte) 0));
        // Road maps are configured down to level 18 (stubs/data/map/mapsources.txt).
        map.setZoom(18);
        assertTrue(((MapViewMain) frame).getZoomInButton().performClick());
        // the screen draws on while a zoom animation would run
        Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> {
            mapView.draw(canvas);
            return System.currentTimeMillis() > end;
        });
        assertEquals(18, map.getZoom());
    }
}
