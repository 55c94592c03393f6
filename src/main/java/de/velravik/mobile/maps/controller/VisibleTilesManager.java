/*
 * Computes which map tiles cover the screen from the camera's top-left screen position and the
 * zoom, grid size and map type held in the map status, and keeps their IDs in separate regular,
 * route and POI lists plus one combined list. setMapStatus, setCamera and setPOISelectionManager
 * must be called before calculate, and setObliqueDataController too for oblique maps, because
 * calculate dereferences all of them. calculate clears the lists, converts the screen position to
 * map coordinates, finds the enclosing top-left tile, then steps one scratch tile across a
 * mNoOfTilesX by mNoOfTilesY grid to collect IDs. Route and POI IDs are then derived from the
 * regular IDs. calculateFast skips all of this while the top-left screen position matches the one
 * recorded at the end of the last calculate. The getters return the internal vectors themselves,
 * which the next calculate clears and refills.
 */
package de.velravik.mobile.maps.controller;

import de.velravik.android.maps.graphics.MapRenderingEngine;
import de.velravik.mobile.maps.caching.MapTilesCache;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.poi.POICategorySelector;
import de.velravik.mobile.maps.tiles.IMapTile;
import de.velravik.mobile.maps.tiles.MapTile;
import de.velravik.mobile.maps.tiles.ObliqueViewTile;
import de.velravik.mobile.maps.tiles.RegularTile;
import de.velravik.mobile.maps.utils.ObliqueCamera;
import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.iwPoint;
import de.velravik.mobile.maps.utils.iwPointF;

import java.util.Collection;
import java.util.Vector;

/**
 * This class is used to calculate the tiles that are visible on the screen.
 */
public class VisibleTilesManager{
	
	private static final String LOG_TAG = "VisibleTilesManager";
	/**
	 * Top-left screen corner in map coordinates, filled by calcTopLeftCorner as screen pixels
	 * times meters per pixel.
	 */
	private iwPointF mTopLeftMC = new iwPointF();
	/**
	 * Scratch buffer that receives the camera's x and y screen position; calcTopLeftCorner and
	 * isUpToDate both use it.
	 */
	private int[] mIntBuffer = new int[2];
	/**
	 * Reused across calls while its class still matches the map type; calcEnclosingTile replaces
	 * it otherwise.
	 */
	private IMapTile mTopLeftTile = null;
	/**
	 * Scratch tile whose grid position is overwritten for each grid cell to produce IDs; it is
	 * reallocated together with mTopLeftTile.
	 */
	private IMapTile mTile = null;
	private iwPoint mVisibleOffset = new iwPoint(0, 0);
	/**
	 * Screen position recorded by the last calculate; init sets it to MAX_VALUE so the next
	 * isUpToDate check fails and forces a full calculate.
	 */
	private int[] mLastTopLeftScreenPos = new int[2];
	private Vector<Long> mVisibleRegularTiles;
	private Vector<Long> mVisibleRouteTiles;
	private Vector<Long> mVisiblePOITiles;
	private Vector<Long> mAllVisibleTiles;
	private int mTileRes;

	private MapViewCamera mCamera;
	private iwMapStatus mMapStatus;

	private ObliqueViewDataController mObliqueData;
	private POICategorySelector mPOISelector;
	private MapTilesCache mCache;
	/**
	 * A single instance that is overwritten on each calculate, handed to the map status and
	 * returned by getCenterOfTileFrame.
	 */
	private Point<Float> mCenterOfTileFrame = new Point<Float>();

	public VisibleTilesManager() {
		init();
	}
	
	private void init() {

		mLastTopLeftScreenPos[0] = Integer.MAX_VALUE;
		mLastTopLeftScreenPos[1] = Integer.MAX_VALUE;
	}

	public void setMapStatus(iwMapStatus stat) {
		mMapStatus = stat;
		// Capacity hint: a 4 by 3 grid gives 12 for each list and 36 for the combined list, which
		// holds all three lists.
		int max = mMapStatus.mNoOfTilesX * mMapStatus.mNoOfTilesY;

		// The vectors are created only on the first call; later calls keep them and rely on Vector
		// growing as needed.
		if (mVisibleRegularTiles == null) {
			mVisibleRegularTiles	= new Vector<Long>(max);
			mVisibleRouteTiles		= new Vector<Long>(max);
			mVisiblePOITiles		= new Vector<Long>(max);
			mAllVisibleTiles		= new Vector<Long>(max*3);
		}
	}

	public void setCamera(MapViewCamera cam) {
		mCamera = cam;
	}

	public final void setObliqueDataController(ObliqueViewDataController obliqueCameraInfo) {
		mObliqueData = obliqueCameraInfo;
	}
	
	public final void setPOISelectionManager(POICategorySelector poiSelMgr) {
		mPOISelector = poiSelMgr;
	}

	/**
	 * Needs setMapStatus to have run first, since the vectors are null until then; also restores
	 * the sentinel so calculateFast recomputes.
	 */
	public void reset(){
		
		mVisibleRegularTiles.clear();
		mVisibleRouteTiles.clear();
		mVisiblePOITiles.clear();
		mAllVisibleTiles.clear();
		
		init();
	}
	
	public void resetRouteTiles(){
		mVisibleRouteTiles.clear();
	}

	public final Collection<Long> getRegularTiles(){
		return mVisibleRegularTiles;
	}
	
	public final Collection<Long> getRouteTiles(){
		return mVisibleRouteTiles;
	}
	
	public final Collection<Long> getPOITiles(){
		return mVisiblePOITiles;
	}
	
	public final Collection<Long> getAllVisibleTiles(){
		return mAllVisibleTiles;
	}

	public void setCache(MapTilesCache cache) {
		mCache = cache;
	}

	public void calculateFast(){
		if (!isUpToDate()) calculate();
	}

	public void calculate(){

		reset();

		
		calcTopLeftCorner();
		// Sets mTopLeftTile and, when it reallocates, mTile as well; the code below needs both.
		calcEnclosingTile(mTopLeftMC);
		
		int numTilesX = mMapStatus.mNoOfTilesX;
		int numTilesY = mMapStatus.mNoOfTilesY;
		
		iwPoint top_left_grid_pos = mTopLeftTile.getGridPosition();
		calculateCenterOfTileFrame(mTopLeftTile);

		
		// origin of the top_left tile in map coordinates
		float tile_left_mc = top_left_grid_pos.mX * mMapStatus.mZoomLevelInMeter;
		float tile_top_mc = top_left_grid_pos.mY * mMapStatus.mZoomLevelInMeter;

		
		// now point to top_left visible point
		float visible_x = mTopLeftMC.mX - tile_left_mc;
		float visible_y = mTopLeftMC.mY - tile_top_mc;
		
		// Pixel offset of the visible corner inside the top-left tile; for example, 60 m into the
		// tile at 0.5 m per pixel gives 120.
		mTopLeftTile.getPosition().mX = (int)(visible_x / mMapStatus.mMeterPerPixel.mX);
		mTopLeftTile.getPosition().mY = (int)(visible_y / mMapStatus.mMeterPerPixel.mY);

		// Level and map type are fixed here so that only the grid position changes inside the
		// loop.
		mTile.setLevel(mTopLeftTile.getLevel());
		mTile.setType((byte)mMapStatus.mMapType);
		// For oblique tiles the enumeration always starts at grid position (1,1), whatever the
		// camera position.
		if (MapTile.isObliqueTile(mTopLeftTile)) {
			top_left_grid_pos.mX =1;
			top_left_grid_pos.mY =1;
		}
		
		// Row-major order, so element 0 is the top-left tile; addVisiblePOITiles relies on this.
		for (int h = 0; h < numTilesY; h++)
			for (int w = 0; w < numTilesX; w++) {
				mTile.getGridPosition().mX = top_left_grid_pos.mX + w;
				mTile.getGridPosition().mY = top_left_grid_pos.mY + h;

				mVisibleRegularTiles.addElement(mTile.getID());
			}

		if (mMapStatus.isRouteEnabled()) {
			addVisibleRouteTiles();
		}
		
		if (mPOISelector.isSelectionAvailable())
			addVisiblePOITiles();


		// The three lists are appended in order (regular, route, POI) without removing duplicates.
		mAllVisibleTiles.addAll(getRegularTiles());
		mAllVisibleTiles.addAll(getRouteTiles());
		mAllVisibleTiles.addAll(getPOITiles());
		
		// Records the position that isUpToDate compares against.
		mCamera.getTopLeftScreenPos(mLastTopLeftScreenPos);
	}


	
	/**
	 * Uses the same map-to-tile transform as calcEnclosingTile but returns a new RegularTile and
	 * leaves the shared tiles untouched. At zoom 3, center_shift is 4, so a point 2.5 tiles east
	 * and 2.5 tiles north gives x = (int)6.5 = 6 and y = (int)1.5 = 1, because the y axis is
	 * flipped.
	 */
	private RegularTile getEnclosingRegularTile(iwPointF point) {

		float tile_res = mMapStatus.mZoomLevelInMeter;
		
		// Integer division: at zoom 0, (int)1 / 2 gives a shift of 0.
		int center_shift = (int) Math.pow(2, mMapStatus.getZoomLevel())/2;

		int tile_nr_x = (int) (point.mX / tile_res + center_shift);
		int tile_nr_y = (int) ( - (point.mY / tile_res) + center_shift);
		
		byte tileType = (byte)mMapStatus.mMapType;
		
		RegularTile tile = new RegularTile();
		tile.set(tile_nr_x, tile_nr_y, (byte)mMapStatus.getZoomLevel(), tileType);
		
		return tile;
	}
	
	/**
	 * Width and height come from Mercator distances along the top edge and the left edge, divided
	 * by 256 pixels times meters per pixel, plus one for a partial tile. For example, 1000 m at 1
	 * m per pixel gives (int)(1000/256) + 1 = 4 columns.
	 */
	public Vector<Long> getRegularTilesForRegion(iwPointF top_left, iwPointF bottom_right) {
		Vector<Long>  selected_tiles = new  Vector<Long> ();
		RegularTile top_left_tile = getEnclosingRegularTile(top_left);

		int width_meter 	= 
			MapRenderingEngine.getMercatorDistance((int)(top_left.mX), (int)(top_left.mY), (int)(bottom_right.mX), (int)(top_left.mY) );

		int height_meter 	= 
			MapRenderingEngine.getMercatorDistance((int)(top_left.mX), (int)(top_left.mY), (int)(top_left.mX) , (int)(bottom_right.mY) );

		float tile_width = mMapStatus.mMeterPerPixel.mX * 256.0f;
		float tile_height = mMapStatus.mMeterPerPixel.mY * 256.0f;

		int num_tiles_w = (int)(width_meter / tile_width) + 1;
		int num_tiles_h = (int)(height_meter / tile_height) + 1;
		
		// alloc temp memory 
		MapTile tile = new RegularTile ();
		tile.setLevel(top_left_tile.getLevel());
		tile.setType((byte)mMapStatus.mMapType);
		
		for (int h = 0; h < num_tiles_h; h++)
			for (int w = 0; w < num_tiles_w; w++) {
				tile.getGridPosition().mX = top_left_tile.getGridPosition().mX + w;
				tile.getGridPosition().mY = top_left_tile.getGridPosition().mY + h;

				selected_tiles.addElement(tile.getID());
			}

		return selected_tiles;
	}

	
	/**
	 * Compares only the top-left screen position, so zoom or map type changes alone do not count
	 * as out of date.
	 */
	private boolean isUpToDate(){
		mCamera.getTopLeftScreenPos(mIntBuffer);

		return  mIntBuffer[0] == mLastTopLeftScreenPos[0] &&
				mIntBuffer[1] == mLastTopLeftScreenPos[1];
	}

	/**
	 * Mirrors the regular list index by index, re-encoding each ID with the route map type on a
	 * fresh RegularTile.
	 */
	private void addVisibleRouteTiles() {
		IMapTile t = null;
		int max = mVisibleRegularTiles.size();
		Long id = 0L;
		for (int i=0; i<max; i++){
			id = mVisibleRegularTiles.get(i);
			t = new RegularTile();
			t.setID(id);
			t.setType(iwMapsConstants.MAPTYPE_ROUTE);
			mVisibleRouteTiles.addElement(t.getID());
		}
	}

	private void addVisiblePOITiles() {
		// no POI tiles for map type 3
		if (mMapStatus.mMapType == iwMapsConstants.MAPTYPE_OBLIQUE)
			return;
		
		IMapTile t = null;
		int max = mVisibleRegularTiles.size();
		
		// Only element 0, the top-left tile, gets a POI tile; with an empty list the loop does not
		// run.
		if (max > 0) //POIs just for the first (and therefore top-left) visible tile
			max = 1;
		
		Long id = 0L;
		for (int i=0; i<max; i++){
			id = mVisibleRegularTiles.get(i);
			t = new RegularTile();
			t.setID(id);
			t.setType(iwMapsConstants.MAPTYPE_POI);
			mVisiblePOITiles.addElement(t.getID());
		}
	}
	
	/**
	 * Builds one POI tile in the top-left tile's column, shifted by mNoOfTilesY - 1 rows; for
	 * example, grid row 10 with 3 rows gives row 8.
	 */
	private void addVisiblePOITiles_single() {
		// no POI tiles for map type 3
		if (mMapStatus.mMapType == iwMapsConstants.MAPTYPE_OBLIQUE
			|| mVisibleRegularTiles.size() <= 0)
			return;
		
    	IMapTile t = new RegularTile();
		IMapTile trt = mTopLeftTile;
		t.setType(iwMapsConstants.MAPTYPE_POI);
		t.setLevel(trt.getLevel());
		t.getGridPosition().mX = trt.getGridPosition().mX;
		t.getGridPosition().mY = trt.getGridPosition().mY - (mMapStatus.mNoOfTilesY -1);

		mVisiblePOITiles.addElement(t.getID());
	}
	
	/**
	 * Same POI tile as addVisiblePOITiles_single, plus a fallback from the cache.
	 */
	private void addVisiblePOITiles_single_use_cache() {
		// no POI tiles for map type 3
		if (mMapStatus.mMapType == iwMapsConstants.MAPTYPE_OBLIQUE
			|| mVisibleRegularTiles.size() <= 0)
			return;
		
    	IMapTile t = new RegularTile();
		IMapTile trt = mTopLeftTile;
		t.setType(iwMapsConstants.MAPTYPE_POI);
		t.setLevel(trt.getLevel());
		t.getGridPosition().mX = trt.getGridPosition().mX;
		t.getGridPosition().mY = trt.getGridPosition().mY - (mMapStatus.mNoOfTilesY -1);

		long id = t.getID();
		mVisiblePOITiles.addElement(id);
		
		//check cache
		// ... and pick a fallback tile
		if (null == mCache.peek(id)) {
			// If the cache holds no entry for the ID, the most recently used POI item is added as
			// well, but only when getLastError reports 0, so the list can end up with two IDs.
			id = mCache.getRecentlyUsedItem(t.getType());
			if (0 == mCache.getLastError()) {
				mVisiblePOITiles.add(id);
			}
		}
	}
	
	public iwPoint getVisibleOffset() {
		return mVisibleOffset;
	}

	public void trace(){
	}

	/**
	 * For example, screen position (200, 100) at 2 m per pixel on each axis gives map coordinates
	 * (400, 200).
	 */
	private void calcTopLeftCorner(){
		mCamera.getTopLeftScreenPos(mIntBuffer);
		float x = mMapStatus.mMeterPerPixel.mX * mIntBuffer[0] ;
		float y = mMapStatus.mMeterPerPixel.mY * mIntBuffer[1] ;

		mTopLeftMC.set(x, y);
	}

	/**
	 * Reuses mTopLeftTile when its class matches the map type; otherwise it allocates a new
	 * top-left tile and a new scratch mTile of that class.
	 */
	private void calcEnclosingTile(iwPointF point_mc) {

		float tile_res = mMapStatus.mZoomLevelInMeter;
		int center_shift = (int) Math.pow(2, mMapStatus.getZoomLevel())/2;

		/*
		 *  NOTICE: transformation of map coordinates into "tile" coordinates
		 */


		int tile_nr_x = (int) (point_mc.mX / tile_res + center_shift);
		int tile_nr_y = (int) ( - (point_mc.mY / tile_res) + center_shift);

		byte tileType = (byte)mMapStatus.mMapType;
		
		if ((MapTile.isRegularTile(tileType))){
			RegularTile tile;
			boolean allocated = false;
			if (mTopLeftTile == null){
				tile = new RegularTile();
				allocated = true;
			}
			else if (mTopLeftTile instanceof RegularTile)
				tile = (RegularTile)mTopLeftTile;
			else{
				tile = new RegularTile();
				allocated = true;
			}

			tile.set(tile_nr_x, tile_nr_y, (byte)mMapStatus.getZoomLevel(), tileType);
			if (allocated){
				mTopLeftTile = tile;
				mTile = new RegularTile();
			}
		}
		else if (MapTile.isObliqueTile(tileType)) {
			ObliqueViewTile tile;

			boolean allocated = false;
			
			if (mTopLeftTile == null){
				tile = new ObliqueViewTile();
				allocated = true;
			}
			else if (mTopLeftTile instanceof ObliqueViewTile)
				tile = (ObliqueViewTile)mTopLeftTile;
			else{
				tile = new ObliqueViewTile();
				allocated = true;
			}

			
			if (allocated){
				mTopLeftTile = tile;
				mTile = new ObliqueViewTile();
			}

			byte direction = mCamera.getObliqueDirection();
			
			ObliqueCamera camera = mObliqueData.getObliqueCamera();
			// With no oblique camera, neither tile is set here and both keep their earlier or
			// freshly constructed values.
			if (camera != null) {
				tile.set(tile_nr_x, tile_nr_y, (byte)mMapStatus.getZoomLevel(), tileType, direction,
						camera.mLatitude, camera.mLongitude, camera.mAltitude);
				((ObliqueViewTile)mTile).set(tile_nr_x, tile_nr_y, (byte)mMapStatus.getZoomLevel(), tileType, direction,
						camera.mLatitude, camera.mLongitude, camera.mAltitude);
			}
		}
	}


	/**
	 * Maps the block's grid origin back to map coordinates and moves it to the block's center. For
	 * example, x = 6 with 4 tiles across and center_shift 4 gives (6 + 2 - 4) * res = 4 * res.
	 */
	private void calculateCenterOfTileFrame(IMapTile tile) {
		
		int center_shift = (int) Math.pow(2, mMapStatus.getZoomLevel())/2;
		
		int x = tile.getGridPosition().mX;
		int y = tile.getGridPosition().mY;
		
		mCenterOfTileFrame.x = (x + mMapStatus.mNoOfTilesX/ 2f - center_shift) * mMapStatus.mZoomLevelInMeter;
		// The negative resolution undoes the y flip applied when map coordinates were turned into
		// tile rows.
		mCenterOfTileFrame.y = (y + mMapStatus.mNoOfTilesY/ 2f - center_shift) * (- mMapStatus.mZoomLevelInMeter);
		
		mMapStatus.setCenterOfTileFrame(mCenterOfTileFrame);
	}
	
	public Point<Float> getCenterOfTileFrame() {
		return mCenterOfTileFrame;
	}
}
