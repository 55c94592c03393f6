/*
 * Acts as the map widget: it draws tiles, routes, POIs and the GPS position, and turns touch, key,
 * location and compass input into map changes. The constructor sizes a tile grid from the display
 * size plus padding and builds a tile controller, a POI container, a category manager and
 * selector, and a rendering engine. Drawing and gestures go to the engine, while geocoding,
 * routing and server POI lookups run as downloads that report through listener callbacks. The
 * engine and the tile controller share one map status object, and the static paddings set by
 * enableCompass feed every size computation. onResume and onPause start and stop downloads,
 * sensors and location updates, and unInit turns drawing and reloading into no-ops for good.
 */
package de.velravik.android.maps.graphics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.velravik.android.maps.GeoAddress;
import de.velravik.android.maps.GeocoderListener;
import de.velravik.android.maps.MapView;
import de.velravik.android.maps.MapViewListener;
import de.velravik.android.maps.MapViewPOIClickListener;
import de.velravik.android.maps.RoutingListener;
import de.velravik.android.maps.controller.GeocoderParser;
import de.velravik.android.maps.controller.ReverseGeocoderParserSimple;
import de.velravik.android.maps.controller.TileEvent;
import de.velravik.android.maps.controller.iwDownloadManager;
import de.velravik.android.maps.input.UserInputController;
import de.velravik.android.maps.input.UserInputControllerFroyo;
import de.velravik.android.maps.input.UserInputControllerI;
import de.velravik.android.maps.routing.RouteParser;
import de.velravik.android.maps.utils.ProjectedPoint;
import de.velravik.config.BuildConfig;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.mobile.maps.caching.MapSuiteDBFuncts;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.controller.MSConfManager;
import de.velravik.mobile.maps.controller.iwMapStatus;
import de.velravik.mobile.maps.controller.iwTileController;
import de.velravik.mobile.maps.poi.POI;
import de.velravik.mobile.maps.poi.POICategory;
import de.velravik.mobile.maps.poi.POICategoryDefaultLoader;
import de.velravik.mobile.maps.poi.POICategoryLoader;
import de.velravik.mobile.maps.poi.POICategoryManager;
import de.velravik.mobile.maps.poi.POICategorySelector;
import de.velravik.mobile.maps.poi.POIContainer;
import de.velravik.mobile.maps.tiles.MapTile;
import de.velravik.mobile.maps.utils.POIExtractorForJson;
import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.iwPoint;
import de.velravik.mobile.maps.utils.iwPointF;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Registers itself for zoom-button clicks, location updates and accelerometer and magnetometer
 * readings, and receives tile update events from its tile controller.
 */
public class MapViewImpl extends View implements MapView, View.OnClickListener, LocationListener, SensorEventListener {

	/**
	 * True while this view is registered with the location manager; startstopGps and onPause keep
	 * it in step, and isShowingGpsPosition reports it.
	 */
	private boolean mGpsListenerActive = false;
	/**
	 * Holds the state last requested through setShowGpsPosition, so that onResume can restart
	 * location updates after onPause has stopped them.
	 */
	private boolean mEnableGpsPosition = false;
	/**
	 * Set once by unInit and never cleared; onDraw, reload and the configuration callback check it
	 * so they do nothing after teardown.
	 */
	private boolean mUninit = false;

	/**
	 * Extra pixels added to the view size so that a rotated map still covers the screen corners;
	 * enableCompass sets them, and as statics they apply to every instance.
	 */
	public static int VIEW_PADDING_X = 0;
	public static int VIEW_PADDING_Y = 0;
	
	private boolean useHDTiles = false;

	private Context context;

	/**
	 * Distance in pixels from the bottom of the status bar to the top of the content area,
	 * recomputed on each size change and subtracted from the rotation pivot in identifyObject.
	 */
	public static int TITLE_BAR_HEIGHT = 0;

	private MapViewMain mMainView;
	
	/**
	 * Radius in Pixel used for click-operations.
	 */
	private int mClickRadius = 30;
	
	/**
	 * Mean of the horizontal and vertical DPI, but getDisplayDPI only returns it once HD tiles
	 * have been enabled.
	 */
	private int mDisplayDPI = -1;
	
	/**
	 * True when the longer display side exceeds 800 pixels; it forces zoom 16 for map type 3 and
	 * is passed to each new download manager.
	 */
	private boolean mIsLargeView = false;

	public TextView mCopyrightView;
	private MapViewListener mMapViewListener;
	MapViewPOIClickListener mMapViewPOIClickListener;

	private MapSuiteDBFuncts dbHelper;

	/**
	 * -1 means no earlier switch has happened, and notifyMapTypeChanged only rolls back when this
	 * is zero or more.
	 */
	private byte previousMapType = -1;
	private int previousZoomLevel = 0;

	private iwTileController mTileController;
	private iwMapStatus mMapStatus;
	private POIContainer mPOIs;
	private POICategoryManager mPOICatMng;
	private POICategorySelector mPOICatSelector;
	private MapRenderingEngine mMapRenderingEngine;
	private UserInputControllerI mUserInputController;

	public MapViewImpl(Context ctx) {
		super(ctx);
		this.context = ctx;
		// The tile database stays open for the whole life of the view; emptyPersistentCache uses
		// it and unInit closes it.
		this.dbHelper = MapSuiteDBFuncts.getInstance(context).open();

		// create tiles covering the whole screen and a surrounding ring with
		// the size of one tile
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int hpixels = metrics.widthPixels;
		int vpixels = metrics.heightPixels;

		// The padding is added before the tile count is computed, so the grid also covers the area
		// that comes into view when the map is rotated.
		hpixels = hpixels + VIEW_PADDING_X;
		vpixels = vpixels + VIEW_PADDING_Y;

		// For example, an xdpi of 300 and a ydpi of 320 give (320 + 300) / 2 = 310.
		mDisplayDPI = (int)((metrics.ydpi + metrics.xdpi)/2.0f);
		
		if(Math.max(metrics.widthPixels, metrics.heightPixels) > 800) {
			mIsLargeView = true;
		}
		
		// Rounds up to whole tiles and then adds one more; with 256-pixel tiles and 720 pixels,
		// (720 + 255) / 256 = 3, plus one gives 4 columns.
		int htiles = ((hpixels + iwMapsConstants.TILE_HORZ_PIXELS - 1) / iwMapsConstants.TILE_HORZ_PIXELS) + 1;
		int vtiles = ((vpixels + iwMapsConstants.TILE_VERT_PIXELS - 1) / iwMapsConstants.TILE_VERT_PIXELS) + 1;

		mTileController = new iwTileController(this, htiles, vtiles, new iwPoint(hpixels, vpixels));
		mTileController.addListener(this);
		float density = metrics.density;
		// The 30-pixel default is scaled by screen density, so a density of 2.0 gives a 60-pixel
		// radius; this also passes the radius to the tile controller.
		setPoiClickRadius((int) (mClickRadius * density));
		// The same status object is shared with the tile controller, so a zoom or center change
		// made here is seen by tile loading and by the engine.
		mMapStatus = mTileController.mMapStatus;

		mPOIs = new POIContainer();

		mPOICatMng = new POICategoryManager();
		mPOICatSelector = new POICategorySelector(mPOICatMng);
		POICategoryLoader poiLoader = new POICategoryDefaultLoader(mPOICatMng);
		poiLoader.load();

		mMapRenderingEngine = new MapRenderingEngine(this, mTileController, mMapStatus, mPOIs, mPOICatSelector);
		mMapRenderingEngine.setDrawPOIs(true);

		// Devices below Froyo get the older input controller; both receive this view and the
		// engine.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			mUserInputController = new UserInputController(ctx, this, this.mMapRenderingEngine);	
		} else {
			mUserInputController = new UserInputControllerFroyo(ctx, this, this.mMapRenderingEngine);	
		}
		
		setFocusable(true);
		setFocusableInTouchMode(true);

		mCopyrightView = new TextView(ctx);
		mCopyrightView.setGravity(Gravity.CENTER);

		mMapViewListener = null;

		// The sensors are only looked up here; registerSensorListener registers for them later,
		// when the compass or map rotation is on.
		SensorManager mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}
	
	/**
	 * Returns the version of the API.
	 */
	@Override
	public String getVersion() {
		return "2.3.8";
	}

	@Override
	public String getDescription() {
		// The year is read each time the method is called, so the notice follows the current
		// calendar year.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		return "iwMaps API " + getVersion() + "\n" + " \u00A9 " + year + " by Examplesoft, Sampletown";
	}

	public Context getMapViewContext() {
		return this.context;
	}

	/**
	 * calcRoute later reads this ID back through the tile controller for its route request.
	 */
	public final void setDeviceID(String id) {
		this.mTileController.setDeviceID(id);
	}

	/**
	 * Sets the MapMainView.
	 * 
	 * @param v
	 *            The MapViewMain.
	 */
	public void setMainView(MapViewMain v) {
		// A null view is only stored; updateCopyrightView, setViewOrder and onClick read the zoom
		// buttons from mMainView without a null check, so a non-null main view must be set before
		// the first size change or click.
		mMainView = v;
		if (mMainView != null) {
			mMainView.addView(mCopyrightView);
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			mCopyrightView.setLayoutParams(layout);
			mCopyrightView.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Sets the MapViewListener.
	 * 
	 * @param l
	 *            The Listener.
	 */
	@Override
	public void setListener(MapViewListener l) {
		mMapViewListener = l;
	}

	/**
	 * Gets the MapViewListener.
	 * 
	 * @return MapViewListener
	 */
	@Override
	public MapViewListener getListener() {
		return mMapViewListener;
	}

	public final POICategorySelector getPOICategorySelector() {
		return mPOICatSelector;
	}

	/**
	 * Regular tiles take their notice from the map configuration once it exists; otherwise the
	 * fixed per-type texts in the single-argument overload are used.
	 */
	private String getCopyrightText(byte mapType, int zoomLevel) {
		String copyrightText;
		if (MapTile.isRegularTile(mapType) && (MSConfManager.getInstance() !=null )) {
			copyrightText = MSConfManager.getInstance().getCopyright(mapType, zoomLevel);
		} else {
			copyrightText = getCopyrightText(mapType);
		}
		return copyrightText;
	}
	
	/**
	 * The notice width is the padded view width minus two zoom-button widths and an 8-pixel
	 * margin; for example a 720-pixel view with 80-pixel buttons gives 720 - 160 - 8 = 552.
	 */
	private void updateCopyrightView() {
		int width;
		
		byte mapType = getMapType();
		String copyrightText = getCopyrightText(mapType, mTileController.mMapStatus.getZoomLevel());

		mCopyrightView.setText(copyrightText);
		width = getWidth() + VIEW_PADDING_X;

		int bnWidth = 0;
		Button zoomBn = mMainView.getZoomInButton();
		if (zoomBn != null) {
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) zoomBn.getLayoutParams();
			bnWidth = p.width;
		}
		width -= bnWidth * 2;

		width -= 8;
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mCopyrightView.getLayoutParams();
		layout.width = width;
		layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mCopyrightView.setLayoutParams(layout);
		mCopyrightView.setWidth(width);

		mCopyrightView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
	}

	private void setViewOrder() {
		if (mCopyrightView != null)
			mCopyrightView.bringToFront();
		Button zoomBn = mMainView.getZoomInButton();
		if (zoomBn != null)
			zoomBn.bringToFront();
		zoomBn = mMainView.getZoomOutButton();
		if (zoomBn != null)
			zoomBn.bringToFront();
	}

	private void notifyZoomLevel(int zoomlevel) {
		if (mMapViewListener != null)
			mMapViewListener.zoomExecuted(zoomlevel);
	}

	/**
	 * On failure the previous type and zoom are restored before the listener hears of it; the zoom
	 * is copied first because changeMapType overwrites previousZoomLevel with the current zoom.
	 */
	public void notifyMapTypeChanged(boolean successful) {
		if (successful == false) {
			if (previousMapType >= 0) {
				int zoomLevel = previousZoomLevel;
				changeMapType(previousMapType);
				setZoom(zoomLevel);
			}
		}
		if (mMapViewListener != null)
			mMapViewListener.mapTypeChanged(successful);
	}

	/**
	 * The engine gets both the padded size and the real size, and its origin is moved left and up
	 * by half the padding so the enlarged area stays centered. The status size and the tile grid
	 * are updated before the reload, so new tiles are requested for the new grid. The cast
	 * requires the view to have been created with an Activity context.
	 */
	private void applySizeChangeRules(int w, int h) {
		int realWidth = w;
		int realHeight = h;
		w = w + VIEW_PADDING_X;
		h = h + VIEW_PADDING_Y;
		int htiles = ((w + iwMapsConstants.TILE_HORZ_PIXELS - 1) / iwMapsConstants.TILE_HORZ_PIXELS) + 1;
		int vtiles = ((h + iwMapsConstants.TILE_VERT_PIXELS - 1) / iwMapsConstants.TILE_VERT_PIXELS) + 1;
		mMapRenderingEngine.setViewParams(getLeft() - VIEW_PADDING_X/2, getTop() - VIEW_PADDING_Y/2, w, h, realWidth, realHeight);
		mMapStatus.setViewSize(w, h);
		mTileController.resetSize(htiles, vtiles);
		setTitleBarHeight((Activity)MapViewImpl.this.getContext());
		updateCopyrightView();
		setViewOrder();
		reload();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applySizeChangeRules(w, h);
	}
	
	/**
	 * The visible frame's top is the status bar height, and the content view's top minus that
	 * leaves the height of the title bar.
	 */
	private void setTitleBarHeight(Activity _activity) {
		Window window = _activity.getWindow();
		Rect rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect); 
		int statusBarHeight = rect.top; 
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();	
		TITLE_BAR_HEIGHT = contentViewTop - statusBarHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// After unInit nothing is drawn, even if a posted redraw is still pending.
		if(!mUninit) {
			mMapRenderingEngine.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return mUserInputController.onTouchEvent(me);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return mUserInputController.onTrackballEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUserInputController.onKeyUp(keyCode, event);
	}

	@Override
	public void refresh() {
		postInvalidate();
	}

	/**
	 * When the map is rotated, the drag vector is turned by the azimuth so the map moves the way
	 * the finger did; with an azimuth of π/2, a drag of (10, 0) becomes (0, 10).
	 */
	@Override
	public void move(float x, float y) {
		if(this.mMapRenderingEngine.isRotateMapEnabled()) {
			float rad = this.mMapRenderingEngine.getAzimuth();
			float x_ = (float) Math.cos(rad) * x - (float) Math.sin(rad) * y;
			float y_ = (float) Math.sin(rad) * x + (float) Math.cos(rad) * y;		
			this.mMapRenderingEngine.move(x_, y_);
		} else {
			this.mMapRenderingEngine.move(x, y);
		}
		refresh();
	}
	
	/**
	 * Applies the same rotation to a fling's velocity as move does, but leaves the redraw to the
	 * engine.
	 */
	@Override
	public void slide(float velocityX, float velocityY) {
		if(this.mMapRenderingEngine.isRotateMapEnabled()) {
			float rad = this.mMapRenderingEngine.getAzimuth();
			float velocityX_ = (float) Math.cos(rad) * velocityX - (float) Math.sin(rad) * velocityY;
			float velocityY_ = (float) Math.sin(rad) * velocityX + (float) Math.cos(rad) * velocityY;
			this.mMapRenderingEngine.slide(velocityX_, velocityY_);
		} else {
			this.mMapRenderingEngine.slide(velocityX, velocityY);
		}
	}
	
	public iwTileController getTileController() {
		return mTileController;
	}

	public MapRenderingEngine getMapRenderingEngine() {
		return this.mMapRenderingEngine;
	}

	@Override
	public void zoomIn() {
		// The listener is told the status level plus one, and only when the status does not report
		// maximum zoom-in.
		mMapRenderingEngine.zoomIn();
		if (!mMapStatus.isMaxZoomIn()) {
			notifyZoomLevel(mMapStatus.getZoomLevel() + 1);
		}
	}

	@Override
	public void zoomIn(int centerX, int centerY) {
		mMapRenderingEngine.zoomIn(centerX, centerY);
		if (!mMapStatus.isMaxZoomIn()) {
			notifyZoomLevel(mMapStatus.getZoomLevel() + 1);
		}
	}

	/**
	 * This overload posts a redraw itself, while the overload with a focus point leaves that to
	 * the engine.
	 */
	@Override
	public void zoomByFactor(float factor) {
		this.mMapRenderingEngine.zoomByFactor(factor);
		postInvalidate();	
	}
	
	@Override
	public void zoomByFactor(int x, int y, float factor) {
		this.mMapRenderingEngine.zoomByFactor(x, y, factor);
	}
	
	@Override
	public void zoomOut() {
		mMapRenderingEngine.zoomOut();
		if (!mMapStatus.isMaxZoomOut()) {
			notifyZoomLevel(mMapStatus.getZoomLevel() - 1);
		}
	}

	/**
	 * Type 3 skips the configuration check and forces zoom 16 on large screens. Any other type
	 * without a configuration is reported as failed and the map is left unchanged. Every switch
	 * remembers the current zoom.
	 */
	@Override
	public void changeMapType(byte type) {
		// The configuration check runs before any state changes, so a failed switch leaves the
		// type, the zoom and previousMapType as they were.
		if (type != 3) {
			if (!MSConfManager.getInstance().hasConfForMapType(type)) {
				if (mMapViewListener != null)
					mMapViewListener.mapTypeChanged(false);
				return;
			}
			previousZoomLevel = getZoom();
		} else {
			previousZoomLevel = getZoom();
			if(isLargeView()) {
				setZoom(16);				
			}
		}
		// The outgoing type is captured before the engine switches, which is what
		// notifyMapTypeChanged rolls back to.
		previousMapType = getMapType();
		mMapRenderingEngine.changeMapType(type);

		if (type != 3) {
			this.mCopyrightView.setText(getCopyrightText(getMapType(), mTileController.mMapStatus.getZoomLevel()));
			refresh();
			notifyMapTypeChanged(true);
		}
	}

	public boolean isLargeView() {
		return this.mIsLargeView;
	}
	
	@Override
	public void reload() {
		if(!mUninit) {
			mMapRenderingEngine.updateTiles();
		}
	}

	/**
	 * Called when tiles have been updated. The redraw is posted, so this may
	 * be called from outside the UI-Thread.
	 */
	@Override
	public void UpdateEvent(TileEvent event) {
		// refresh posts the redraw, so tile threads can call this.
		refresh();
	}

	/**
	 * Sets the center of the map at the given position in meters (mercator
	 * projection). After changing the center of the map, the map should be
	 * redrawn with 'reload()'.
	 * 
	 * @param x
	 *            position in x-direction in meters
	 * @param y
	 *            position in y-direction in meters
	 */
	@Override
	public void setCenter(float x, float y) {
		// Only the camera center changes; no reload or redraw happens here.
		mMapRenderingEngine.mMapCam.setCenterMC(x, y);
	}

	/**
	 * Projection type 2 converts the point to WGS84 first and then reuses setCenterWGS84; if that
	 * projection fails, the center is left unchanged.
	 */
	@Override
	public void setCenterLCC(float x, float y) {
		ProjectedPoint point = new ProjectedPoint();
		point.mProjectionType = 2;
		point.setPoint(new iwPointF(x, y));
		point.projectMapToWGS();

		if (point.isProjected()) {
			iwPointF projected = point.getPoint();
			setCenterWGS84(projected.mX, projected.mY);
		}
	}

	/**
	 * Sets the center of the map at the given position in coordinates (geoid
	 * WGS84). The coordinates are in the order longitude/latitude. After
	 * changing the center of the map the map should be redrawn with
	 * 'reload()'.
	 * 
	 * @param x float to indicate longitude coordinate to which the map should center
	 * @param y float to indicate latitude coordinate to which the map should center
	 */
	@Override
	public void setCenterWGS84(float x, float y) {
		ProjectedPoint point = new ProjectedPoint();
		point.mProjectionType = 0;
		point.setPoint(new iwPointF(x, y));
		point.projectWGSToMap();
		// A failed projection changes nothing; on success the oblique view is invalidated before
		// the reload so oblique tiles are fetched for the new center.
		if (point.isProjected()) {
			iwPointF projected = point.getPoint();
			mMapRenderingEngine.mMapCam.setCenterMC(projected.mX, projected.mY);
			if (mMapStatus.isObliqueMode()) {
				mMapRenderingEngine.invalidateObliqueView();
			}
			reload();
		}
	}

	/**
	 * Returns the center of the map in coordinates (geoid WGS84). The
	 * coordinates are in the order longitude/ latitude. The coordinate
	 * reference system is WGS84.
	 */
	@Override
	public iwPointF getCenter() {
		ProjectedPoint point = new ProjectedPoint();
		point.mProjectionType = 0;
		point.setPoint(mMapRenderingEngine.mMapCam.getCenterMC());
		point.projectMapToWGS();
		// Returns null when the camera center cannot be projected back to WGS84.
		return point.isProjected() ? point.getPoint() : null;
	}

	@Override
	public void setZoom(int level) {
		mMapStatus.setZoomLevel(level);
		// The listener gets the level read back from the status rather than the argument.
		notifyZoomLevel(mMapStatus.getZoomLevel());
	}

	@Override
	public int getZoom() {
		return mMapStatus.getZoomLevel();
	}

	/**
	 * Sets the radius which is used for all click-operations in pixels.
	 * The radius is used for selecting POI by clicking and will be
	 * considered when requesting the map-server of symbols around a clicked
	 * position.
	 * 
	 * @param radius
	 *            The radius which defines a circle around a clicked position.
	 */
	@Override
	public void setPoiClickRadius(int radius) {
		mClickRadius = radius;
		// The tile controller keeps its own copy of the radius for server-side lookups around a
		// clicked point.
		mTileController.setClickRadius(radius);
	}

	@Override
	public int identifyObject(int x, int y) {

		// Local POIs are checked first, and their ID is the only result the method returns.
		// Otherwise, when categories are selected, the server is queried in the background and the
		// answer goes to the POI click listener. Waypoints are checked in both cases, so one click
		// can report a POI and a waypoint; -1 means no local POI was hit.
		int modClickRadius = mClickRadius;
		if(this.mMapRenderingEngine.isRotateMapEnabled()) {
			float rad = this.mMapRenderingEngine.getAzimuth();
			float xt = x;
			float yt = y;
			float xcenter = this.mMapRenderingEngine.getPivotPointF().mX;
			// The pivot's Y is moved up by the title bar height, so the click is turned about the
			// same point the map is drawn around.
			float ycenter = this.mMapRenderingEngine.getPivotPointF().mY - TITLE_BAR_HEIGHT;

			xt -= xcenter;
			yt -= ycenter;

			float xRotated = (int)((float) Math.cos(rad) * xt - (float) Math.sin(rad) * yt);
			yt = (int)((float) Math.sin(rad) * xt + (float) Math.cos(rad) * yt);
			xt = xRotated;

			xt += xcenter;
			yt += ycenter;

			x = (int)xt;
			y = (int)yt;
			
			// Rotated maps get a wider target; a 60-pixel radius becomes 150 pixels.
			modClickRadius = (int)(modClickRadius * 2.5);
		}

		iwPointF clickPointMC = mMapStatus.calcMapCoordinate(new iwPoint(x, y));
		// Converts the pixel radius to map meters using the horizontal scale; 150 pixels at 2
		// meters per pixel is 300 meters.
		int clickRadius = (int) (modClickRadius * mMapStatus.mMeterPerPixel.mX);
		POI actPOI = mPOIs.clickedPOI(clickPointMC, clickRadius);
		int id = -1;
		if (actPOI != null) {
			showPOIInfoDialog(actPOI);
			id = actPOI.getID();
		} else if (mPOICatSelector.isSelectionAvailable()) {
			String url = mTileController.getPoiIndentificationQuery(clickPointMC);
			// The request runs in the background, so its result arrives after this method has
			// returned -1. Only the first POI found is reported, and download errors are ignored.
			DownloadTask download = new DownloadTask(new DownloadListener() {

				@Override
				public void downloadFinished(String httpResponse, Object data) {
					if (httpResponse != null) {
						Collection<POI> pois = getPOIObjectsFromJSON(httpResponse);
						if (pois != null) {
							Iterator<POI> poiIter = pois.iterator();
							if (poiIter.hasNext()) {
								POI poi = poiIter.next();
								showPOIInfoDialog(poi);
							}
						}
					}
				}

				@Override
				public void downloadError(int errorCode, Object data) {
				}
			});
			download.startDownload(url);
		}

		// Waypoints are compared in screen pixels against the possibly rotated click point. The
		// nearest one within the radius wins, and when distances are equal the later waypoint
		// replaces the earlier one.
		if(this.mMapViewPOIClickListener != null && this.mMapRenderingEngine.getWaypoints() != null) {
			WayPointInfo wpic = null;
			float mindist = Float.MAX_VALUE;
			for(WayPointInfo wpi : this.mMapRenderingEngine.getWaypoints()) {
				float veclen = (float)Math.sqrt((wpi.position.x-x)*(wpi.position.x-x)+(wpi.position.y-y)*(wpi.position.y-y));

				if(veclen <= modClickRadius) {
					mindist = Math.min(mindist, veclen);
					if(mindist == veclen) {
						wpic = wpi;
					}
				}
			}

			if(wpic != null) {
				this.mMapViewPOIClickListener.onWaypointClicked(wpic.index);
			}
		}
		
		return id;
	}

	private void showPOIInfoDialog(POI actPOI) {
		if (this.mMapViewPOIClickListener != null) {
			this.mMapViewPOIClickListener.onPOIClicked(actPOI);
		}
	}

	@Override
	public int insertPOI(POI poi) {
		return mPOIs.insertPOI(poi);
	}

	@Override
	public void removeAllPOIs() {
		mPOIs.removeAllPOI();
	}

	@Override
	public void removePOI(int id) {
		mPOIs.removePOI(id);
	}

	/**
	 * zoom in and out
	 */
	@Override
	public void onClick(View v) {
		if (v == mMainView.getZoomInButton()) {
			zoomIn();
		} else if (v == mMainView.getZoomOutButton()) {
			zoomOut();
		}
	}

	/**
	 * gets the current MapType
	 */
	@Override
	public byte getMapType() {
		return (byte) mMapStatus.mMapType;
	}

	/**
	 * Fixed notices for each map type; the road map's text depends on whether the server is in OSM
	 * mode, and unknown types get an empty string.
	 */
	private String getCopyrightText(byte mapType) {
		String s = "";
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);

		switch (mapType) {
		case iwMapsConstants.MAPTYPE_ROADMAP:
			if (mTileController.mServerInfo.isOSM()) {
				s = "\u00A9 " + year + " Examplesoft / OpenStreetMap and Contributors (CC-BY-SA)";
			}
			else {
				s = "\u00A9 " + year + " Map and Route, Geocontent, Microsoft, NAVTEQ, Examplesoft";
			}
			break;
		case iwMapsConstants.MAPTYPE_AIR:
			s = "\u00A9 " + year + " Map and Route, Geocontent, Microsoft, NAVTEQ, Examplesoft";
			break;
		case iwMapsConstants.MAPTYPE_HYBRID:
			s = "\u00A9 " + year + " Map and Route, Geocontent, Microsoft, NAVTEQ, Examplesoft";
			break;
		case iwMapsConstants.MAPTYPE_OBLIQUE:
			s = "\u00A9 " + year + " Map and Route, Blom ASA, Examplesoft";
			break;
		default:
			s = "";
			break;
		}
		return s;
	}

	@Override
	public void geocodeAddress(GeoAddress address, GeocoderListener listener) {
		// The parser is final because the download callback parses with it once the response
		// arrives.
		final GeocoderParser parser = new GeocoderParser();
		parser.setStartAddress(address);

		String url = parser.getGeocoderSimpleUrl(mTileController.mServerInfo.getSimpleGeocoder());

		DownloadTask download = new DownloadTask(new DownloadListener() {

			@Override
			public void downloadFinished(String httpResponse, Object data) {

				// A parse exception reports null, as does a failed download.
				try {
					// A parse exception gives null to the listener, as does a download error; a
					// null listener is skipped.
					GeoAddress addressResult = parser.parseString(httpResponse);
					if (listener != null) {
						listener.GeocoderResult(addressResult);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.GeocoderResult(null);
					}
				}
			}

			@Override
			public void downloadError(int errorCode, Object data) {
				if (listener != null) {
					listener.GeocoderResult(null);
				}
			}
		});

		download.startDownload(url);
	}

	@Override
	public void calcRoute(Vector<GeoAddress> addresses, final RoutingListener listener) {
		// Only geocoded addresses become route stations; each address that is not geocoded
		// triggers its own routingFinished(null) call, and the loop goes on.
		Vector<GeoAddress> geocoded = new Vector<GeoAddress>();
		for (int i = 0; i < addresses.size(); i += 1) {
			GeoAddress actAddress = addresses.elementAt(i);
			if (!actAddress.isGeocoded()) {
				if (listener != null) {
					listener.routingFinished(null);
				}
			} else {
				geocoded.addElement(actAddress);
			}
		}
		final RouteParser parser = new RouteParser(mTileController.getDeviceID());
		parser.setStations(geocoded);
		parser.setMapStatus(mTileController.mMapStatus);

		// Old route tiles and the route cache are dropped before the request, so the previous
		// route disappears whether or not the new one succeeds.
		mMapRenderingEngine.resetRouteTiles();
		mTileController.clearRouteCache();

		String url = parser.getCalcRouteUrl(mTileController.mServerInfo.getRoutingServer());

		DownloadTask download = new DownloadTask(new DownloadListener() {
			@Override
			public void downloadFinished(String httpResponse, Object data) {
				// A parse failure leaves mActRoute null, which enableRouteDisplay and
				// showWaypointRegion treat as having no route.
				mMapStatus.mActRoute = parser.parseString(httpResponse);
				if (mMapStatus.mActRoute == null) {
					if (listener != null) {
						listener.routingFinished(null);
					}
					return;
				}
				mMapStatus.setRouteName(mMapStatus.mActRoute.mID);

				// Records the host that served the route together with the route's ID in the map
				// status.
				mMapStatus.setRouteHostIP(mTileController.mDownloadManager.getHostAddress());

				if (listener != null) {
					listener.routingFinished(mMapStatus.mActRoute);
				}
			}

			@Override
			public void downloadError(int errorCode, Object data) {
				if (listener != null) {
					listener.routingFinished(null);
				}
			}
		});
		download.startDownload(url);
	}

	@Override
	public void setRouteParameters(int speedProfile, int routeType) {
		mMapStatus.mSpeedProfileType = speedProfile;
		mMapStatus.mRouteType = routeType;
	}

	@Override
	public void setObliqueViewDirection(int direction) {
		// The direction is cast to a byte; the view is only invalidated and reloaded while the
		// oblique map type is shown.
		mMapRenderingEngine.mMapCam.setObliqueDirection((byte) direction);
		if (getMapType() == iwMapsConstants.MAPTYPE_OBLIQUE) {
			mMapRenderingEngine.invalidateObliqueView();
			reload();
		}
	}

	@Override
	public void reverseGeocodeAddress(iwPointF geoPoint, int coordinateType, int noOfHits, final GeocoderListener listener) {
		final ReverseGeocoderParserSimple parser = new ReverseGeocoderParserSimple();
		// Type 0 passes the point without the WGS84 flag, type 1 marks it as WGS84, and type 2
		// treats it as a screen pixel and converts it to map coordinates. Any other value leaves
		// the parser without a point.
		switch (coordinateType) {
		case 0:
			parser.setPoint(geoPoint);
			break;
		case 1:
			parser.setPoint(geoPoint);
			parser.setWGS84();
			break;
		case 2:
			iwPointF clickPointMC = mMapStatus.calcMapCoordinate(new iwPoint((int) geoPoint.mX, (int) geoPoint.mY));
			parser.setPoint(clickPointMC);
			break;
		}
		parser.setNoOfHits(noOfHits);

		String url = parser.getReverseGeocodeUrl(mTileController.mServerInfo.getSimpleReverseGeocoder());

		DownloadTask download = new DownloadTask(new DownloadListener() {

			@Override
			public void downloadFinished(String httpResponse, Object data) {
				try {
					GeoAddress address = parser.parseString(httpResponse);
					if (listener != null) {
						listener.GeocoderResult(address);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.GeocoderResult(null);
					}
				}
			}

			@Override
			public void downloadError(int errorCode, Object data) {
				if (listener != null) {
					listener.GeocoderResult(null);
				}
			}
		});

		download.startDownload(url);
	}
	@Override
	public void hidePOICategory(int id) {
		// Hiding only needs a redraw, while showPOICategory reloads because newly selected
		// categories may need tiles fetched.
		mPOICatSelector.deselectByID(id);
		refresh();
	}
	@Override
	public void hidAllPOIs() {
		// Besides deselecting every category, this also clears the cached POI data, so showing a
		// category afterwards fetches it again.
		if (mPOICatSelector != null) {
			mPOICatSelector.deselectAll();
			this.mTileController.getMapCache().clearPOICache();
			refresh();
		}
	}
	@Override
	public void showPOICategory(int id) {
		mPOICatSelector.selectByID(id);
		reload();
	}

	/**
	 * Returns null when extraction fails, and callers check for that; categories are matched
	 * through the manager and the current selector.
	 */
	private Collection<POI> getPOIObjectsFromJSON(String input) {
		Vector<POI> pois = new Vector<POI>();
		POIExtractorForJson poiExtractor = new POIExtractorForJson(input, pois, mPOICatMng, getPOICategorySelector());
		if (!poiExtractor.extract()) {
			pois = null;
		}
		return pois;
	}

	@Override
	public Collection<POICategory> getPOICategories() {
		return (mPOICatMng != null) ? mPOICatMng.getCategories() : null;
	}

	@Override
	public void zoomToRect(float upperLeftX, float upperLeftY, float lowerRightX, float lowerRightY) {
		// Projects both WGS84 corners to map coordinates and hands them to zoomToRectMercator; the
		// projection results are used without checking isProjected.
		ProjectedPoint upperLeft = new ProjectedPoint();
		upperLeft.setPoint(new iwPointF(upperLeftX, upperLeftY));
		upperLeft.mProjectionType = 0;
		upperLeft.projectWGSToMap();

		ProjectedPoint lowerRight = new ProjectedPoint();
		lowerRight.setPoint(new iwPointF(lowerRightX, lowerRightY));
		lowerRight.mProjectionType = 0;
		lowerRight.projectWGSToMap();

		zoomToRectMercator(upperLeft.getPoint().mX, upperLeft.getPoint().mY, lowerRight.getPoint().mX, lowerRight.getPoint().mY);
	}

	/**
	 * Centers on the box and adds a 10% margin on each axis. It then tests levels from 20 down to
	 * 1 and keeps the first whose meters per pixel, times the camera size, cover both extents; if
	 * none fit, level 10 is used. Because absolute differences and averages are used, the corners
	 * may come in either order. For a 1000-meter-wide box, the chosen level must cover 1100 meters
	 * across the view.
	 */
	public void zoomToRectMercator(float upperLeftX, float upperLeftY, float lowerRightX, float lowerRightY) {
		float xMin = upperLeftX;
		float xMax = lowerRightX;
		float yMin = lowerRightY;
		float yMax = upperLeftY;
		mMapStatus.mCenterMap.set((xMin + xMax) / 2.f, (yMin + yMax) / 2.f);

		float distanceX = 1.1f * Math.abs(xMax - xMin);
		float distanceY = 1.1f * Math.abs(yMax - yMin);
		int zoomMin = 1;
		int zoomMax = 20;
		int newZoomLevel = 10;
		for (int z = zoomMax; z >= zoomMin; z--) {
			float meterPerPixel = mMapStatus.getTileEdgeLengthMeters(z) / 256.0f;
			float coveredWidth = meterPerPixel * mMapRenderingEngine.mMapCam.getWidth();
			float coveredHeight = meterPerPixel * mMapRenderingEngine.mMapCam.getHeight();
			if (coveredWidth >= distanceX && coveredHeight >= distanceY) {
				newZoomLevel = z;
				break;
			}
		}

		setZoom(newZoomLevel);
		invalidate();
		reload();
	}

	@Override
	public void getVisibleBoxMC(iwPointF upperLeft, iwPointF lowerRight) {
		// Map Y grows upward, so the upper-left corner has the larger Y. With center (1000, 2000),
		// 2 meters per pixel and a 720×1280 view, the corners are (280, 3280) and (1720, 720).
		iwPointF center = mMapStatus.mCenterMap;

		float meterPerPixel = mMapStatus.getTileEdgeLengthMeters(getZoom()) / 256.0f;
		float coveredWidth = meterPerPixel * mMapRenderingEngine.mMapCam.getWidth();
		float coveredHeight = meterPerPixel * mMapRenderingEngine.mMapCam.getHeight();
		upperLeft.mX = center.mX - coveredWidth / 2;
		upperLeft.mY = center.mY + coveredHeight / 2;
		lowerRight.mX = center.mX + coveredWidth / 2;
		lowerRight.mY = center.mY - coveredHeight / 2;
	}

	@Override
	public void enableRouteDisplay(boolean enable, boolean zoomToRoute) {
		enableRouteDisplay(enable, zoomToRoute, false);
	}
	
	@Override
	public void enableRouteDisplay(boolean enable, boolean zoomToRoute, boolean showWaypoints) {
		// Without a route or its description nothing changes, not even the redraw.
		if (mMapStatus.mActRoute != null && mMapStatus.mActRoute.mDescription != null) {
			mMapStatus.enableRoute(enable, showWaypoints);
		} else {
			return;
		}
		// The route extent is passed as upper-left (xMin, yMax) and lower-right (xMax, yMin),
		// matching zoomToRectMercator's corner order.
		if (enable && zoomToRoute) {
			float xMin = mMapStatus.mActRoute.mExtendMinX;
			float xMax = mMapStatus.mActRoute.mExtendMaxX;
			float yMin = mMapStatus.mActRoute.mExtendMinY;
			float yMax = mMapStatus.mActRoute.mExtendMaxY;
			zoomToRectMercator(xMin, yMax, xMax, yMin);
		}
		invalidate();
		reload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// MIN_VALUE is the marker for a missing key. The zoom is restored before the map type and
		// the center, and the center is only restored when exactly two values were saved.
		if (savedInstanceState.getInt("zoomLevel", Integer.MIN_VALUE) != Integer.MIN_VALUE) {
			setZoom(savedInstanceState.getInt("zoomLevel"));
		}
		if (savedInstanceState.getByte("mapType", Byte.MIN_VALUE) != Byte.MIN_VALUE) {
			mMapStatus.setupMapType(savedInstanceState.getByte("mapType"));
		}
		if (savedInstanceState.getFloatArray("mapCenterMC") != null) {
			float[] coords = savedInstanceState.getFloatArray("mapCenterMC");
			if (coords.length == 2) {
				setCenter(coords[0], coords[1]);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the map status center, zoom and type under the keys onCreate reads, then drops
		// every pending download task.
		float[] coords = new float[2];
		coords[0] = mMapStatus.mCenterMap.mX;
		coords[1] = mMapStatus.mCenterMap.mY;
		outState.putFloatArray("mapCenterMC", coords);
		outState.putInt("zoomLevel", mMapStatus.getZoomLevel());
		outState.putByte("mapType", (byte) mMapStatus.mMapType);
		mTileController.mDownloadManager.clearAllTAsks();

	}

	@Override
	public void setCacheSize(int regularTileCacheSize, int routeTileCacheSize) {
		mTileController.getMapCache().setCacheSize(regularTileCacheSize, routeTileCacheSize);
	}

	@Override
	public void setPersistentCacheSize(int regularTileCacheSize) {
		mTileController.getPersistedCacheController().setCacheSize(regularTileCacheSize);
	}

	@Override
	public void emptyPersistentCache() {
		// Clears the persistent tile database, unlike setCacheSize, which only sets cache limits.
		dbHelper.delAllCachedTiles();
	}


	/**
	 * The latest accelerometer and magnetometer readings; the azimuth is only computed once both
	 * have arrived.
	 */
	private Sensor mAccelerometer = null;
	private Sensor mMagnetometer = null;
	private float[] mGravity = null;
	private float[] mGeomagnetic = null;
	private boolean isSensorListening = false;

	/**
	 * The flag prevents double registration, and unregistering with only this listener removes
	 * both sensors at once.
	 */
	private void registerSensorListener() {
		if(!this.isSensorListening) {
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
			this.isSensorListening = true;
		}
	}

	private void unregisterSensorListener() {
		if(this.isSensorListening) {
			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(this);
			this.isSensorListening = false;
		}
	}
	
	@Override
	public void onResume() {
		// Each resume builds a fresh download manager before reloading. Location updates restart
		// only when they were requested, and sensors only when the compass or rotation is on.
		this.mTileController.mDownloadManager = new iwDownloadManager(this.mTileController, this.mIsLargeView);
		reload();
		startstopGps(mEnableGpsPosition);
		if(this.mMapRenderingEngine.isCompassEnabled() || this.mMapRenderingEngine.isRotateMapEnabled()) {
			registerSensorListener();
		}
	}

	@Override
	public void onPause() {
		// Held tiles are released and sensor and location updates stopped while paused; onResume
		// starts them again.
		this.mTileController.emptyTiles();
		unregisterSensorListener();
		disableLocationUpdates();
		mGpsListenerActive = false;
	}

	private void startstopGps(boolean bStart) {
		// Asks both the GPS and the network provider for updates at most every 6000 ms with no
		// minimum distance. The active flag is set even when neither provider is enabled.
		if (bStart && !mGpsListenerActive) {
			LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 6000, 0, this);
			}
			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 6000, 0, this);
			}
			mGpsListenerActive = true;
		} else if (!bStart && mGpsListenerActive) {
			// Stopping also hides the GPS marker in the engine before location updates are
			// removed.
			mMapRenderingEngine.enableGpsPosition(false);
			mGpsListenerActive = false;
			disableLocationUpdates();
		}
	}

	private void disableLocationUpdates() {
		LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
	}

	@Override
	public void setShowGpsPosition(int nShow) {
		// Any positive value shows the position; zero or a negative value hides it and stops
		// location updates.
		mEnableGpsPosition = (nShow > 0);
		startstopGps(nShow > 0);
	}

	@Override
	public boolean isShowingGpsPosition() {
		return mGpsListenerActive;
	}

	@Override
	public void setFollowGpsPosition(int nFollow) {
		mMapRenderingEngine.enableFollowGpsPosition(nFollow);
	}

	@Override
	public boolean isFollowingGpsPosition() {
		return mMapRenderingEngine.isFollowingGpsPosition();
	}

	@Override
	public void onLocationChanged(Location location) {

		// Longitude comes first, matching the x/y order used by the projections.
		iwPointF coord1 = new iwPointF((float) location.getLongitude(), (float) location.getLatitude());

		ProjectedPoint p1 = new ProjectedPoint();
		p1.mProjectionType = 0;
		p1.setPoint(coord1);
		p1.projectWGSToMap();

		mMapRenderingEngine.enableGpsPosition(true);
		// A missing accuracy is passed as -1.
		mMapRenderingEngine.setGpsPrecision(location.hasAccuracy() ? location.getAccuracy() : -1);
		boolean bRedraw = mMapRenderingEngine.setGpsPosition((int) p1.getPoint().mX, (int) p1.getPoint().mY);

		// Recenters and reloads only when the engine reports that the new position requires it.
		if (bRedraw) {
			setCenter(p1.getPoint().mX, p1.getPoint().mY);
			reload();
			refresh();
		}
	}

	@Override
	public void setServerSetting(int vnr, int pnr) {
		// The configuration arrives later. Then getMapTypesChanged reflects it, stale persisted
		// tiles are removed, the current map type takes its zoom limits from it and the map is
		// reloaded with the new tile sources.
		MSConfManager msConfMgr = MSConfManager.getInstance(context);
		// Only a map type without a stored configuration has its tiles requested without a URL.
		final boolean requestedWithoutURL = !msConfMgr.hasConfForMapType(getMapType());
		// Replaces any fetch listener set earlier, so only the latest setServerSetting call reacts
		// to the fetched configuration.
		msConfMgr.setFetchMapConfigurationListener(new MSConfManager.FetchMapConfigurationListener() {
			@Override
			public void onPreFetchMapConfiguration() {
			}

			@Override
			public void onPostFetchMapConfiguration(boolean successful) {
				// A map that was uninitialized meanwhile has closed its tile database.
				if (mUninit)
					return;
				mTileController.removeStalePersistedTiles(MSConfManager.getInstance().getMapTypesChanged());
				mMapStatus.setupMapType(getMapType());
				mCopyrightView.setText(getCopyrightText(getMapType(), getZoom()));
				// Tiles still pending were requested without a tile URL; they are asked for again.
				if (requestedWithoutURL)
					mTileController.emptyTiles();
				reload();
				refresh();
			}
		});
		msConfMgr.fetchMSConfV(vnr, pnr, "3");
		// The server info is set up right away, while the configuration fetch above finishes later
		// through its callback.
		mTileController.mServerInfo.initWithVNRPNR(vnr, pnr);
	}

	@Override
	public void setServerSettingOSM(int vnr, int pnr) {
		mTileController.mServerInfo.initOSMWithVNRPNR(vnr, pnr);
	}

	@Override
	public void setOSMMode(boolean osmMode) {
		mTileController.mServerInfo.setOSM(osmMode);
		mTileController.clearMapTilesCache();
		updateCopyrightView();
		reload();
		refresh();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void addMapViewPOIClickListener(MapViewPOIClickListener mapViewPOIClickListener) {
		// Stores one listener, replacing any earlier one.
		this.mMapViewPOIClickListener = mapViewPOIClickListener;
	}

	@Override
	public void setOnlineModus(boolean onlineModus) {
		mTileController.setOnlineMode(onlineModus);
	}

	@Override
	public boolean isOnlineModus() {
		return mTileController.isOnlineModus();
	}

	@Override
	public void setOfflineTilePath(String offlineTilePath) {
		mTileController.setOfflineTilePath(offlineTilePath);
	}

	@Override
	public boolean showWaypointRegion(int waypointId) {
		boolean shown = false;

		// A route with station points is required, and the ID must be below their count.
		if (
				this.mMapStatus!=null
				&& this.mMapStatus.mActRoute!=null
				&& this.mMapStatus.mActRoute.mStationPoints!=null
				&& this.mMapStatus.mActRoute.mStationPoints.size() > waypointId
			) {

			float _cPointX, _cPointY;
			_cPointX = this.mMapStatus.mActRoute.mStationPoints.get(waypointId).mPointX;
			_cPointY = this.mMapStatus.mActRoute.mStationPoints.get(waypointId).mPointY;

			float _pPointX, _pPointY;
			// For the first waypoint the current GPS position serves as the previous point; later
			// waypoints use the station before them.
			if ( waypointId==0 ) {
				// if first waypoint is being reviewed take current position as 'previous'
				Point<Integer> _gpsPos = mMapRenderingEngine.getGpsPosition();
				_pPointX = _gpsPos.x;
				_pPointY = _gpsPos.y;
			} else {
				// otherwise use the previous waypoint
				_pPointX = this.mMapStatus.mActRoute.mStationPoints.get(waypointId-1).mPointX;
				_pPointY = this.mMapStatus.mActRoute.mStationPoints.get(waypointId-1).mPointY;
			}


			// A previous point of (0, 0), for example when no GPS position is known, only
			// recenters on the waypoint; otherwise the view zooms to fit both points.
			if ( _pPointX==0 && _pPointY==0 ) {
				this.setCenter(_cPointX, _cPointY);
			} else {
				this.zoomToRectMercator(_cPointX, _cPointY, _pPointX, _pPointY);
			}

			invalidate();
			shown = true;
		}

		return shown;
	}

	@Override
	public boolean loadRegionIntoCache(iwPointF upperLeft, iwPointF lowerRight) {
		// Each regular tile in the region is queued for the database and then fetched in one
		// batch; the return value only says whether the region contained any tiles.
		Vector<Long> tiles = this.mMapRenderingEngine.getVisTilesMgr().getRegularTilesForRegion(upperLeft, lowerRight);

		for (Long tileId : tiles) {
			mTileController.fetchTileToDb(tileId);
		}

		mTileController.fetchTiles();

		return tiles.size() > 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only the magnetometer's accuracy is passed on, for the engine to use with the compass.
		if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			this.mMapRenderingEngine.setMagneticAccuracy(accuracy);
		}	
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values;
		}
		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			// The rotation matrix cannot always be computed from the two readings; in that case
			// the azimuth stays as it was.
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				// orientation[0] is the azimuth in radians, which move, slide and identifyObject
				// use to turn screen vectors.
				this.mMapRenderingEngine.setAzimuth(orientation[0]);
				invalidate();
			}
		}
	}

	@Override
	public void enableCompass(boolean enable, boolean rotateMap) {
		// Sensors stay registered as long as either the compass or rotation is on.
		if(enable || rotateMap) {
			registerSensorListener();		
		} else if(!enable && !rotateMap) {
			unregisterSensorListener();
		}

		if (rotateMap) {
			int width = this.getWidth();
			int height = this.getHeight();
			// The padding grows the view to its diagonal, rounded up to whole 256-pixel steps. For
			// 720×1280 the diagonal is 1468, so X gets ceil(748 / 256) × 256 = 768 and Y gets
			// ceil(188 / 256) × 256 = 256.
			int diagonal = (int) Math.sqrt(width * width + height * height);
			int padsizeX = (int) (Math.ceil(Math.abs(diagonal - width) / 256.0f) * 256);
			int padsizeY = (int) (Math.ceil(Math.abs(diagonal - height) / 256.0f) * 256);
			VIEW_PADDING_X = padsizeX;
			VIEW_PADDING_Y = padsizeY;
		} else {
			VIEW_PADDING_X = 0;
			VIEW_PADDING_Y = 0;
		}
		// The tile grid and engine sizes are rebuilt with the new padding before the engine flags
		// change.
		applySizeChangeRules(this.getWidth(), this.getHeight());
		this.mMapRenderingEngine.setCompassEnabled(enable);
		this.mMapRenderingEngine.setRotateMapEnabled(rotateMap);
	}


	@Override
	public void setScaleFactor(float scaleFactor) {
		this.mMapRenderingEngine.setScaleFactor(scaleFactor);
	}


	@Override
	public float getScaleFactor() {
		return this.mMapRenderingEngine.getScaleFactor();
	}


	@Override
	public String getRevision() {
		return BuildConfig.getSVNRevision();
	}

	@Override
	public void unInit() {
		// Set first, so draws, reloads and configuration callbacks that arrive afterwards do
		// nothing; the database is closed and the tile controller shut down after that.
		this.mUninit = true;

		if(this.dbHelper != null) {
			this.dbHelper.close();
		}
		
		disableLocationUpdates();

		this.mTileController.uninit();
	}


	@Override
	public void setScaleFocusPoint(Point<Float> scaleFocusPoint) {
		this.mMapRenderingEngine.setScaleFocusPoint(scaleFocusPoint);
	}


	@Override
	public Point<Float> getScaleFocusPoint() {
		return this.mMapRenderingEngine.getScaleFocusPoint();
	}


	@Override
	public void setUseHDTilesIfAvailable(boolean useHD) {
		this.useHDTiles = useHD;
	}
	
	public int getDisplayDPI() {
		// Returns 0 unless HD tiles were requested, otherwise the averaged display DPI.
		return this.useHDTiles ? this.mDisplayDPI : 0;
	}
	
}
