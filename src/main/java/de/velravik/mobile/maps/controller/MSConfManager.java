package de.velravik.mobile.maps.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.logging.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fetches, stores and provides the map source configuration of the available map types. 
 * 
 */
public class MSConfManager {
    
    /** Log tag used for log messages */
    private static final String LOG_TAG = "MSConfManager";

    private final String URL_SERVER_ADDRESS = "http://mapservice.example";
    private final String URL_MAP_CMS_DISPATCHER_K 	   = "https://mapservice.example/MapCmsDispatcher/dispatcher/?key=%d-%d";
    private final String URL_MAP_CMS_DISPATCHER_K_L    = "https://mapservice.example/MapCmsDispatcher/dispatcher/?key=%d-%d&lang=%s";
    private final String URL_MAP_CMS_DISPATCHER_K_V    = "https://mapservice.example/MapCmsDispatcher/dispatcher/?key=%d-%d&version=%s";
    private final String URL_MAP_CMS_DISPATCHER_K_L_V  = "https://mapservice.example/MapCmsDispatcher/dispatcher/?key=%d-%d&lang=%s&version=%s";
    
    private static MSConfManager instance = null;
    
    private MSConfParser msConfParser = null;
    private MapSuiteSettingsMgr mapSuiteSettingsMgr = null;
    private MSConf msConf = null;
    private MSTileConf currentTileConf = null;
    private HashSet<Byte> mapTypesChanged = null;
    private FetchMapConfigurationListener fetchListener = null;

    private final String PREF_MAP_TYPE_DELIMITER = ",";
    
    private final String MAPTYPE_MAPTYPE_ROADMAP_S = "ROADMAP";
    private final String MAPTYPE_MAPTYPE_AIR_S = "AIR";
    private final String MAPTYPE_MAPTYPE_HYBRID_S = "HYBRID";
    
    
    private MSConfManager(Context context) {
        msConfParser = new MSConfParser();
        mapSuiteSettingsMgr = new MapSuiteSettingsMgr(context); 
    }
    
    public static MSConfManager getInstance(Context context) {
        if (instance == null) {
            instance = new MSConfManager(context);
        }
        return instance;
    }
    
    public static MSConfManager getInstance() {
        return instance;
    }
    
    /**
     * The listener hears onPostFetchMapConfiguration(true) each time a fetched configuration has
     * been stored.
     */
    public void setFetchMapConfigurationListener(FetchMapConfigurationListener listener) {
        fetchListener = listener;
    }

    public boolean fetchMSConf(int vnr, int pnr) {
        String serviceURL = String.format(Locale.US, URL_MAP_CMS_DISPATCHER_K, vnr, pnr);
        return fetchMSConfFromService(serviceURL, null);
    }

    public boolean fetchMSConf(int vnr, int pnr, String lang) {
        String serviceURL = String.format(Locale.US, URL_MAP_CMS_DISPATCHER_K_L, vnr, pnr, lang);
        return fetchMSConfFromService(serviceURL, null);
    }

    public boolean fetchMSConfV(int vnr, int pnr, String version) {
        String serviceURL = String.format(Locale.US, URL_MAP_CMS_DISPATCHER_K_V, vnr, pnr, version);
        return fetchMSConfFromService(serviceURL, null);
    }

    public boolean fetchMSConf(int vnr, int pnr, String lang, String version) {
        String serviceURL = String.format(Locale.US, URL_MAP_CMS_DISPATCHER_K_L_V, vnr, pnr, lang, version);
        return fetchMSConfFromService(serviceURL, null);
    }
    
    public void fetchMSConfAsync(MSConfManager.FetchMapConfigurationListener listener, int vnr, int pnr, String lang, String version) {
        String serviceURL = String.format(Locale.US, URL_MAP_CMS_DISPATCHER_K_L_V, vnr, pnr, lang, version);
        FetchMapSourceConfigurationAsyncTask fetchTask = new FetchMapSourceConfigurationAsyncTask(listener, serviceURL);
        fetchTask.execute();
    }
    
    /**
     * Get the map URL template for specified map type and zoom level
     * 
     * @param mapType
     * @param zoomLevel
     * @return URL template for specified map type and zoom level. If no template for this map type and zoom level has been fetched, return null.
     */
    public String getMapURLTemplate(byte mapType, int zoomLevel) {
    	String mapURL = null;

    	String mapTypeStr = getMapTypeString(mapType);
    	if (hasConfForMapType(mapTypeStr) == true)
    	{
    		if (msConf==null) {
    			synchronized (this) {
	    			loadMapSourceConf();
				}
    		}
    		
    		if (msConf!=null && msConf.getMapTypeConfs()!=null) {
    			currentTileConf = getTileConfByMapTypeZoomLevel(mapTypeStr, zoomLevel);
    			if (currentTileConf!=null) {
    				mapURL = currentTileConf.getUrl();
    			}
    		}
    	}
        return mapURL;
    }
    
    /**
     * Get the copyright for specified map type and zoom level
     * 
     * @param mapType
     * @param zoomLevel
     * @return copyright for specified map type and zoom level. If no configuration for this map type and zoom level is loaded, return an empty string.
     */
    public String getCopyright(byte mapType, int zoomLevel) {
    	String copyright = "";

    	String mapTypeStr = getMapTypeString(mapType);
    	if (hasConfForMapType(mapTypeStr) == true)
    	{
	    	if(msConf != null && msConf.getMapTypeConfs()!= null) {
	    		currentTileConf = getTileConfByMapTypeZoomLevel(mapTypeStr, zoomLevel);
	    		if (currentTileConf!=null) {
	    			copyright = currentTileConf.getCopyright();
	    		}
	        } 
    	}
    	return copyright;
    }
    
    public String getMapTypeString(byte mapType) {
        String mapTypeStr = null;
    	switch (mapType)
		{
			case iwMapsConstants.MAPTYPE_ROADMAP:
				mapTypeStr = MAPTYPE_MAPTYPE_ROADMAP_S;
				break;
			case iwMapsConstants.MAPTYPE_AIR:
				mapTypeStr = MAPTYPE_MAPTYPE_AIR_S;
				break;
			case iwMapsConstants.MAPTYPE_HYBRID:
				mapTypeStr = MAPTYPE_MAPTYPE_HYBRID_S;
				break;
		}
		return mapTypeStr;
    }
    
    public byte getMapType(String mapTypeString) {
        byte mapType = -1;
    	
        if (mapTypeString.equals(MAPTYPE_MAPTYPE_ROADMAP_S))
            mapType = iwMapsConstants.MAPTYPE_ROADMAP;
        else if (mapTypeString.equals(MAPTYPE_MAPTYPE_AIR_S))
            mapType = iwMapsConstants.MAPTYPE_AIR;
        else if (mapTypeString.equals(MAPTYPE_MAPTYPE_HYBRID_S))
            mapType = iwMapsConstants.MAPTYPE_HYBRID;

		return mapType;
    }
    
    /**
     * Get the min and max zoom levels for specified map type
     *  
     * @param mapType
     * @return returns array with min zoom level at index 0, max zoomlevel at index 1, null if zoom level data of the given map type has not yet been fetched 
     */
    public int[] getMinMaxZoomLevelsForMapType(byte mapType) {
        int[] zoomLevels = null;
        
        String mapTypeStr = getMapTypeString(mapType);
        if (hasConfForMapType(mapTypeStr)) {
            if (msConf==null) {
                synchronized (this) {
                    loadMapSourceConf();
                }
            }
            
            if (msConf!=null && msConf.getMapTypeConfs()!=null) {
                zoomLevels = getMinMaxZoomLevelsForMapType(mapTypeStr);
            }
        }
        
        return zoomLevels;
    }
    
    public boolean hasConfForMapType(byte mapType) {
        return hasConfForMapType(getMapTypeString(mapType));
    }
    
    /**
     * Tell which map types were updated
     * 
     * @return hash set with all map types which have been updated
     */
    public HashSet<Byte> getMapTypesChanged() {
        return mapTypesChanged;
    }
    
    /**
     * Tell if there is a stored configuration for the given map type.
     *  
     * @param mapTypeStr
     * @return true if there is a stored configuration for the given map type, false otherwise.
     */
    private boolean hasConfForMapType(String mapTypeStr) {
        boolean hasConf = false;
        
        if(mapSuiteSettingsMgr != null && mapTypeStr != null) {
        	String mapTypesStr = mapSuiteSettingsMgr.getMsConfMapTypes();
        	if (mapTypesStr != null) {
        		String[] mapTypes = mapTypesStr.split(PREF_MAP_TYPE_DELIMITER);
        		for (String mapTypeTmp : mapTypes) {
	                if (mapTypeTmp.equals(mapTypeStr)) {
	                	hasConf = true;
	                	break;
	                }
        		}
        	}
        }
        
        return hasConf;
    }
    
    
    private void loadMapSourceConf() {
    	if(mapSuiteSettingsMgr.getMsConfKey() != null) {
			msConf = new MSConf();
			msConf.setKey(mapSuiteSettingsMgr.getMsConfKey());
			msConf.setLang(mapSuiteSettingsMgr.getMsConfLang());
			
			String mapTypesStr = mapSuiteSettingsMgr.getMsConfMapTypes();
	    	if (mapTypesStr != null) {
				String[] mapTypesA = mapTypesStr.split(PREF_MAP_TYPE_DELIMITER);
				MSMapTypeConf[] mapTypes = new MSMapTypeConf[mapTypesA.length];
				
				for (int i=0; i<mapTypesA.length; i++) {
				    mapTypes[i] = new MSMapTypeConf();
				    mapTypes[i].setMapType(mapTypesA[i]);
				    mapTypes[i].setMapName(mapSuiteSettingsMgr.getMsConfMapTypeName(mapTypesA[i]));
				
				    try {
				    	JSONArray tileConfigurationsArray = new JSONArray(mapSuiteSettingsMgr.getMsConfMapTypeTilesInfo(mapTypesA[i]));
				    	MSTileConf[] tileConfigurations = msConfParser.parseTileConfigurations(tileConfigurationsArray);
				    	mapTypes[i].setTileConfigurations(tileConfigurations);
				   
				    	int[] zoomlvls = getMinMaxZoomLevelsForTileConfs(tileConfigurations);
				    	mapTypes[i].setMinZoomLevel(zoomlvls[0]);
				    	mapTypes[i].setMaxZoomLevel(zoomlvls[1]);
				    	
				    	
				    } catch(Exception ex) {
				    	Log.log(6, LOG_TAG, ex);
					}
				}
				msConf.setMapTypeConfs(mapTypes);
	    	}
    	} 	
    }
    
    private boolean storeMapSourceConf(MSConf msConf) {
    	boolean ret=true;
    	ret &= mapSuiteSettingsMgr.setMsConfKey(msConf.getKey());
		ret &= mapSuiteSettingsMgr.setMsConfLang(msConf.getLang());
		
		if (msConf.getMapTypeConfs() != null) {
			List<String> mapTypes = new ArrayList<String>();
			for (MSMapTypeConf mtc:msConf.getMapTypeConfs()) {
				mapTypes.add(mtc.getMapType());
				
				ret &= mapSuiteSettingsMgr.setMsConfMapTypeName(mtc.getMapType(), mtc.getMapName());
				ret &= mapSuiteSettingsMgr.setMsConfMapTypeTilesInfo(mtc.getMapType(), mtc.getTileConfigurationsAsJSON());
				
				if (mtc.getTileConfigurations()!=null) {
					int[] zoomlvls = getMinMaxZoomLevelsForTileConfs(mtc.getTileConfigurations());
					mtc.setMinZoomLevel(zoomlvls[0]);
					mtc.setMaxZoomLevel(zoomlvls[1]);
				}
			}
			ret &= mapSuiteSettingsMgr.setMsConfMapTypes(TextUtils.join(PREF_MAP_TYPE_DELIMITER, mapTypes));
		}
    	return ret;
    }
    
    private MSTileConf getTileConfByMapTypeZoomLevel(String mapTypeStr, int zoomLevel) {
        MSTileConf tileConf = null;
        for (MSMapTypeConf mapTypeConf : msConf.getMapTypeConfs()) {
            if (mapTypeConf.getMapType().equals(mapTypeStr)) {
            	if ( (mapTypeConf.getMinZoomLevel() <= zoomLevel) &&
            		 (mapTypeConf.getMaxZoomLevel() >= zoomLevel) ){
            		tileConf = getTileConfByZoomLevel(mapTypeConf, zoomLevel);
            	}
            }
        }
        return tileConf;
    }

    /**
     * Get the min and max zoom levels for the given map type
     * 
     * @param mapTypeStr
     * @return array with minZoom and maxZoom levels values for the given map type, or null if map type can not be found
     */
    private int[] getMinMaxZoomLevelsForMapType(String mapTypeStr) {
        int[] zoomLevels = null;
        for (MSMapTypeConf mapTypeConf : msConf.getMapTypeConfs()) {
            if (mapTypeConf.getMapType().equals(mapTypeStr)) {
                zoomLevels = new int[] {mapTypeConf.getMinZoomLevel(), mapTypeConf.getMaxZoomLevel()};
                break;
            }
            
        }
        return zoomLevels;
    }
    
    /**
     * Get the minimum and the maximum over all zoom levels from all tile configurations
     * 
     * @param tileConfigurations tile configurations
     * @return returns array of length 2 with minimum zoom level at index 0, and maximum zoom at index 1 
     */
    private int[] getMinMaxZoomLevelsForTileConfs(MSTileConf[] tileConfigurations) {
    	int tmpmin = Integer.MAX_VALUE;
        for (MSTileConf tileConf : tileConfigurations) {
        	if (tmpmin==Integer.MAX_VALUE)
        		tmpmin = tileConf.getMinZoom();
        	else
        		tmpmin = Math.min(tmpmin, tileConf.getMinZoom());
        }
        
        int tmpmax = Integer.MIN_VALUE;
        for (MSTileConf tileConf : tileConfigurations) {
        	if (tmpmax==Integer.MIN_VALUE)
        		tmpmax = tileConf.getMaxZoom();
        	else
        		tmpmax = Math.max(tmpmax, tileConf.getMaxZoom());
        }
        
        return new int[] {tmpmin, tmpmax};
    }
    
    private MSTileConf getTileConfByZoomLevel(MSMapTypeConf mapTypeConf, int zoomLevel) {
        MSTileConf ret = null;
        // a map type without tile configurations has no template for any level
        if (mapTypeConf.getTileConfigurations() == null)
            return ret;
        for (MSTileConf tileConf : mapTypeConf.getTileConfigurations()) {
            if (tileConf.getMinZoom() <= zoomLevel && tileConf.getMaxZoom() >= zoomLevel ){
                ret = tileConf;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Returns true once the request is sent; the configuration arrives later. The given listener,
     * if any, then hears whether it was stored.
     */
    private boolean fetchMSConfFromService(String serviceURL, final FetchMapConfigurationListener listener) {
    	DownloadTask download = new DownloadTask(new DownloadListener() {			
			@Override
			public void downloadFinished(String httpResponse, Object data) {
				boolean stored = false;
				if (httpResponse != null) {
	                MSConf msConf = msConfParser.parseMSConfiguration(httpResponse);
	                if(msConf!=null && msConf.getMapTypeConfs() != null) {
	                	if(storeMapSourceConf(msConf)) {
	                		stored = true;
	                		MSConfManager.this.msConf = msConf;
	                		findChangedMapTypes();
	                		if (fetchListener != null)
	                			fetchListener.onPostFetchMapConfiguration(true);
	                    }
	                }
	            }
				if (listener != null)
					listener.onPostFetchMapConfiguration(stored);
			}
			
			@Override
			public void downloadError(int errorCode, Object data) {
				if (listener != null)
					listener.onPostFetchMapConfiguration(false);
			}		
    	 });	
    	 download.startDownload(serviceURL);
    	 return true;
    }
    
    private void findChangedMapTypes() {
        mapTypesChanged = new HashSet<Byte>();
        
        for (MSMapTypeConf mapTypeConf : msConf.getMapTypeConfs()) {
            // a map type without tile configurations has no versions
            if (mapTypeConf.getTileConfigurations() == null)
                continue;
            for (MSTileConf tileConf : mapTypeConf.getTileConfigurations()) {
                String _currentVersion;
                
                if (tileConf.getVersion() != null) {
                    _currentVersion = mapSuiteSettingsMgr.getMsConfMapTypeVersion(mapTypeConf.getMapType(), 
                                                                                  tileConf.getMinZoom(), 
                                                                                  tileConf.getMaxZoom());
                    if (_currentVersion == null || _currentVersion.equals(tileConf.getVersion()) == false) {
                    	byte mapTypeB = getMapType(mapTypeConf.getMapType());
                        mapTypesChanged.add(mapTypeB);
                    }
                    mapSuiteSettingsMgr.setMsConfMapTypeVersion(mapTypeConf.getMapType(), 
                                                                tileConf.getMinZoom(), 
                                                                tileConf.getMaxZoom(), 
                                                                tileConf.getVersion());
                }
            }
        }
    }
    
    private class FetchMapSourceConfigurationAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private FetchMapConfigurationListener listener = null;
        private String serviceURL = null;
        
        public FetchMapSourceConfigurationAsyncTask(FetchMapConfigurationListener listener, String serviceURL) {
            this.listener = listener;
            this.serviceURL = serviceURL;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null)
                listener.onPreFetchMapConfiguration();
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchMSConfFromService(serviceURL, listener);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A started fetch reports its outcome to the listener when the download ends.
            if(listener != null && !result)
                listener.onPostFetchMapConfiguration(result);
        }
	}
	
    public interface FetchMapConfigurationListener {
        public void onPreFetchMapConfiguration();
        public void onPostFetchMapConfiguration(boolean successful);
    }
    
    
}
