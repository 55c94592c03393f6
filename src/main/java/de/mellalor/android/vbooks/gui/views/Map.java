/*
 * Wraps one map widget from the velravik mapping library in a RelativeLayout that can be moved
 * between parent views. It forwards lifecycle, location, POI, geocoding and camera calls to that
 * widget. The map view, its layout and the single Map object live in static fields, so instance
 * and static methods share them. The first getInstance builds everything through init, and unInit
 * clears all three so the next getInstance builds them again. Static forwarding methods do nothing
 * until a Map exists, and POI taps reach the app only as ids passed to a PoiClickedListener.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.velravik.android.maps.GeoAddress;
import de.velravik.android.maps.GeocoderListener;
import de.velravik.android.maps.MapFactory;
import de.velravik.android.maps.MapView;
import de.velravik.android.maps.MapViewPOIClickListener;
import de.velravik.android.maps.graphics.MapViewMain;
import de.velravik.android.maps.utils.GeoAddressImpl;
import de.velravik.mobile.maps.poi.POI;
import de.velravik.mobile.maps.utils.iwPointF;
import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.utils.Log;

public class Map extends RelativeLayout {

	/**
	 * Single shared instance, set by the first getInstance and cleared only by unInit.
	 */
	private static Map mInstance;

	private static View mMapLayout;

	private static final int MAP_SERVER_SETTING_VNR = 0;

	private static final int MAP_SERVER_SETTING_PNR = 43;

	/**
	 * Set in init and cleared in unInit; every forwarding method reads this static field, not a
	 * per-instance copy.
	 */
	private static MapView mapView;

	/**
	 * Receives the id of each tapped POI from the callback registered in the constructor; null
	 * means taps are ignored.
	 */
	private PoiClickedListener poiClickedListener;

	public void setPoiClickedListener(PoiClickedListener listener) {
		poiClickedListener = listener;
	}

	/**
	 * The click callback is registered after init because it is attached to the mapView that init
	 * creates.
	 */
	private Map(Context context) {
		super(context);
		init(context);
		setPoiClickedListener();
	}

	/**
	 * Creates the instance on first use, then moves it into toAdd after detaching it from any
	 * earlier parent; a null toAdd leaves it detached.
	 */
	public static Map getInstance(Context context, ViewGroup toAdd) {
		if (mInstance == null) {
			mInstance = new Map(context);
		}
		mInstance.addToViewParent(toAdd);
		return mInstance;
	}
	
	/**
	 * Returns the shared instance with no parent, ready to be placed with addToViewParent.
	 */
	public static Map getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Map(context);
		}
		mInstance.detachfromViewParent();
		return mInstance;
	}
	
	/**
	 * This method and getVersion return an empty string until a map has been created.
	 */
	public static String getRevision() {
		return mapView != null ? mapView.getRevision() : "";
	}
	
	public static String getVersion() {
		return mapView != null ? mapView.getVersion() : "";
	}

	private void detachfromViewParent() {
		ViewGroup vg1 = (ViewGroup) getParent();
		if (vg1 != null) {
			vg1.removeView(this);
		}
	}

	/**
	 * A view can have only one parent, so it is removed from its current parent before being added
	 * to vg.
	 */
	public void addToViewParent(ViewGroup vg) {
		detachfromViewParent();

		if (vg != null) {
			vg.addView(this);
		}
	}

	/**
	 * Removes all POIs and drops the click listener, so later taps are ignored until a new
	 * listener is set.
	 */
	public void changeMapDataType() {
		mapView.removeAllPOIs();
		poiClickedListener = null;
	}

	public static void onSaveInstanceState(Bundle toSave) {
		if (mapView != null && toSave != null) {
			mapView.onSaveInstanceState(toSave);
		}
	}

	/**
	 * Map state is restored only when both the map and a saved bundle exist.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		if (mapView != null && savedInstanceState != null) {
			mapView.onCreate(savedInstanceState);
		}
	}

	public static void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
	}

	public static void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
	}

	/**
	 * After this, static calls do nothing and the next getInstance builds a new map, layout and
	 * instance.
	 */
	public static void unInit() {
		if (mapView != null) {
			mapView.unInit();
		}
		mapView = null;
		mMapLayout = null;
		mInstance = null;
	}

	private void setPoiClickedListener() {
		mapView.addMapViewPOIClickListener(new MapViewPOIClickListener() {

			@Override
			public void onWaypointClicked(int arg0) {

			}

			@Override
			public void onPOIClicked(POI poi) {
				// The listener is read on each tap, so replacing or clearing it takes effect at
				// once.
				if (poiClickedListener != null) {
					poiClickedListener.onPoiClicked(poi.getID());
				}

			}
		});
	}

	private void init(Context context) {
		// createMapView runs first because getInterface returns the control interface for the view
		// it created.
		mMapLayout = MapFactory.createMapView(context);
		mapView = MapFactory.getInterface();
		mapView.setUseHDTilesIfAvailable(true);
		// The pixel count picks the cache size: 1080x1920 gives 2073600, above 410000, so the
		// larger cache is set; 480x800 gives 384000 and keeps the default.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// larger tile cache on high-resolution displays
		if (metrics.widthPixels * metrics.heightPixels > 410000) {
			mapView.setCacheSize(60, 40);
		}
		mapView.setServerSetting(MAP_SERVER_SETTING_VNR,
				MAP_SERVER_SETTING_PNR);

		// instantiate our MapView as defined in view_map.xml
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this makes the layout's views children of the Map; the map widget then
		// goes into the container with id map.
		inflater.inflate(R.layout.view_map, this);
		RelativeLayout rv = (RelativeLayout) findViewById(R.id.map);
		rv.addView(mMapLayout);
		setZoomCenter();
		// The widget's built-in zoom buttons are removed; if the layout is not a MapViewMain the
		// cast throws, which is logged and the buttons stay.
		try {
			MapViewMain mv = (MapViewMain) mMapLayout;
			Button zi = ((MapViewMain) mMapLayout).getZoomInButton();
			Button zo = ((MapViewMain) mMapLayout).getZoomOutButton();
			mv.removeView(zi);
			mv.removeView(zo);
		} catch (Exception e) {
			Log.e("Map", "An exception occured while trying to modify the mapview!", e);
		}
		// Redraws and reloads so the settings and starting position take effect.
		mapView.refresh();
		mapView.reload();
	}

	public void removeAllPois() {
		if (mapView != null) {
			mapView.removeAllPOIs();
		}
	}
	
	public static void onLocationChanged(Location loc) {
		if (mapView != null) {
			mapView.onLocationChanged(loc);
		}
	}

	public void changeMapType(byte mapType) {
		if (mapView != null) {
			mapView.changeMapType(mapType);
		}
	}

	/**
	 * The point's mX is read as longitude and mY as latitude, so the result is {mY, mX}; null when
	 * no map exists.
	 */
	public float[] getCenter() {
		float[] ret = null;
		if (mapView != null) {
			float lon = mapView.getCenter().mX;
			float lat = mapView.getCenter().mY;
			ret = new float[] {lat,lon};
		}
		return ret;

	}

	public void insertPoi(POI poi) {
		if (mapView != null) {
			mapView.insertPOI(poi);
		}

	}

	public void refreshReload() {
		if (mapView != null) {
			mapView.refresh();
			mapView.reload();
		}

	}

	/**
	 * The address text is sent as the geocoder expression. Without a map nothing happens and
	 * the listener is never called.
	 */
	public static void startGeocoding(final String address, String country, GeocoderListener geoCoderListener) {
		if (mapView != null) {
			GeoAddress ga = new GeoAddressImpl();
			ga.setExpression(address);
			ga.setCountry(country);

			mapView.geocodeAddress(ga, geoCoderListener);
		}

	}

	public interface PoiClickedListener {
		void onPoiClicked(int poiID);
	}

	/**
	 * Moves to the given point at zoom 14, closer than the zoom 8 of setZoomCenter.
	 */
	public void setCenter(iwPointF geoPosition) {
		if (mapView != null) {
			mapView.setCenter(geoPosition.mX, geoPosition.mY);
			mapView.setZoom(14);
		}
	}

	/**
	 * Resets to a fixed WGS84 point at zoom 8; init uses it for the starting view.
	 */
	public void setZoomCenter() {
		if (mapView != null) {
			mapView.setCenterWGS84(10.19989f, 51.02412f);
			mapView.setZoom(8);
		}	


	}

}
