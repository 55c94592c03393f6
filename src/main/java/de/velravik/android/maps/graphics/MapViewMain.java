package de.velravik.android.maps.graphics;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The frame MapFactory builds around the map: it holds the map view, its zoom buttons and the
 * copyright line the map adds.
 */
public class MapViewMain extends FrameLayout {

	private Button mZoomInButton;
	private Button mZoomOutButton;
	private MapViewImpl mMapView;

	public MapViewMain(Context context) {
		super(context);
	}

	public void setZoomButtons(Button zoomIn, Button zoomOut) {
		mZoomInButton = zoomIn;
		mZoomOutButton = zoomOut;
	}

	public Button getZoomInButton() {
		return mZoomInButton;
	}

	public Button getZoomOutButton() {
		return mZoomOutButton;
	}

	/**
	 * The map view gets this frame, so it can place its copyright line and read the buttons.
	 */
	public void setMapView(MapViewImpl mapView) {
		mMapView = mapView;
		mMapView.setMainView(this);
	}
}
