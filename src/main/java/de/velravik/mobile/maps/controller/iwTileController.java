/*
 * Manages the map's tiles: it answers a tile request from an in-memory cache, falls back to a
 * persisted store for regular tiles, and otherwise queues a new tile in a pending table keyed by
 * tile id. fetchTile and fetchTileToDb fill that table and a counter; fetchTiles then sends a
 * prepare request, and when that request ends it calls loadTile on each selected tile, which
 * builds the URL and passes it to the download manager. tileDownloaded takes the results, moves
 * tiles into the memory cache and the persisted store, retries failed tiles a limited number of
 * times and notifies the listener. One ReentrantLock guards the pending table and the counter. A
 * round id, mActDownloadID, discards oblique responses from earlier rounds and names the tile
 * files on the server. The class also builds the catalog, statistics and POI identification URLs.
 */
package de.velravik.mobile.maps.controller;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import de.velravik.android.maps.controller.TileEvent;
import de.velravik.android.maps.controller.UpdateListener;
import de.velravik.android.maps.controller.iwDownloadManager;
import de.velravik.android.maps.graphics.MapViewImpl;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.mobile.maps.caching.MapTilesCache;
import de.velravik.mobile.maps.caching.PersistedCacheController;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.tiles.IMapTile;
import de.velravik.mobile.maps.tiles.MapTile;
import de.velravik.mobile.maps.tiles.TileFactory;
import de.velravik.mobile.maps.utils.CentralProjection;
import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.iwPoint;
import de.velravik.mobile.maps.utils.iwPointF;
import de.velravik.mobile.maps.utils.iwURLEncoder;

import java.util.Collection;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * It implements ObliqueViewDataControllerListener because the oblique data controller it creates
 * is given this object and reports back through dataLoaded.
 */
public class iwTileController implements EventListener, iwMapsConstants, ObliqueViewDataControllerListener {

    private static final String LOG_TAG = "TileController";

    public static final String DEBUGTAG = "IWTILECONTROLLER";

    // Tile Loading Services
    protected ExecutorService mSQLThreadPool = Executors.newFixedThreadPool(5);
    /**
     * Persisted-cache writes from tileDownloaded run on mSQLThreadPool, declared just above, so
     * the thread that holds the lock does not do them. Both pools have a fixed size of five
     * threads.
     */
    protected ExecutorService mThreadPool = Executors.newFixedThreadPool(5);

    /**
     * Only one listener is kept. tileDownloaded calls it for each successful plain tile response,
     * so it must be set before downloads finish.
     */
    protected UpdateListener mListener;

    /**
     * Supplies the direction character for the oblique prepare and catalog URLs. It must be set
     * through setMapCamera before those URLs are built.
     */
    private MapViewCamera mMapCam;

    private MapTilesCache mCache;

    // tiles which are currently pending
    private Hashtable mPending = new Hashtable();

    // helper objects
    private final PrepareBoundary mBoundary = new PrepareBoundary();

    // radius in pixels around the clicked position for which pois are indentified
    private int mClickRadius = POI_CLICK_RADIUS;

    /**
     * Stays null when its constructor throws. The fetch and download paths then skip the persisted
     * store.
     */
    private PersistedCacheController persistedCacheController = null;

    // tmp member to prevent allocation at runtime
    private Point<Float> mTmpPoint = new Point<>();

    // -------- ---------- public instances -----------------------------------
    public iwServerInfo mServerInfo;

    /**
     * status of the currently displayed map.
     */
    public iwMapStatus mMapStatus;

    /**
     * Queue for tile and statistics requests. calcDownloadTaskCapacity resets its task limit at
     * the start of each round.
     */
    public iwDownloadManager mDownloadManager;

    /**
     * Loads the oblique view catalog. It is constructed with this controller, and dataLoaded is
     * the callback that receives its result.
     */
    private ObliqueViewDataController mObliqueData;

    /**
     * Guards mPending, mTiles and mNoOfTilesInNeedOfDownload against concurrent use by callers and
     * download callbacks. Because it is reentrant, a thread that already holds it can take it
     * again.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Source of the display DPI, the POI category selector and the rendering engine that the URL
     * builders and dataLoaded use.
     */
    private MapViewImpl mMapView;

    /**
     * actual download id (used for oblique tiles to reject load request from an
     * outdated prepare)
     */
    int mActDownloadID;

    /**
     * Grid width, set by the constructor and resetSize. Here it only sizes the download capacity;
     * the URLs and getTile use mMapStatus's own tile counts.
     */
    private int mNoOfTilesX;

    private int mNoOfTilesY;
    /**
     * Starts at -1. fetchTile removes the pending entry for this id whenever a new POI tile is
     * queued, so at most one POI tile stays pending.
     */
    private Long mLastPoiId;
    /**
     * Bound to the main looper of the map view's context.
     */
    private Handler mMainHandler;
    /**
     * Kept at the same grid size as the controller through resetSize.
     */
    private TileLoadPermutation mLoadPermutation;
    /**
     * Changes only the controller's grid size and the load permutation. mMapStatus's tile counts
     * and the mTiles layout are left as they are.
     */
    public void resetSize(int noX, int noY)
    {
        mNoOfTilesX = noX;
        mNoOfTilesY = noY;
        mLoadPermutation.resetSize(noX, noY);
    }

    /**
     * The persisted store is created first. If its constructor fails, the message is logged and
     * the field stays null, and construction carries on. setupCache runs last, so mCache exists
     * before any fetch can reach it.
     */
    public iwTileController(MapViewImpl mapView, int noX, int noY,
                            iwPoint screenSize) {
        mMainHandler = new Handler(mapView.getMapViewContext().getMainLooper());
        mMapView = mapView;
        mNoOfTilesX = noX;
        mNoOfTilesY = noY;
        mLastPoiId = new Long(-1);
        try {
            persistedCacheController = new PersistedCacheController();
        } catch (Exception exception) {
            Log.e(LOG_TAG, exception.getMessage());
        }

        mLoadPermutation = new TileLoadPermutation(noX, noY);

        // With nothing counted, fetchTiles returns at once until a fetch queues a tile.
        mNoOfTilesInNeedOfDownload = 0;
        // layout Tiles
        mTiles = new Vector(noX * noY);

        // server information
        mServerInfo = new iwServerInfo();

        // assign a map status object for the actual status
        mMapStatus = new iwMapStatus(screenSize.mX, screenSize.mY);

        // initialise the downloader
        mDownloadManager = new iwDownloadManager(this, mapView.isLargeView());

        // initialize the Oblique view data controller
        mObliqueData = new ObliqueViewDataController(this);

        // point to the current download session
        mActDownloadID = 0;

        setupCache();
    }

    /**
     * Creates the memory cache and calls setup on it before any lookup.
     */
    private void setupCache() {
        mCache = new MapTilesCache();
        mCache.setup();
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void addListener(UpdateListener listener) {
        mListener = listener;
    }

    public void setMapCamera(MapViewCamera mapCam)
    {
        mMapCam = mapCam;
    }

    public final ObliqueViewDataController getObliqueDataController() {
        return mObliqueData;
    }

    /**
     * Returns null when there is no oblique data controller.
     */
    public final CentralProjection getObliqueProjection() {
        return (mObliqueData != null) ? mObliqueData.getProjection() : null;
    }

    public final MapTilesCache getMapCache() {
        return mCache;
    }

    /**
     * The device id becomes part of every oblique tile file prefix. If it is never set, Java
     * string concatenation puts the text "null" into the prefix.
     */
    public final void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    public final String getDeviceID() {
        return mDeviceID;
    }

    /**
     * Row-major index using mMapStatus's column count. With 4 columns, col 1 and row 2 give 4*2+1
     * = 9. Vector.get throws when the index is past the current size.
     */
    public IMapTile getTile(int col, int row) {
        return (IMapTile) mTiles.get(mMapStatus.mNoOfTilesX * row + col);
    }

    /**
     * Goes through the cache's get, whereas peekTileFromCache uses peek.
     */
    public IMapTile getTile(long tileID) {
        return mCache.get(tileID);
    }

    public IMapTile peekTileFromCache(long tileID) {
        return mCache.peek(tileID);
    }

    /**
     * Queues a regular tile only so that the persisted store gets filled. If the store lacks the
     * tile and it is not already pending, a new tile marked TILE_STOREREQUEST enters mPending and
     * the counter rises. The lock is released before fetchTiles starts a round. Non-regular tiles,
     * or a missing store, add nothing, but fetchTiles is still called and returns 0 when nothing
     * waits.
     */
    public void fetchTileToDb(long tileID) {
        if (mLock.isLocked()) {

        }
        mLock.lock();
        try {
            // The tile type is taken from the id itself, so no tile object is needed to decide.
            byte type = MapTile.decodeType(tileID);
            if (MapTile.isRegularTile(type)) {
                if (persistedCacheController != null) {
                    IMapTile tile = persistedCacheController.getTile(tileID, type);

                    // The long is autoboxed to a Long, which matches the Long keys stored in the
                    // table.
                    if (tile == null && !mPending.containsKey(tileID)) {
                        tile = constructTile(tileID);
                        // The store marking makes tileDownloaded only write the tile to the
                        // persisted store and drop it from pending. The tile never reaches the
                        // memory cache or the listener.
                        tile.getTileInfo().mKindOfRequest = TILE_STOREREQUEST;
                        mPending.put(new Long(tileID), tile);
                        mNoOfTilesInNeedOfDownload++;
                    }
                }
            }
        } finally {
            mLock.unlock();
        }

        fetchTiles();
    }

    /**
     * Looks in the memory cache first. For regular tiles it then tries the persisted store and
     * adds a hit to the memory cache. Only when both miss does it queue a new pending tile and
     * raise the counter. It does not start a download round; fetchTiles does that.
     */
    public void fetchTile(long tileID) {
        mLock.lock();
        try {
            IMapTile tile = mCache.get(tileID);

            byte type = MapTile.decodeType(tileID);
            if (tile == null && MapTile.isRegularTile(type)) {
                if (persistedCacheController != null) {
                    tile = persistedCacheController.getTile(tileID, type);

                    // Putting the stored tile into the memory cache lets the next lookup succeed
                    // without reading the store again.
                    if (tile != null)
                        mCache.add(tile);
                }
            }

            if (tile == null) {
                // A tile that is already pending is not queued or counted a second time.
                if (!mPending.containsKey(tileID)) {
                    tile = constructTile(tileID);
                    if (MapTile.isPOITile(tile)) {
                        // only the latest POI tile stays pending
                        mPending.remove(mLastPoiId);
                        mLastPoiId = tileID;
                    }
                    mPending.put(new Long(tileID), tile);

                    mNoOfTilesInNeedOfDownload++;

                } else {
                    int updateStatus = ((IMapTile) mPending.get(tileID)).getTileInfo().mUpdateStatus;

                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Clears the layout and the pending table only. The memory cache and
     * mNoOfTilesInNeedOfDownload stay as they are.
     */
    public void emptyTiles() {
        mLock.lock();
        try {
            mTiles.clear();
            mPending.clear();
        } finally {
            mLock.unlock();
        }
    }

    // create a new Tile for the given id
    IMapTile constructTile(long id) {
        // The factory chooses the tile class from the type decoded from the id. Each new tile
        // starts as TILE_NONEEDFORUPDATE with a plain TILE_REQUEST; fetchTileToDb then overrides
        // the request kind.
        IMapTile tile = TileFactory.createTile(MapTile.decodeType(id));
        tile.setID(id);
        tile.getTileInfo().mUpdateStatus = TILE_NONEEDFORUPDATE;
        tile.getTileInfo().mKindOfRequest = TILE_REQUEST;
        tile.getTileInfo().mTileID = id;
        return tile;
    }

    /** count the need Tiles which have to download */
    int mNoOfTilesInNeedOfDownload;

    /**
     * Layout indexed row-major by getTile. The constructor gives it capacity for noX*noY tiles but
     * no elements.
     */
    Vector mTiles;

    /**
     * Runs one download round. It raises the round id, resizes the download capacity, copies the
     * pending keys, picks the tiles that are not in flight and sends a prepare request. Only when
     * that request finishes or fails does continueProcess call loadTile for each picked tile.
     * Returns 0 on every path.
     */
    public synchronized int fetchTiles() {
        mLock.lock();
        try {
            // When nothing is counted, it returns before the round id changes, so calls with
            // nothing queued do not invalidate oblique tiles that are still in flight.
            if (mNoOfTilesInNeedOfDownload <= 0)
                return 0;

            // The id is incremented for every round that downloads. In oblique mode, responses
            // carrying an older id are then ignored by tileDownloaded, and the tile file prefix
            // changes.
            mActDownloadID++;

            // The capacity is set before any request of this round is queued.
            this.calcDownloadTaskCapacity();

            mPending.keySet();
            // The keys are copied into an array so the callback can refer to them by index after
            // the lock has been released and the table may have changed.
            Long keyArray[] = new Long[mPending.size()];
            Enumeration iter = mPending.keys();
            int j = 0;
            while (iter.hasMoreElements()) {
                final Long key = (Long) iter.nextElement();
                keyArray[j++] = key;
            }

            // Holds Integer indexes into keyArray, not tile ids.
            Vector downloadRow = new Vector();

            for (int i = 0; i < keyArray.length; i++) {
                IMapTile actTile = (IMapTile) mPending.get(keyArray[i]);
                // Tiles with status 201 or 203 are not queued again, unless in oblique mode their
                // request belongs to an earlier round, whose response will be ignored.
                if ((actTile.getTileInfo().mUpdateStatus != TILE_UPDATING
                        && actTile.getTileInfo().mUpdateStatus != TILE_NEEDSUPDATE)
                        || (mMapStatus.isObliqueMode() && actTile.getTileInfo().mDownloadID != mActDownloadID)) {
                    // For example, with keys [A, B, C] where only B is in flight, downloadRow
                    // becomes [0, 2].
                    downloadRow.addElement(new Integer(i));
                }
            }

            // Ends as the first oblique tile found. If there is none, it is the last tile in the
            // copy; with an empty table it stays null.
            IMapTile refTile = null;
            for (int i = 0; i < keyArray.length; i++) {
                refTile = (IMapTile) mPending.get(keyArray[i]);
                if (MapTile.isObliqueTile(refTile)) {
                    break;
                }
            }

            // For rounds without an oblique reference tile the URL is null.
            String url = getPrepareTiles(refTile);

            // Success and error both lead to continueProcess, so the tiles are queued whether or
            // not the prepare request worked.
            DownloadTask download = new DownloadTask(new DownloadListener() {
                @Override
                public void downloadFinished(String httpResponse, Object data) {
                    continueProcess();
                }

                @Override
                public void downloadError(int errorCode, Object data) {
                    continueProcess();
                }

                public void continueProcess() {
                    // The statistics request is sent first in each round, subject to
                    // writeStatistics' own filter.
                    writeStatistics();

                    // The lock is taken again here because the callback can run after fetchTiles
                    // has released it.
                    mLock.lock();
                    for (int i = 0; i < downloadRow.size(); i++) {
                        // An index of -1 marks an entry to skip.
                        if (((Integer) downloadRow.elementAt(i)).intValue() == -1)
                            continue;

                        // If the tile left the pending table after the copy, loadTile logs it and
                        // returns 1 instead of queueing.
                        loadTile(keyArray[((Integer) downloadRow.elementAt(i))
                                .intValue()]);
                    }
                    mLock.unlock();


                }
            });
            download.startDownload(url);
        } finally {
            mLock.unlock();
        }
        return 0;
    }

    /**
     * Builds the oblique prepare URL for the whole frame. Extents in meters are the meters per
     * tile times the tile counts: 100 m per tile and a 4 by 3 grid give mapdx=400 and mapdy=300.
     * Pixel sizes are the counts times the tile pixels. The tileprefix carries the current round
     * id, matching the file names that loadTile requests in the same round. Returns null unless
     * the reference tile is oblique.
     */
    synchronized String getPrepareTiles(IMapTile refTile) {
        String url = null;
        if (null != refTile && MapTile.isObliqueTile(refTile)
                ) {
            StringBuffer prepareURL = new StringBuffer(
                    mServerInfo.getPrepareTilesRequest(mMapStatus.mMapType));
            prepareURL.append("&mapcx=");
            prepareURL.append(mMapStatus.mCenterMap.mX);
            prepareURL.append("&mapcy=");
            prepareURL.append(mMapStatus.mCenterMap.mY);
            prepareURL.append("&mapdx=");
            prepareURL.append(mMapStatus.mZoomLevelInMeter
                    * mMapStatus.mNoOfTilesX);
            prepareURL.append("&mapdy=");
            prepareURL.append(mMapStatus.mZoomLevelInMeter
                    * mMapStatus.mNoOfTilesY);
            prepareURL.append("&height=");
            prepareURL.append(mMapStatus.mNoOfTilesY * TILE_VERT_PIXELS);
            prepareURL.append("&width=");
            prepareURL.append(mMapStatus.mNoOfTilesX * TILE_HORZ_PIXELS);
            prepareURL.append("&tileSize=");
            prepareURL.append(256);
            prepareURL.append("&tilex=");
            prepareURL.append(TILE_HORZ_PIXELS);
            prepareURL.append("&tiley=");
            prepareURL.append(TILE_VERT_PIXELS);
            prepareURL.append("&tilenx=");
            prepareURL.append(mMapStatus.mNoOfTilesX);
            prepareURL.append("&tileny=");
            prepareURL.append(mMapStatus.mNoOfTilesY);
            prepareURL.append("&type=birdsview&pictureformat=jpg&load=map");
            prepareURL.append("&direction=");
            prepareURL.append(mMapCam.getDirectionCharacter());
            prepareURL.append("&tileprefix=");
            prepareURL.append(getTileFilePrefix());

            url = iwURLEncoder.encodeAfterChar(prepareURL.toString(), '=');
        }

        return url;
    }

    // load the pending tile with the given id and construct a url for the http
    // requesting
    int loadTile(long key) {
        // Ends as 1 only when the key is no longer pending. A tile for which no URL can be built
        // still yields 0.
        int result = 0;

        final StringBuffer loadTileURL = new StringBuffer();

        IMapTile actTile = (IMapTile) mPending.get(key);

        if (actTile == null) {
            Log.i(LOG_TAG, "actTile is null!");
            result = 1;
        } else {

            // Without a valid URL the tile stays pending with its status unchanged and the counter
            // is not lowered.
            if (appendURLParamters(loadTileURL, actTile)) {
                // assign the download id
                actTile.getTileInfo().mDownloadID = mActDownloadID;
                // TILE_NEEDSRELOAD, set by tileDownloaded for retries, is kept. Any other status
                // becomes TILE_NEEDSUPDATE, which fetchTiles skips in later rounds.
                if (actTile.getTileInfo().mUpdateStatus != TILE_NEEDSRELOAD)
                    actTile.getTileInfo().mUpdateStatus = TILE_NEEDSUPDATE;

                String URL = loadTileURL.toString();
                // Only URLs that contain "localhost" somewhere after the first character are
                // passed through encodeAfterChar; the others are sent as built.
                if (URL.indexOf("localhost") > 0)
                    URL = iwURLEncoder.encodeAfterChar(URL, '=');
                actTile.getTileInfo().mURL = URL;

                // The counter never drops below zero, because retries from tileDownloaded call
                // loadTile for tiles already counted down.
                if (mNoOfTilesInNeedOfDownload > 0)
                    mNoOfTilesInNeedOfDownload--;

                // add task to queue
                mDownloadManager.asyncRequest(actTile.getTileInfo());
            }

        }
        return result;
    }

    /**
     * Appends the request URL for the tile's kind. It returns false only when the tile is none of
     * regular, oblique, route or POI. A regular tile whose template is empty appends nothing but
     * still returns true. Non-regular kinds then get a type parameter chosen from the map type.
     */
    private boolean appendURLParamters(StringBuffer url, IMapTile tile) {
        boolean validURL = true;

        final iwMapStatus ms = mMapStatus;
        if (MapTile.isRegularTile(tile)) {
            // fill the placeholders of the url template
            final String mapURLTemplate = mServerInfo.getTileRequest(tile.getType(), tile.getLevel());

            if (!TextUtils.isEmpty(mapURLTemplate)) {
                iwPoint grid = tile.getGridPosition();
                url.append(MSPlaceHolderUtils.replacePlaceHolders(mapURLTemplate,
                        tile.getQuadKey(), grid.mX, grid.mY, tile.getLevel(),
                        mMapView.getDisplayDPI()));
            }
        } else if (MapTile.isObliqueTile(tile)) {
            // The file name is prefix_row_col.jpg. With prefix android_abc_7 and grid x=2, y=5 it
            // is android_abc_7_5_2.jpg, which ties it to the prepare request of round 7.
            iwPoint grid = tile.getGridPosition();
            url.append(mServerInfo.getTileRequest(tile.getType()));
            url.append("&file=");
            url.append(getTileFilePrefix());
            url.append("_" + grid.mY + "_" + grid.mX + ".jpg");
            // METER per TILE.
            url.append("&tilemeter=");
            url.append(ms.getZoomLevelInMeter());
            url.append("&tile=");
            url.append(256);
            url.append("&maptype=birdsview&cached=0");

            url.append("&hostip=");
            url.append(mDownloadManager.getHostAddress());
        } else if (MapTile.isRouteTile(tile)) {
            url.append(mServerInfo.getTileRequest(tile.getType()));

            url.append("&layerRoute=");
            url.append(ms.getRouteName());

            // Routing uses another mapcx,mapcy
            ms.calcTileCenter(tile, mTmpPoint);

            // The centre comes from the tile's own centre, written into the reused mTmpPoint.
            // Because mapdx and mapdy are one tile's meters, each route tile requests a single
            // tile-sized area.
            url.append("&mapcx=");
            url.append(mTmpPoint.x);
            url.append("&mapcy=");
            url.append(mTmpPoint.y);
            url.append("&mapdx=");
            url.append(ms.getZoomLevelInMeter());
            url.append("&mapdy=");
            url.append(ms.getZoomLevelInMeter());
            url.append("&projc");
            url.append("&width=");
            url.append(TILE_HORZ_PIXELS);
            url.append("&height=");
            url.append(TILE_VERT_PIXELS);
            url.append("&maptype=bing_mapdispatcher&type=roadmap_navt");
            url.append("&hostip=");
            url.append(ms.getRouteHostIP());
        } else if (MapTile.isPOITile(tile)) {
            // One request covers the whole tile frame. Extents are the meters per tile times the
            // tile counts, and pixel sizes are the counts times the tile pixels. This matches the
            // rule that only the latest POI tile stays pending.
            url.append(mServerInfo.getTileRequest(tile.getType()));

            url.append("&layerRoute=");
            url.append(ms.getRouteName());

            url.append("&mapcx=");
            url.append(ms.getCenterOfTileFrame().x);

            url.append("&mapcy=");
            url.append(ms.getCenterOfTileFrame().y);

            url.append("&mapdx=");
            url.append(ms.getZoomLevelInMeter() * ms.mNoOfTilesX);
            url.append("&mapdy=");
            url.append(ms.getZoomLevelInMeter() * ms.mNoOfTilesY);
            url.append("&projc=MERCATOR_WEB");
            url.append("&width=");
            url.append(ms.mNoOfTilesX * TILE_HORZ_PIXELS);
            url.append("&height=");
            url.append(ms.mNoOfTilesY * TILE_VERT_PIXELS);

            url.append("&maptype=roadmap_mapdispatcher");
            url.append("&hostip=");
            url.append(ms.getRouteHostIP());
            url.append("&");
            // Adds the current POI category selection as further query parameters.
            url.append(mMapView.getPOICategorySelector().getURL());

        } else {
            validURL = false;
        }
        if (!MapTile.isRegularTile(tile)) {
            // non-regular tiles get the map type as a separate parameter
            switch (mMapStatus.mMapType) {
                case MAPTYPE_ROADMAP:
                    // The roadmap value depends on whether the URL built so far contains that
                    // host. Map types not listed get no type parameter.
                    if (url.indexOf("geoportal.example") >= 0) {
                        url.append("&type=roadmap-mar");
                    } else {
                        url.append("&type=roadmap-bing");

                    }
                    break;
                case MAPTYPE_AIR:
                    url.append("&type=air-bing");
                    break;
                case MAPTYPE_HYBRID:
                    url.append("&type=hybrid-bing");
                    break;
                case MAPTYPE_OBLIQUE:
                    url.append("&type=bv-blom");
                    break;
                default:
                    break;
            }
        }
        return validURL;
    }

    // send URL for writing statistics to the request
    int writeStatistics() {
        // only generate the statistic for plain road, air or hybrid views
        if(mMapView.getPOICategorySelector().isSelectionAvailable() || this.mMapStatus.isRouteEnabled() || this.mMapStatus.mMapType == MAPTYPE_OBLIQUE)
            return 0;

        // Sent once per round from continueProcess. The frame is described as in the prepare
        // request, but it is centred on the tile frame centre instead of the map centre.
        StringBuffer statisticURL = new StringBuffer(
                mServerInfo.getStatisticRequest(mMapStatus.mMapType));
        statisticURL.append("&mapcx=");
        statisticURL.append(mMapStatus.getCenterOfTileFrame().x);
        statisticURL.append("&mapcy=");
        statisticURL.append(mMapStatus.getCenterOfTileFrame().y);
        statisticURL.append("&mapdx=");
        statisticURL.append(mMapStatus.mZoomLevelInMeter
                * mMapStatus.mNoOfTilesX);
        statisticURL.append("&mapdy=");
        statisticURL.append(mMapStatus.mZoomLevelInMeter
                * mMapStatus.mNoOfTilesY);
        statisticURL.append("&height=");
        statisticURL.append(mMapStatus.mNoOfTilesY * TILE_VERT_PIXELS);
        statisticURL.append("&width=");
        statisticURL.append(mMapStatus.mNoOfTilesX * TILE_HORZ_PIXELS);
        statisticURL.append("&tilesize=");
        statisticURL.append(256);
        statisticURL.append("&tilex=");
        statisticURL.append(TILE_HORZ_PIXELS);
        statisticURL.append("&tiley=");
        statisticURL.append(TILE_VERT_PIXELS);
        statisticURL.append("&tilenx=");
        statisticURL.append(mMapStatus.mNoOfTilesX);
        statisticURL.append("&tileny=");
        statisticURL.append(mMapStatus.mNoOfTilesY);
        statisticURL.append("&pictureformat=png&maptype=roadmap");

        // Oblique mode never gets this far, because of the early return above, so there is no
        // oblique case.
        switch (mMapStatus.mMapType) {
            case MAPTYPE_ROADMAP:
                if (statisticURL.indexOf("geoportal.example") >= 0) {
                    statisticURL.append("&type=roadmap-mar");
                } else {
                    statisticURL.append("&type=roadmap-bing");
                }
                break;
            case MAPTYPE_AIR:
                statisticURL.append("&type=air-bing");
                break;
            case MAPTYPE_HYBRID:
                statisticURL.append("&type=hybrid-bing");
                break;
            default:
                break;
        }

        // The TILE_STATISTICREQUEST kind makes tileDownloaded return at once on the response,
        // since there is no tile to update.
        final DownloadInfo statisticInfo = new DownloadInfo();
        statisticInfo.mDownloadID = mActDownloadID;
        statisticInfo.mKindOfRequest = TILE_STATISTICREQUEST;
        statisticInfo.mURL = iwURLEncoder.encodeAfterChar(statisticURL
                .toString(), '=');
        // add task to queue
        mDownloadManager.asyncRequest(statisticInfo);

        // Returns 0 whether or not a request was sent.
        return 0;
    }

    /**
     * Sorts responses by request kind. Statistics are ignored. Plain tile responses count only if
     * they belong to the current round or the map is not in oblique mode. Store requests only feed
     * the persisted store. Everything runs under mLock, including the loadTile retry.
     */
    public void tileDownloaded(TileEvent tileEvent) {

        mLock.lock();
        try {
            // statistics will have no image at all, thus nothing to do
            if (tileEvent.mTileInfo.mKindOfRequest == TILE_STATISTICREQUEST)
                return;

            // Nothing to do when the tile is no more available
            if (tileEvent.mTileInfo.mKindOfRequest == TILE_REQUEST) {
                // In oblique mode a response from an earlier round is dropped without touching the
                // pending table. Outside oblique mode a response from any round is accepted.
                if (tileEvent.mTileInfo.mDownloadID == mActDownloadID
                        || !mMapStatus.isObliqueMode()) {
                    if (tileEvent.mTileInfo.mDownloadStatus == TILEDOWNLOAD_SUCCESS_ID) {
                        Long id = new Long(tileEvent.mTileInfo.mTileID);
                        // The entry may be gone, for example after emptyTiles. If a bitmap
                        // arrived, a fresh tile is then built from the id.
                        IMapTile tile = (IMapTile) mPending.get(id);

                        if (tileEvent.mBitmap != null) {
                            if (tile != null) {
                                tile.setBitmap(tileEvent.mBitmap);
                            } else {
                                tile = constructTile(id);
                                tile.setBitmap(tileEvent.mBitmap);
                            }
                        }
                        if (MapTile.isPOITile(tile)) {

                        }

                        // The persisted write runs on the pool thread, and exceptions thrown there
                        // are discarded, so storing cannot hold up the display path.
                        if (tile != null && MapTile.isRegularTile(tile) && persistedCacheController != null) {
                            final IMapTile tilef = tile;
                            mSQLThreadPool.execute(new Runnable() {
                                @Override
                                public synchronized void run() {
                                    try {
                                        persistedCacheController.addTile(tilef);
                                    } catch (Exception exception) {
                                    }
                                }
                            });
                        }

                        // The tile goes into the memory cache and leaves pending before the
                        // listener is told, so the listener finds it in the cache.
                        mCache.add(tile);
                        mPending.remove(id);

                        mListener.UpdateEvent(tileEvent);
                    } else {
                        Long id = new Long(tileEvent.mTileInfo.mTileID);
                        IMapTile tile = (IMapTile) mPending.get(id);

                        // A late failure of a request made before the tile was asked for again
                        // (emptyTiles) leaves the new request alone.
                        if (tile != null && tile.getTileInfo() != tileEvent.mTileInfo)
                            return;

                        // Retries go on while incLoadError reports less than 4. After that the
                        // tile leaves pending and is not requested again until it is fetched anew.
                        if (tile != null) {
                            if (tile.getTileInfo().mUpdateStatus == TILE_NEEDSUPDATE
                                    || tile.getTileInfo().mUpdateStatus == TILE_UPDATING) {
                                // Try Again
                                if (tile.incLoadError() < 4) {
                                    // TILE_NEEDSRELOAD survives loadTile's status assignment, and
                                    // loadTile gives the retry the current round id.
                                    tile.getTileInfo().mUpdateStatus = TILE_NEEDSRELOAD;
                                    loadTile(id);
                                    Log.i("exa", "Tile not downloaded, reload: " + tile.getTileInfo().mURL);
                                } else {
                                    mPending.remove(id);
                                }
                            } else {
                                mPending.remove(id);
                            }
                        } else {
                            mPending.remove(id);
                        }
                    }
                }
            } else if (tileEvent.mTileInfo.mKindOfRequest == TILE_STOREREQUEST) {
                // For a store request, a failure simply drops the entry; a success first hands the
                // bitmap to the persisted store.
                Long id = new Long(tileEvent.mTileInfo.mTileID);
                if (tileEvent.mTileInfo.mDownloadStatus == TILEDOWNLOAD_SUCCESS_ID) {
                    IMapTile tile = (IMapTile) mPending.get(id);
                    if (tile != null)
                        tile.setBitmap(tileEvent.mBitmap);
                    if (tile != null && MapTile.isRegularTile(tile) && persistedCacheController != null) {
                        final IMapTile tilef = tile;
                        mSQLThreadPool.execute(new Runnable() {
                            @Override
                            public synchronized void run() {
                                persistedCacheController.addTile(tilef);
                            }
                        });
                    }
                }
                // A prefetched tile is done once it arrived or failed, so it can be requested again.
                mPending.remove(id);
            }
        } finally {
            mLock.unlock();
        }
    }

    // true when every given tile id is present in the memory cache
    public boolean containedInCache(Collection<Long> ids) {
        // Checks with peek, and returns true for a null or empty collection.
        boolean contained = true;
        if (ids != null) {
            for (Long id : ids) {
                if (mCache.peek(id) == null) {
                    contained = false;
                    break;
                }
            }
        }
        return contained;
    }

    /**
     * Up to level 13 the value is 1638400 shifted down by the level: level 10 gives 1638400/1024 =
     * 1600 and level 13 gives 200. Levels 14 and 15 are fixed, and every higher level gets 43.
     */
    int getZoomLevelInMeterFromTile(IMapTile tile) {
        int meterPerTile = 0;

        byte zoomLevel = tile.getLevel();

        // up to level 13 the meters per tile halve with each level
        if (zoomLevel <= 13)
            meterPerTile = 1638400 / (1 << zoomLevel);
        else if (zoomLevel == 14)
            meterPerTile = 120;
        else if (zoomLevel == 15)
            meterPerTile = 80;
        else
            meterPerTile = 43;

        return meterPerTile;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------

    /**
     * Query the oblique view data catalog for the current viewport.
     */
    public void doCatalogQuery() {

        // Acts only in oblique mode. The frame is described like the prepare request, and the URL
        // is stored on the oblique controller before loadData; the result comes back through
        // dataLoaded.
        final iwMapStatus ms = mMapStatus;
        if (ms.isObliqueMode()) // check if we are in oblique view
        {

            final StringBuffer url = new StringBuffer(
                    mServerInfo.getMapTypesRequest());

            url.append("&tileSize=");
            url.append(256);
            url.append("&mapcx=");
            url.append(ms.mCenterMap.mX);
            url.append("&mapcy=");
            url.append(ms.mCenterMap.mY);
            url.append("&mapdx=");
            url.append(ms.mZoomLevelInMeter * ms.mNoOfTilesX);
            url.append("&mapdy=");
            url.append(ms.mZoomLevelInMeter * ms.mNoOfTilesY);
            url.append("&width=");
            url.append(ms.mNoOfTilesX * TILE_HORZ_PIXELS);
            url.append("&height=");
            url.append(ms.mNoOfTilesY * TILE_VERT_PIXELS);
            url.append("&maptype=birdsview");
            url.append("&direction=");
            url.append(mMapCam.getDirectionCharacter());
            mObliqueData
                    .setCatalogURL(iwURLEncoder.encodeAfterChar(url.toString(),
                            '='));

            // now load the view data catalog
            mObliqueData.loadData();

        }
    }

    /**
     * This is a callback where it gets informed when the oblique view data has
     * been loaded.
     */
    @Override
    public void dataLoaded(boolean loaded) {

        // There are three outcomes. A failed load tells the engine that no oblique tiles exist. A
        // load that reports no oblique view does the same after clearing the oblique cache and the
        // pending table. Otherwise the engine reloads the tiles.
        if (loaded) {
            final CentralProjection proj = mObliqueData.getProjection();

            if (proj.isOblqiueViewAvailable() == false) {
                clearObliqueCache();
                mMapView.getMapRenderingEngine().noObliqueTilesAvailable();
            } else {

                mMapView.getMapRenderingEngine().loadTilesAfterCatalogQuery();
            }
        } else
            mMapView.getMapRenderingEngine().noObliqueTilesAvailable();
    }

    public void setClickRadius(int radius) {
        this.mClickRadius = radius;
    }

    public String getPoiIndentificationQuery(iwPointF mapPosition) {
        StringBuffer url = null;

        // The square query is eight times the click radius on each side. With a radius of 10 that
        // is 80 pixels, and at 2.5 meters per pixel it covers 200 meters on both axes.
        int edgeLength = mClickRadius * 8;
        float edgeLengthM = mMapStatus.mMeterPerPixel.mX * edgeLength;

        url = new StringBuffer(mServerInfo.getInfoRequest());

        // Clicking into Map enables identification of POI...
        url.append("&mapcx=");
        url.append(mapPosition.mX);
        url.append("&mapcy=");
        url.append(mapPosition.mY);
        url.append("&mapdx=");
        url.append(edgeLengthM);
        url.append("&mapdy=");
        url.append(edgeLengthM);
        url.append("&width=");
        url.append(edgeLength);
        url.append("&height=");
        url.append(edgeLength);
        url.append("&captureOffsetX=0&captureOffsetY=0&projc=&borderpolygon=yes&maptype=bing_mapdispatcher&maxidentifyobjects=100");
        url.append("&layers=");
        // The layer list is URL-encoded on its own before the whole query goes through
        // encodeAfterChar.
        url.append(iwURLEncoder.encode(mMapView.getPOICategorySelector().getIdentificationURL()));

        return iwURLEncoder.encodeAfterChar(url.toString(), '=');
    }


    /**
     * Online mode and the offline tile path are held by the download manager; this controller only
     * passes them on.
     */
    public void setOnlineMode(boolean onlineModus)
    {
        mDownloadManager.setOnlineModus(onlineModus);
    }

    public boolean isOnlineModus()
    {
        return mDownloadManager.isOnlineModus();
    }

    public void setOfflineTilePath(String path)
    {
        mDownloadManager.setOfflineTilePath(path);
    }

    /**
     * Forms part of every oblique tile file prefix.
     */
    private String mDeviceID;


    /**
     * With device id abc and round 7 the prefix is android_abc_7, so each downloading round gets
     * new file names.
     */
    private String getTileFilePrefix() {
        // The prefix changes with every fetchTiles round that downloads, through mActDownloadID.
        return "android_" + mDeviceID + "_" + mActDownloadID;
    }

    public void clearRouteCache() {
        mCache.clearRouteCache();
    }

    /**
     * Empties the whole pending table, not only its oblique tiles.
     */
    public void clearObliqueCache() {
        mCache.clearObliqueCache();
        mPending.clear();
    }

    public void clearMapTilesCache() {
        mCache.clear();
    }

    public void clearPOICache() {
        mCache.clearPOICache();
    }

    /**
     * Drops the queued download tasks first, then clears every cache. Through clearObliqueCache it
     * also empties the pending table.
     */
    public void uninit() {
        mDownloadManager.clearAllTAsks();
        clearMapTilesCache();
        clearObliqueCache();
        clearRouteCache();
        clearPOICache();
    }


    /**
     * Returns false while the oblique controller has no projection yet.
     */
    public boolean isObliqueViewAvailable() {
        boolean hasOblique = false;
        if (mObliqueData.getProjection() != null) {
            hasOblique = mObliqueData.getProjection().isOblqiueViewAvailable();
        }
        return hasOblique;
    }

    /**
     * The limit is the grid plus 10. A 4 by 3 grid gives 22, a POI selection adds 2 for 24, and an
     * active route adds another 12+10 for 46.
     */
    protected void calcDownloadTaskCapacity() {
        int capacity = mNoOfTilesX * mNoOfTilesY + 10;
        if (mMapView.getPOICategorySelector().isSelectionAvailable())
            capacity += 2;

        if (mMapStatus.isRouteEnabled())
            capacity += (mNoOfTilesX * mNoOfTilesY) + 10;

        mDownloadManager.setMaxNoOfTasks(capacity);
    }

    /**
     * Passes the type set to the persisted store's removeTilesOfType and returns its result. The
     * store must have been created, because the field is used here without a check.
     */
    public int removeStalePersistedTiles(HashSet<Byte> validMapTypes) {
        return persistedCacheController.removeTilesOfType(validMapTypes);
    }

    /**
     * Null when the persisted store could not be created.
     */
    public PersistedCacheController getPersistedCacheController() {
        return persistedCacheController;
    }

}
