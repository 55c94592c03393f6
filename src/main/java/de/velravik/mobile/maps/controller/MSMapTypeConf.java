package de.velravik.mobile.maps.controller;

import android.util.Log;

/**
 * Holds one map type's settings. Nothing checks that minZoom is at most maxZoom. The tile array
 * and its JSON string are set separately, so neither is kept in step with the other.
 */
public class MSMapTypeConf {
	
	// Logging
	private static final String LOG_TAG = "MSMapTypeConfiguration";

	// MapType
	private String mapType;		// mapType
	// MapName
	private String mapName;		// mapName
	// MinZoom value
	private int minZoom; 		// minZoom
	// MaxZoom value
	private int maxZoom; 		// maxZoom
	// Tile configurations
	private MSTileConf[] tileConfigurations;					// tileConfigurations
	// Tile configurations as JSON string
	private String tileConfigurationsAsJSON;
	
	/* ------------------------------------
	 * ---					 		    ---
	 * --- Helper methods (debugging) ---
	 *    							    ---
	 * ------------------------------------
	 */
	
	public void debug() {
		Log.d(LOG_TAG, toString());
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("mapType : ").append(mapType).append(" ");
		sb.append("mapName : ").append(mapName).append(" ");
		sb.append("minZoom : ").append(minZoom).append(" ");
		sb.append("maxZoom : ").append(maxZoom).append(" ");
		// The tile list is skipped when the array is null, but a null element would throw at
		// tc.toString(). Entries are appended with no separator between them.
		if(tileConfigurations != null) {
			sb.append("tileConfigurations : ");
			for(MSTileConf tc : tileConfigurations) {
				sb.append(tc.toString());
			}
		}
		return sb.toString();
	}
	
	/* --------------------------------
	 * ---					 		---
	 * --- Setter & Getter methods  ---
	 *    						    ---
	 * --------------------------------
	 */

	/**
	 * Method to get the map type
	 * @return
	 */
	public String getMapType() {
		return mapType;
	}
	
	/**
	 * Method to set the map type
	 * @param mapType
	 */
	public void setMapType(String mapType) {
		this.mapType = mapType;
	}
	
	/**
	 * Method to get the map name
	 * @return
	 */
	public String getMapName() {
		return mapName;
	}
	
	/**
	 * Method to set the map name
	 * @param mapName
	 */
	public void setMapName(String mapName) {
		this.mapName = mapName;
	}
	
	/**
	 * Method to get minimum zoom level
	 * @return
	 */
	public int getMinZoomLevel() {
		return minZoom;
	}
	
	/**
	 * Method to set minimum zoom level
	 * @param minZoomLevel 
	 */
	public void setMinZoomLevel(int minZoomLevel) {
		this.minZoom = minZoomLevel;
	}
	
	/**
	 * Method to get maximum zoom level
	 * @return
	 */
	public int getMaxZoomLevel() {
		return maxZoom;
	}
	
	/**
	 * Method to set maximum zoom value
	 * @param maxZoomLevel
	 */
	public void setMaxZoomLevel(int maxZoomLevel) {
		this.maxZoom = maxZoomLevel;
	}
	
	/**
	 * Method to get the tile configurations
	 * @return
	 */
	public MSTileConf[] getTileConfigurations() {
		return tileConfigurations;
	}
	
	/**
	 * Method to set the tile configurations
	 * @param tileConfigurations
	 */
	public void setTileConfigurations(MSTileConf[] tileConfigurations) {
		// Only the array reference is stored, so later changes a caller makes to the array show
		// through here.
		this.tileConfigurations = tileConfigurations;
	}
	
	/**
	 * Method to get the tile configuration encoded to a JSON string 
	 * @return
	 */
	public String getTileConfigurationsAsJSON() {
		return tileConfigurationsAsJSON;
	}
	
	/**
	 * Method to set the tile configuration as a JSON string
	 * @param tileConfigurationsAsJSON
	 */
	public void setTileConfigurationsAsJSON(String tileConfigurationsAsJSON) {
		// This string is not derived from the array above and is not checked against it.
		this.tileConfigurationsAsJSON = tileConfigurationsAsJSON;
	}
}
