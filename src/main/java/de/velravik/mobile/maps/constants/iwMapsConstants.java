package de.velravik.mobile.maps.constants;

/**
 * General Map Suite constants class.
 * 
 * <p>
 * Declares all constants used by Map Suite framework.
 * </p>
 * 
 */

public interface iwMapsConstants {
    /**
     * Configuration of the {@code DEBUGMODE}.
     * <ul>
     * <li>False - no debug log messages</li>
     * <li>True - debug log messages</li>
     * </ul>
     */
    public static final boolean DEBUGMODE = true;

    /**
     * Log tag used in all activities and views.
     */
    public static final String LOGTAG_MAPVIEW = "MapView";
    public static final String LOGTAG_TILECTRL = "TileController";
    public static final String LOGTAG_VISTILES = "VisibleTilesManager";
    public static final String LOGTAG_DOWNLOADMNGR = "DownloadManager";
    public static final String LOGTAG_DLINFO = "dlinfo";
    public static final String LOGTAG_CACHING = "Caching";
    
    public static final String LOGTAG_JSON = "JSON";
    public static final String LOGTAG_ROUTING = "Routing";
    public static final String LOGTAG_POI = "Pois";
    public static final String LOGTAG_GEOCODING = "Geocoding";
    
    /**
     * Dimensions of the tile
     */
    public static final int TILE_HORZ_PIXELS = 256;
    public static final int TILE_VERT_PIXELS = 256;

    
    /**
     * fault code
     */
    public static final int NO_ERROR = 0x0000; // no error
    public static final int NO_OBLIQUE_VIEW = 0x0001;
    public static final int CATALOG_QUERY_FAILED = 0x0002; // catalog query failed
    public static final int RETURN_VALUE_IS_INVALID = 0x0003; // variable is set to an invalid value
    public static final int CACHE_ADD_FAILED = 0x0064; // adding of tile to tile cache failed

    /**
     * Map type: ROAD
     */
    public static final byte MAPTYPE_ROADMAP = 0;
    /**
     * Map type: AIR
     */
    public static final byte MAPTYPE_AIR = 1;
    /**
     * Map type: HYBRID
     */
    public static final byte MAPTYPE_HYBRID = 2;
    /**
     * Map type: OBLIQUE
     */
    public static final byte MAPTYPE_OBLIQUE = 3;
    /**
     * Map type: ROUTE
     */
    public static final byte MAPTYPE_ROUTE = 4;
    /**
     * Map type: POI
     */
    public static final byte MAPTYPE_POI = 5;

    /**
     * Map view orientation to NORTH.
     */
    public static final byte NORTH = 0;
    /**
     * Map view orientation to EAST.
     */
    public static final byte EAST = 1;
    /**
     * Map view orientation to SOUTH.
     */
    public static final byte SOUTH = 2;
    /**
     * Map view orientation to WEST.
     */
    public static final byte WEST = 3;

    /**
     * Route options for fastest route
     */
    public static final int RT_FASTEST = 0;
    /**
     * Route options for shortest route
     */
    public static final int RT_SHORTEST = 1;
    /**
     * Route options for economic route
     */
    public static final int RT_ECONOMIEST = 2;

    /**
     * SubRoute option for fast subrouting
     */
    public static final int SP_FAST = 0;
    /**
     * SubRoute option for slow subrouting
     */
    public static final int SP_SLOW = 1;
    /**
     * SubRoute option for pedestrian subrouting
     */
    public static final int SP_PEDESTRIAN = 2;
    
    public static final int POI_CLICK_RADIUS = 30; // screen pixels
    
    public static final int TILE_NONEEDFORUPDATE = 200;
    public static final int TILE_NEEDSUPDATE = 201;
    public static final int TILE_GOTUPDATED = 202;
    public static final int TILE_UPDATING = 203;
    public static final int TILE_UPDATESTOPPED = 204;
    public static final int TILE_NEEDSRELOAD = 205;

    public static final int TILEDOWNLOAD_SUCCESS_ID = 0;
    public static final int TILEDOWNLOAD_FAIL_ID    = 1;

    public static final int TILE_REQUEST = 300;
    public static final int TILE_STATISTICREQUEST = 301;
    public static final int TILE_PREPAREREQUEST = 302;
    public static final int TILE_STOREREQUEST = 303; 
    
}
