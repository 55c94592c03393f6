package de.velravik.mobile.maps.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 
 *
 * The MapSuiteSettingsMgr friend class is used to get and set 
 * the settings to be persisted in the Android preferences store.
 *   
 *
 */
public class MapSuiteSettingsMgr {

	/**
	 * Logging
	 */
	private static final String LOG_TAG = "MapSuiteSettingsMgr";
	
	/**
	 * The configuration map.
	 */
	private SharedPreferences cfgReader;
	/**
	 * One editor is created in the constructor and shared by every setter. Each setter calls
	 * commit, which writes synchronously on the calling thread and returns false if the write did
	 * not persist.
	 */
	private SharedPreferences.Editor cfgWriter;
    
    /**
     * Protected constructor, currently allows only friend classes to 
     * create an instance.
     * @param _context The current Activity's context.
     */
	protected MapSuiteSettingsMgr(Context _context) {
		// Create the shared preferences
		cfgReader = PreferenceManager.getDefaultSharedPreferences(_context);
		cfgWriter = cfgReader.edit();
	}
	
	/**
	 * Only the start count is logged, not the map server entries.
	 */
	public void dumpAllSettings() {
		Log.d(LOG_TAG, "getStartCount() : " + getStartCount());
	}
	
	/* ----------------------------
	 * -- App Settings interface --
	 * ----------------------------
	 */
	
	/**
	 * Method to set the StartCount value
	 * @param startCount
	 * 			StartCount of the application
	 * @return  Boolean value weather setting the value successful or not
	 */
	public boolean setStartCount(int startCount) {
		cfgWriter.putInt("startCount", startCount);
		return cfgWriter.commit();
	}
	
	/**
	 * Method to get the StartCount
	 * @return 
	 * 		Int StartCount value of the application
	 */
	public int getStartCount() {
		// Returns 0 when no start count was ever stored.
		return cfgReader.getInt("startCount", 0);
	}
	
	/* ----------------------------
	 * -- Map Server interaction --
	 * ----------------------------
	 */
	
	/**
	 * Method to set the MapServer configuration
	 * Profile key
	 * @param msConfKey
	 * 			Profile key to get the MapServer configurations
	 * @return  Boolean value weather setting the value successful or not
	 */
	public boolean setMsConfKey(String msConfKey) {
		cfgWriter.putString("msConfKey", msConfKey);
		return cfgWriter.commit();
	}
	
	/**
	 * Method to get the MapServer configuration 
	 * Profile key
	 * @return
	 * 		Profile key to get the corresponding MapServer configurations
	 */
	public String getMsConfKey() {
		// Returns null until a key has been stored. The same holds for the other string getters
		// below.
		return cfgReader.getString("msConfKey", null);
	}
	
	/**
	 * Method to set the MapServer configuration
	 * Configuration language
	 * @param msConfLang
	 * 			Configuration language used for MapServer configurations
	 * @return  Boolean value weather setting the value successful or not
	 */
	public boolean setMsConfLang(String msConfLang) {
		cfgWriter.putString("msConfLang", msConfLang);
		return cfgWriter.commit();
	}
	
	/**
	 * Method to get the MapServer configuration 
	 * Configuration language
	 * @return
	 * 		Configuration language of MapServer configurations
	 */
	public String getMsConfLang() {
		return cfgReader.getString("msConfLang", null);
	}
	
	/**
	 * Method to set the MapServer configuration. 
	 * Name for specified MapType.
	 * @param  mapType
	 * 			key of maptype
	 * @param  name
	 * 			Name of map type
	 * @return  Boolean value weather setting the value successful or not
	 */
	public boolean setMsConfMapTypeName(String mapType, String name) {
		// The key is built by plain concatenation, so mapType "road" gives "msConfMapTyperoadname"
		// and a null mapType gives "msConfMapTypenullname". The getter must build exactly the same
		// key.
		String key =  "msConfMapType"+mapType+"name";		
		cfgWriter.putString(key, name);
		return cfgWriter.commit();
	}
	
	/**
	 * Method to get the MapServer configuration 
	 * Name for specified MapType.
	 * @param mapType
	 * 			MapType
	 * @return
	 * 		Name of specified map type
	 */
	public String getMsConfMapTypeName(String mapType) {
		String key =  "msConfMapType"+mapType+"name";
		return cfgReader.getString(key, null);
	}
	
	/**
	 * Method to set the MapServer configuration
	 * Tiles information
	 * @param mapType
	 * 			Key of maptype
	 * @param tilesInfo
	 * 			Tiles information
	 * @return  Boolean value weather setting the value successful or not
	 */
	public boolean setMsConfMapTypeTilesInfo(String mapType, String tilesInfo) {
		// Same scheme with a different suffix. For example, "road" gives
		// "msConfMapTyperoadtilesInfo", which the getter must reproduce.
		String key =  "msConfMapType"+mapType+"tilesInfo";
		cfgWriter.putString(key, tilesInfo);
		return cfgWriter.commit();
	}
	
	/**
	 * Method to get the MapServer configuration
	 * Tiles information
	 * @param mapType
	 * 			MapType
	 * @return
	 * 		Tiles information of MapServer configurations 
	 */
	public String getMsConfMapTypeTilesInfo(String mapType) {
		String key =  "msConfMapType"+mapType+"tilesInfo";
		return cfgReader.getString(key, null);
	}
	
	/**
	 * Method to set the MapServer configuration.
	 * Map types
	 * @param msConfMapTypes
	 * 			String comprising the map types 
	 * @return  Boolean value weather setting the value successful or not
	 */
	public boolean setMsConfMapTypes(String  msConfMapTypes) {		
		cfgWriter.putString("msConfMapTypes", msConfMapTypes);		
		return cfgWriter.commit();
	}
	
	/**
	 * Method to get the MapServer configuration.
	 * Map types
	 * @return
	 * 		String comprising the map types of MapServer configurations
	 */
	public String getMsConfMapTypes() {
		return cfgReader.getString("msConfMapTypes", null);
	}
	
	/**
	 * Method to set the MapServer configuration
	 * MapType version for specified minZoom and maxZoom
	 * @param mapType
	 * @param minZoom 
	 * @param maxZoom
	 * @param version
	 * @return  Boolean value weather setting the value successful or not
	 */
	public boolean setMsConfMapTypeVersion(String mapType, int minZoom, int maxZoom, String version) {
		// For example, mapType "road", minZoom 3 and maxZoom 18 give
		// "msConfMapTypeVersionroad_3_18". Each zoom range gets its own entry, so a lookup needs
		// the exact range used when the value was stored.
		StringBuffer keyb = new StringBuffer();
		keyb.append(  "msConfMapTypeVersion").append(mapType);		
		keyb.append(  "_").append( minZoom );		
		keyb.append(  "_").append(maxZoom);
		
		cfgWriter.putString(keyb.toString(), version);
		return cfgWriter.commit();
	}
	
	/**
	 * Method to get the MapServer configuration 
	 * MapType version for specified minZoom and maxZoom
	 * @param mapType
	 * @param minZoom
	 * @param maxZoom
	 * @return
	 */
	public String getMsConfMapTypeVersion(String mapType, int minZoom, int maxZoom) {
		// Must follow the setter's key format character for character, or stored versions are not
		// found.
		StringBuffer keyb = new StringBuffer();
		keyb.append(  "msConfMapTypeVersion").append(mapType);		
		keyb.append(  "_").append( minZoom );		
		keyb.append(  "_").append(maxZoom);
		return cfgReader.getString(keyb.toString(), null);
	}
	
}
