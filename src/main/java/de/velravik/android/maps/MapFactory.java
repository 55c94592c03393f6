/*
 * Builds the map widget, a MapViewMain container that holds a MapViewImpl and two zoom buttons,
 * "+" and "-". The buttons send their clicks to the MapViewImpl, and the MapViewImpl also receives
 * the device's Android ID. The two static fields keep the most recently built pair, so
 * getInterface has a view to return only after createMapView has run, and each call replaces the
 * earlier pair.
 */
package de.velravik.android.maps;

import android.content.Context;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import de.velravik.android.maps.graphics.MapViewImpl;
import de.velravik.android.maps.graphics.MapViewMain;

/**
 * Die MapFactory erzeugt das MapView.
 */
public class MapFactory
{
    /**
     * Volatile, so a view built on one thread is visible to getInterface on another thread.
     */
    private static volatile MapViewMain mMainView;
    private static volatile MapViewImpl mMapView;
    
    public static ViewGroup createMapView(Context ctx)
    {
        // create the view.
        mMainView = new MapViewMain(ctx);
        mMapView = new MapViewImpl(ctx);
        mMainView.addView(mMapView);
        
        int sizeW = 48;
        int sizeH = 48;
        
        // create the zoom-in button
        Button zoomInButton = new Button(ctx);
        zoomInButton.setText("+");
        zoomInButton.setWidth(sizeW);
        zoomInButton.setHeight(sizeH);
        
        // create the zoom-out button
        Button zoomOutButton = new Button(ctx);
        zoomOutButton.setText("-");
        zoomOutButton.setWidth(sizeW);
        zoomOutButton.setHeight(sizeH);
        
        // add zoom buttons to map view
        mMainView.setClipChildren(false);
        mMainView.setClipToPadding(false);
        // The size given here is later replaced by the layout params that carry the gravity, set
        // below.
        mMainView.addView( zoomInButton, sizeW, sizeH );
        mMainView.addView( zoomOutButton, sizeW, sizeH );
        mMainView.setZoomButtons(zoomInButton, zoomOutButton);
        
        // size and place zoom-in button
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizeW, sizeH);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        zoomInButton.setLayoutParams(params);
        
        // size and place zoom-out button
        
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(sizeW, sizeH);
        params2.gravity = Gravity.LEFT | Gravity.BOTTOM;
        zoomOutButton.setLayoutParams(params2);        

        // if the zoomIn/zoomOut buttons are clicked we have to listen ...
        zoomInButton.setOnClickListener(mMapView);
        zoomOutButton.setOnClickListener(mMapView);
        
        mMainView.setMapView(mMapView);

        String str = Settings.System.getString(ctx.getContentResolver(),
        		         Settings.System.ANDROID_ID);
        // The Android ID is read from system settings and given to the map view as its device ID,
        // and it can be null if the setting is absent.
        mMapView.setDeviceID(str);
        
        return mMainView;
    }
	
	/**
	 * Returns null until createMapView has been called at least once.
	 */
	public static MapView getInterface() {
		return mMapView;
	}
}
