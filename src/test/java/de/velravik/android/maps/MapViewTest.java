/*
 * Drives the map view through MapFactory against the map server started in setUp. It checks
 * drawing, gestures, POIs, geocoding, routes, map types, compass, GPS, tile fetching, downloads
 * and caches. setUp builds a new activity and map for each test, selects setting 0/43, centres on
 * Berlin at level 12 and waits until every visible tile is in the memory cache. Much of the work
 * runs on download threads and the main looper. Tests therefore poll with waitFor, which idles the
 * Robolectric looper and sleeps, and with drawUntil, which also draws, since zoom animations
 * advance while drawing. Tests run in name order.
 */
package de.velravik.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.velravik.android.maps.controller.TileEvent;
import de.velravik.android.maps.controller.iwDownloadManager;
import de.velravik.android.maps.graphics.MapViewImpl;
import de.velravik.android.maps.routing.RouteDescription;
import de.velravik.android.maps.utils.GeoAddressImpl;
import de.velravik.android.maps.utils.iwBitmapAndroid;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.mobile.maps.caching.CachedTile;
import de.velravik.mobile.maps.caching.MapSuiteDBFuncts;
import de.velravik.mobile.maps.controller.DownloadInfo;
import de.velravik.mobile.maps.caching.TilesCache;
import de.velravik.mobile.maps.controller.MSConfManager;
import de.velravik.mobile.maps.controller.ObliqueViewDataController;
import de.velravik.mobile.maps.controller.iwTileController;
import de.velravik.mobile.maps.poi.POI;
import de.velravik.mobile.maps.tiles.RegularTile;
import de.velravik.mobile.maps.utils.iwPoint;
import de.velravik.mobile.maps.utils.iwPointF;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import standin.map.MapServer;

/**
 * The map as the app uses it: MapFactory.createMapView, setServerSetting(0, 43), centred on Berlin,
 * served by the map stand-in (stubs/data/map). M1 runs first, while no configuration is stored yet.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    /**
     * Colours of the tiles of road map, air and oblique map, as the centre pixel reads them; a
     * test tells the map type on screen by these colours.
     */
    private static final int ROADMAP = 0xFFE8E0C8, AIR = 0xFF3C6E3C, OBLIQUE = 0xFF8C6450;
    /**
     * Berlin centre in WGS84; setUp centres on it, and the route and compass tests use it too.
     */
    private static final float BERLIN_LON = 13.397f, BERLIN_LAT = 52.5172f;

    private ViewGroup frame;
    private MapView map;
    private View mapView;
    /**
     * Every ok flag passed to mapTypeChanged, in the order reported.
     */
    private final List<Boolean> typeChanges = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MapServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = MapFactory.createMapView(activity);
        map = MapFactory.getInterface();
        mapView = frame.getChildAt(0);
        map.setServerSetting(0, 43);
        activity.setContentView(frame);
        map.setCenterWGS84(BERLIN_LON, BERLIN_LAT);
        map.setZoom(12);
        map.setListener(new MapViewListener() {
            public void mapMoved() {}
            public void zoomExecuted(int level) {}
            public void mapTypeChanged(boolean ok) { typeChanges.add(ok); }
        });
        // The first view is complete before a test acts: the download limit cancels waiting requests,
        // and a cancelled tile of a map that stands still is not asked for again.
        waitFor(() -> mapView.getWidth() > 0 && MSConfManager.getInstance().hasConfForMapType((byte) 0) && mapComplete());
    }

    @Test
    public void m1_firstRunShowsConfiguredTilesAndKeepsThem() {
        waitFor(() -> centerPixel() == ROADMAP);
        assertTrue(((MapViewImpl) map).mCopyrightView.getText().toString().contains("Beispielkarten"));
        // all visible tiles are kept in the persistent cache as well
        MapSuiteDBFuncts db = MapSuiteDBFuncts.getInstance();
        Collection<Long> ids = ((MapViewImpl) map).getMapRenderingEngine().getVisTilesMgr().getAllVisibleTiles();
        // The persistent database receives tiles asynchronously, so the test waits until every
        // visible tile is in it.
        waitFor(() -> ids.stream().allMatch(db::isTileInDB));
        map.emptyPersistentCache();
        // nothing asked for before comes back into it later
        drawFor(1000);
        // After emptying the cache and drawing for a second, the count stays 0, so earlier
        // downloads are not written back later.
        assertEquals(0, db.countCachedTiles());
    }

    @Test
    public void m1_configurationIsFetchedOverHttps() {
        List<Boolean> fetched = new ArrayList<>();
        // Saved and restored in finally, because system properties outlive the test.
        String proxyPort = System.getProperty("http.proxyPort");
        // with plain HTTP to the map service closed, the configuration still arrives
        System.setProperty("http.proxyPort", "1");
        try {
            MSConfManager.getInstance().fetchMSConfAsync(new MSConfManager.FetchMapConfigurationListener() {
                public void onPreFetchMapConfiguration() {}
                public void onPostFetchMapConfiguration(boolean ok) { fetched.add(ok); }
            }, 0, 43, "de", "3");
            waitFor(() -> !fetched.isEmpty());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // Exactly one callback, and it reports success.
        assertEquals(Arrays.asList(true), fetched);
    }

    @Test
    public void m2_dragMovesCentreAndDoubleTapZoomsIn() {
        iwPointF before = map.getCenter();
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(t + 50, MotionEvent.ACTION_MOVE, 150, 120);
        // Repeats the last position 350 ms later, so the drag ends at rest and the centre moves by
        // just the 50 px dragged.
        touch(t + 400, MotionEvent.ACTION_MOVE, 150, 120);
        touch(t + 500, MotionEvent.ACTION_UP, 150, 120);
        iwPointF after = map.getCenter();
        // 50 px right at zoom 12 moves the map west by 50 of the 256 * 2^12 pixels around the world.
        assertEquals(-50 * 360.0 / (256 << 12), after.mX - before.mX, 1e-5);
        // Dragging down by 20 px moves the centre north, so latitude grows.
        assertTrue(after.mY > before.mY);

        doubleTapZoomsTo13(mapView.getWidth() / 2, mapView.getHeight() / 2);
    }

    @Test
    public void m2_doubleTapBesideTheCentreKeepsTheTappedPointInPlace() {
        iwPointF before = map.getCenter();
        doubleTapZoomsTo13(mapView.getWidth() / 2 + 100, mapView.getHeight() / 2);
        // 100 px east at level 12 are 200 px at level 13; the point stays 100 px east of the centre.
        assertEquals(50 * 360.0 / (256 << 12), map.getCenter().mX - before.mX, 1e-5);
        // A tap on the centre row leaves the latitude unchanged.
        assertEquals(before.mY, map.getCenter().mY, 1e-5);
    }

    @Test
    public void m2_setCenterLCCTakesEastingThenNorthing() {
        // Easting first, northing second; these values convert back to the Berlin centre within
        // 0.001 degrees.
        map.setCenterLCC(1491347f, 6894188f);
        assertEquals(BERLIN_LON, map.getCenter().mX, 1e-3);
        assertEquals(BERLIN_LAT, map.getCenter().mY, 1e-3);
    }

    @Test
    public void m3_tapOnInsertedPoiReachesListener() {
        List<POI> clicked = new ArrayList<>();
        map.addMapViewPOIClickListener(new MapViewPOIClickListener() {
            public void onPOIClicked(POI poi) { clicked.add(poi); }
            public void onWaypointClicked(int index) {}
        });
        POI poi = new POI();
        // A 12 x 12 image placed at the map centre, where the taps below land.
        poi.setImage(Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888));
        iwPointF center = map.getCenter();
        poi.setGeoPositionWGS84(center.mX, center.mY);
        int id = map.insertPOI(poi);
        tap(mapView.getWidth() / 2, mapView.getHeight() / 2);
        // tap waits past the double-tap time, so the single tap has reached the listener by now.
        assertEquals(1, clicked.size());
        assertEquals(id, clicked.get(0).getID());

        map.removePOI(id);
        tap(mapView.getWidth() / 2, mapView.getHeight() / 2);
        // After removePOI the same tap finds nothing, and the count stays 1.
        assertEquals(1, clicked.size());

        // With the restaurant category shown, a tap asks the server for the POIs around it.
        map.showPOICategory(3);
        tap(mapView.getWidth() / 2, mapView.getHeight() / 2);
        waitFor(() -> clicked.size() == 2);
        // The POI found around the tap comes asynchronously from the server, hence the wait for
        // the second click.
        assertEquals("Gasthaus Zur Linde", clicked.get(1).getName());
    }

    @Test
    public void m4_geocodesGazetteerAddressesOnly() {
        GeoAddress found = geocode("Unter den Linden 1, 10117 Berlin");
        assertTrue(found.isGeocoded());
        assertEquals(13.397, found.getActWGS84PointX(), 1e-4);
        assertEquals(52.5172, found.getActWGS84PointY(), 1e-4);
        // The geo point X is longitude in radians times 6378137 m, the spherical Mercator easting:
        // 13.397 degrees give about 1491347 m.
        assertEquals(Math.toRadians(13.397) * 6378137, found.getActGeoPointX(), 1.0);
        // An address outside the gazetteer still yields a result, not null; only isGeocoded is
        // false.
        assertFalse(geocode("Nirgendwoweg 9, 99999 Nirgendwo").isGeocoded());

        List<GeoAddress> reverse = new ArrayList<>();
        map.reverseGeocodeAddress(new iwPointF(9.69f, 50.55f), 1, 1, reverse::add);
        waitFor(() -> !reverse.isEmpty());
        assertEquals("Fulda", reverse.get(0).getActCity());
    }

    @Test
    public void m5_routeBetweenTwoPointsHasItsEntries() {
        Vector<GeoAddress> stations = new Vector<>();
        stations.add(position(BERLIN_LON, BERLIN_LAT));
        stations.add(position(9.9988f, 53.5509f));
        List<RouteDescription> result = new ArrayList<>();
        map.calcRoute(stations, result::add);
        waitFor(() -> !result.isEmpty());
        RouteDescription route = result.get(0);
        assertNotNull(route);
        assertEquals(2, route.mStationPoints.size());
        // Station points are in geo metres, so the comparison allows 1 m.
        assertEquals(stations.get(1).getActGeoPointX(), route.mStationPoints.get(1).mPointX, 1.0);
        // Berlin - Hamburg is about 255 km as the crow flies.
        assertEquals(255, Double.parseDouble(route.mDistance.replace(" km", "").replace(',', '.')), 3);

        map.enableRouteDisplay(true, true);
        // Showing the route centres the map between the two stations, here near longitude (13.397
        // + 9.9988) / 2, about 11.698.
        assertEquals((BERLIN_LON + 9.9988f) / 2, map.getCenter().mX, 0.01);
    }

    @Test
    public void m6_switchesToAirAndObliqueAndBackWhereNoObliqueImages() {
        map.changeMapType((byte) 1);
        assertEquals(1, map.getMapType());
        // The change to air is reported before changeMapType returns, so the flag can be read at
        // once.
        assertEquals(Boolean.TRUE, typeChanges.get(0));
        waitFor(() -> centerPixel() == AIR && mapComplete());

        map.changeMapType((byte) 3);
        // The change to oblique is reported later, so the test waits for the second report.
        waitFor(() -> typeChanges.size() == 2);
        assertEquals(Boolean.TRUE, typeChanges.get(1));
        assertEquals(3, map.getMapType());
        waitFor(() -> centerPixel() == OBLIQUE);

        // Fulda has no oblique images: the map reports failure and returns to air.
        map.setCenterWGS84(9.683f, 50.5542f);
        waitFor(() -> typeChanges.contains(Boolean.FALSE));
        assertEquals(Boolean.FALSE, typeChanges.get(typeChanges.size() - 1));
        assertEquals(1, map.getMapType());
    }

    @Test
    public void m8_compassSectorPointsToTheHeading() {
        Location here = new Location("gps");
        here.setLongitude(BERLIN_LON);
        here.setLatitude(BERLIN_LAT);
        map.onLocationChanged(here);
        map.enableCompass(true, false);
        SensorEventListener sensors = (SensorEventListener) map;
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // High accuracy on the magnetic sensor, so its readings below are used.
        sensors.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // Lying flat with magnetic north to its right, the device heads west.
        sensors.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
                new float[] {0, 0, 9.81f}).build());
        sensors.onSensorChanged(SensorEventBuilder.newBuilder(magnetic, new float[] {20, 0, -40}).build());
        Bitmap bmp = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bmp));
        int x = bmp.getWidth() / 2, y = bmp.getHeight() / 2;
        // West of the centre the compass sector covers the road map; north and south of the centre
        // the road map stays visible.
        assertTrue(bmp.getPixel(x - 30, y) != ROADMAP);
        assertEquals(ROADMAP, bmp.getPixel(x, y + 30));
        assertEquals(ROADMAP, bmp.getPixel(x, y - 30));
    }

    @Test
    public void r1_tileOfAnotherLevelIsFetchedWithItsOwnLevel() {
        // At map zoom 1 only columns 0 and 1 exist; column 7 of level 3 must be asked for at level 3.
        map.setZoom(1);
        RegularTile tile = new RegularTile();
        tile.set(7, 7, (byte) 3, (byte) 0);
        iwTileController tiles = ((MapViewImpl) map).getTileController();
        // fetchTile queues the tile and fetchTiles starts the requests; the test passes once the
        // tile is in the memory cache.
        tiles.fetchTile(tile.getID());
        tiles.fetchTiles();
        waitFor(() -> tiles.peekTileFromCache(tile.getID()) != null);
    }

    @Test
    public void r2_regionPrefetchStoresTilesEveryTime() {
        // Region corners in geo metres; the top-left corner has the larger northing.
        iwPointF topLeft = new iwPointF(1288000f, 6129000f), bottomRight = new iwPointF(1303000f, 6114000f);
        Vector<Long> ids = ((MapViewImpl) map).getMapRenderingEngine().getVisTilesMgr().getRegularTilesForRegion(topLeft, bottomRight);
        MapSuiteDBFuncts db = MapSuiteDBFuncts.getInstance();
        // The second round checks that a region loaded once is stored again after the cache was
        // emptied.
        for (int round = 0; round < 2; round++) {
            map.emptyPersistentCache();
            assertTrue(map.loadRegionIntoCache(topLeft, bottomRight));
            waitFor(() -> ids.stream().allMatch(db::isTileInDB));
        }
    }

    // ------------------------------------------------------------------------------- helpers

    /** Double-taps at the point and draws until the zoom animation has reached level 13. */
    private void doubleTapZoomsTo13(int x, int y) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        touch(t + 50, MotionEvent.ACTION_UP, x, y);
        // The second down comes 100 ms after the first up, within Android's double-tap timeout.
        touch(t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(t + 200, MotionEvent.ACTION_UP, x, y);
        drawUntil(() -> map.getZoom() == 13);
    }

    /** Draws the map, as the screen does, for the given time, so a zoom animation can run out. */
    private void drawFor(long millis) {
        // Wall-clock deadline, checked after each draw.
        long end = System.currentTimeMillis() + millis;
        drawUntil(() -> System.currentTimeMillis() > end);
    }

    /** Draws the map, as the screen does, until the condition holds; a zoom animation runs on drawing. */
    private void drawUntil(BooleanSupplier condition) {
        // One bitmap is reused for every draw; only the drawing matters, not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            mapView.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    private GeoAddress geocode(String text) {
        GeoAddressImpl address = new GeoAddressImpl();
        address.setExpression(text);
        address.setCountry("D");
        List<GeoAddress> result = new ArrayList<>();
        map.geocodeAddress(address, result::add);
        waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    private static GeoAddress position(float lon, float lat) {
        GeoAddressImpl address = new GeoAddressImpl();
        address.setPosition(lon, lat, 1);
        return address;
    }

    private void touch(long time, int action, float x, float y) {
        // Down time and event time are the same for every event, so each event carries its own
        // time as down time. The event is recycled after dispatch because obtain takes it from a
        // pool.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        mapView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A single tap is confirmed once the double tap time has passed. */
    private void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        touch(t + 50, MotionEvent.ACTION_UP, x, y);
        // Advances the main looper 400 ms, past the double-tap timeout, so the single-tap
        // confirmation is delivered before the method returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** All tiles of the current view are in the memory cache. */
    private boolean mapComplete() {
        Collection<Long> ids = ((MapViewImpl) map).getMapRenderingEngine().getVisTilesMgr().getAllVisibleTiles();
        // An empty set of visible tiles counts as not complete, so waiting goes on until the view
        // knows its tiles.
        return !ids.isEmpty() && ((MapViewImpl) map).getTileController().containedInCache(ids);
    }

    private int centerPixel() {
        // A fresh bitmap on each call, so the pixel read comes from this draw only.
        Bitmap bmp = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bmp));
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
    }

    /** Runs the main looper and lets the download threads work, for at most 60 s. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up with a failure after 60 s of wall-clock time.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Moves the looper's clock 20 ms, then sleeps 10 ms of real time for the download
            // threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test as an AssertionError instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void m2_threeQuickZoomInsRaiseTheLevelByThree() {
        // All three calls come before any draw, so their zoom steps add up in one animation.
        map.zoomIn();
        map.zoomIn();
        map.zoomIn();
        // The animation scales by 2 * 2 * 2 = 8, which is three levels.
        drawUntil(() -> map.getZoom() != 12);
        // The level jumps from 12 straight to 15, with no level in between seen.
        assertEquals(15, map.getZoom());
    }

    @Test
    public void m2_fastTrackballMoveToTheLeftSlides() {
        iwPointF before = map.getCenter();
        long t = SystemClock.uptimeMillis();
        // A trackball move of -30 along x, with no y movement.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -30, 0, 0);
        mapView.dispatchTrackballEvent(e);
        e.recycle();
        // -30 * 50 = -1500 px is past the slide threshold: nothing jumps, the map slides.
        assertEquals(before.mX, map.getCenter().mX, 1e-6);
        // The slide then moves the centre while the view draws.
        drawUntil(() -> map.getCenter().mX != before.mX);
    }

    @Test
    public void m4_positionShowsInTextAndItsCopyKeepsTheHit() {
        GeoAddress address = position(BERLIN_LON, BERLIN_LAT);
        // The text form ends with a space followed by the geo Y value.
        assertTrue(address.toString().endsWith(" " + address.getActGeoPointY()));
        // The copy made by the copy constructor still reports the single hit.
        assertEquals(1, new GeoAddressImpl((GeoAddressImpl) address).getNoOfHits());
    }

    @Test
    public void m4_failedDownloadsReachTheGeocoderListener() {
        List<GeoAddress> results = new ArrayList<>();
        String proxyPort = System.getProperty("http.proxyPort");
        // With the proxy port at 1, both plain HTTP requests fail.
        System.setProperty("http.proxyPort", "1");
        try {
            GeoAddressImpl address = new GeoAddressImpl();
            address.setExpression("Unter den Linden 1, 10117 Berlin");
            map.geocodeAddress(address, results::add);
            map.reverseGeocodeAddress(new iwPointF(9.69f, 50.55f), 1, 1, results::add);
            waitFor(() -> results.size() == 2);
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // Each failed request reaches its listener as a null address.
        assertEquals(null, results.get(0));
        assertEquals(null, results.get(1));
    }

    @Test
    public void m6_typeWithoutConfigurationLeavesTheMapAsItIs() {
        map.changeMapType((byte) 1);
        // No configuration names type 4: the failure is reported and the air map stays.
        map.changeMapType((byte) 4);
        // The failed change to type 4 leaves type 1 and level 12, and the listener got true, then
        // false.
        assertEquals(1, map.getMapType());
        assertEquals(12, map.getZoom());
        assertEquals(List.of(true, false), typeChanges);
    }

    @Test
    public void m8_gpsUpdatesStopWhilePaused() {
        ShadowLocationManager location = shadowOf((LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE));
        // GPS must be enabled for setShowGpsPosition to register a location listener.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.setShowGpsPosition(1);
        assertFalse(location.getLocationUpdateListeners().isEmpty());
        map.onPause();
        // onPause removes the listener, and onResume registers it again.
        assertTrue(location.getLocationUpdateListeners().isEmpty());
        map.onResume();
        assertFalse(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void r3_downloadManagerAsksOnceAndReportsEveryRequest() throws Exception {
        // A server of its own on 127.0.0.1, which is reached without the proxy.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
            // Each answer is one byte, with a png content type for .png paths and text/html
            // otherwise.
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('x');
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<DownloadInfo> events = new ArrayList<>();
        // Records the DownloadInfo of each tileDownloaded event; the download manager below
        // reports to this controller.
        iwTileController recorder = new iwTileController((MapViewImpl) map, 1, 1, new iwPoint(256, 256)) {
            @Override
            public void tileDownloaded(TileEvent event) { events.add(event.mTileInfo); }
        };
        iwDownloadManager downloads = new iwDownloadManager(recorder, false);
        Function<String, DownloadInfo> request = path -> {
            DownloadInfo info = new DownloadInfo();
            info.mKindOfRequest = 300;
            info.mURL = base + path;
            downloads.asyncRequest(info);
            return info;
        };
        try {
            DownloadInfo tile = request.apply("/tile.png");
            waitFor(() -> events.contains(tile));
            // One download makes exactly one request to the server.
            assertEquals(1, requests.get());
            // an error page with status 200 is a failure
            DownloadInfo page = request.apply("/page");
            waitFor(() -> events.contains(page));
            // The text/html answer ends with status 1, while the png below ends with 0.
            assertEquals(1, page.mDownloadStatus);
            // a request after all tasks were cleared is still carried out
            downloads.clearAllTAsks();
            DownloadInfo later = request.apply("/later.png");
            waitFor(() -> events.contains(later));
            assertEquals(0, later.mDownloadStatus);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void s1_downloadsReportTheirOwnOutcome() {
        // Two downloads of one task whose requests both end before either result is delivered.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> results = new ArrayList<>();
        DownloadTask task = new DownloadTask(new DownloadListener() {
            public void downloadFinished(String response, Object data) { results.add(data + " ok"); }
            public void downloadError(int code, Object data) { results.add(data + " error"); }
        });
        task.startDownload("first", "http://mapservice.example/unknown");
        task.startDownload("second", "http://mapservice.example/MapCmsDispatcher/dispatcher/?key=0-43");
        // Restores the normal AsyncTask executor before the results are delivered.
        ShadowPausedAsyncTask.reset();
        waitFor(() -> results.size() == 2);
        // Each download reports its own outcome, in start order.
        assertEquals(Arrays.asList("first error", "second ok"), results);

        // A configuration fetch reports its outcome once it is known; the key -1-43 is refused.
        List<Boolean> fetched = new ArrayList<>();
        MSConfManager.FetchMapConfigurationListener listener = new MSConfManager.FetchMapConfigurationListener() {
            public void onPreFetchMapConfiguration() {}
            public void onPostFetchMapConfiguration(boolean ok) { fetched.add(ok); }
        };
        MSConfManager.getInstance().fetchMSConfAsync(listener, -1, 43, "de", "3");
        waitFor(() -> !fetched.isEmpty());
        MSConfManager.getInstance().fetchMSConfAsync(listener, 0, 43, "de", "3");
        waitFor(() -> fetched.size() == 2);
        // The refused key reports false, and the next fetch with 0-43 reports true.
        assertEquals(Arrays.asList(false, true), fetched);

        // An oblique catalogue that cannot be had is reported as not loaded.
        List<Boolean> loaded = new ArrayList<>();
        ObliqueViewDataController catalogue = new ObliqueViewDataController(loaded::add);
        catalogue.setCatalogURL("http://mapservice.example/unknown");
        catalogue.loadData();
        waitFor(() -> !loaded.isEmpty());
        assertEquals(Boolean.FALSE, loaded.get(0));
    }

    @Test
    public void s2_cachesTakeTilesWithinTheirLimits() {
        // Reset, the persistent cache takes tiles again.
        MapSuiteDBFuncts db = MapSuiteDBFuncts.getInstance();
        // After resetDB, adding a tile stores it again.
        db.resetDB();
        CachedTile cached = new CachedTile();
        cached.setId(12345L);
        cached.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        db.addCachedTile(cached);
        assertTrue(db.isTileInDB(12345L));

        // Looking up tiles that are not there makes no room for them: the memory cache keeps its limit.
        TilesCache cache = new TilesCache(2, 2);
        for (int x = 0; x < 4; x++) {
            // Lookups that miss come before each add; the count afterwards shows they took no
            // room.
            cache.get(-1 - x);
            cache.get(-100 - x);
            RegularTile tile = new RegularTile();
            tile.set(x, 0, (byte) 5, (byte) 0);
            iwBitmapAndroid image = iwBitmapAndroid.create();
            image.mBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            tile.setBitmap(image);
            cache.add(tile);
        }
        // Four tiles added, two kept.
        assertEquals(2, cache.count());
    }

    @Test
    public void s3_obliqueTilesAskedForAgainBeforeTheyArriveStillArrive() {
        map.changeMapType((byte) 3);
        waitFor(() -> centerPixel() == OBLIQUE && mapComplete());
        iwTileController tiles = ((MapViewImpl) map).getTileController();
        List<Long> ids = new ArrayList<>(((MapViewImpl) map).getMapRenderingEngine().getVisTilesMgr().getAllVisibleTiles());
        // The prepare request ends at once, so the second call comes after the tiles were asked
        // for and before any of them has arrived: first with nothing new, then with one new tile.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int round = 0; round < 2; round++) {
            // Empties the oblique cache, so each round has to fetch its tiles again.
            tiles.clearObliqueCache();
            // Round 0 asks for every tile and round 1 for all but the last. The posted call then
            // asks for all of them, which in round 1 adds the last tile.
            ids.subList(0, ids.size() - round).forEach(tiles::fetchTile);
            tiles.fetchTiles();
            // Posted to the main looper, so it runs after the first requests are out and while the
            // test waits below.
            new Handler(Looper.getMainLooper()).post(() -> {
                ids.forEach(tiles::fetchTile);
                tiles.fetchTiles();
            });
            waitFor(() -> tiles.containedInCache(ids));
        }
        // Restores the normal AsyncTask executor for the tests that follow.
        ShadowPausedAsyncTask.reset();
    }
}
