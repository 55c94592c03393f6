/*
 * Turns the map source configuration JSON fetched by MSConfManager into MSConf, MSMapTypeConf and
 * MSTileConf objects. parseMSConfiguration reads key and lang and passes the "maptypes" array to
 * parseMapTypeConfigurations, which passes each entry's "tiles" array to parseTileConfigurations;
 * string fields go through jsonStringOpt. Errors are logged at level 6 and turned into null
 * results instead of being thrown. MSConfManager also calls parseTileConfigurations directly to
 * rebuild tile configurations from the raw tiles JSON it stored for each map type.
 */
package de.velravik.mobile.maps.controller;

import de.velravik.mobile.maps.logging.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class to parse the Map Suite Configuration. 
 * 
 */
public class MSConfParser {

    /** Log tag used for log messages */
    private static final String LOG_TAG = "MSConfParser";

    
    public MSConf parseMSConfiguration(String jsonStr) {
        
        MSConf msConf = null;
        
        try {
            // If jsonStr is not a JSON object, the constructor throws before msConf is created, so
            // the method returns null.
            JSONObject msConfJson = new JSONObject(jsonStr);
            msConf = new MSConf();
            msConf.setKey(jsonStringOpt(msConfJson,"key"));
            msConf.setLang(jsonStringOpt(msConfJson,"lang"));
            
            // optJSONArray gives null when "maptypes" is missing or not an array;
            // parseMapTypeConfigurations then returns null, and MSConfManager does not store a
            // configuration without map types.
            JSONArray mapTypesArray = msConfJson.optJSONArray("maptypes");
            msConf.setMapTypeConfs(parseMapTypeConfigurations(mapTypesArray));            
            
        } catch (Exception e) {
            Log.log(6, LOG_TAG, e);
        }
        
        return msConf;
    }
    
    public MSMapTypeConf[] parseMapTypeConfigurations(JSONArray mapTypesArray) {
        MSMapTypeConf[] mapTypeConfigurations = null;
        if (mapTypesArray != null) {
            try {
                int typesCount = mapTypesArray.length();
                // An empty array also yields null rather than an empty array.
                if (typesCount > 0) {
                    mapTypeConfigurations = new MSMapTypeConf[typesCount];
                    for (int i=0; i<typesCount; i++) {
                        JSONObject mapType = mapTypesArray.getJSONObject(i);
                        mapTypeConfigurations[i] = new MSMapTypeConf();
                        mapTypeConfigurations[i].setMapType(jsonStringOpt(mapType,"type"));
                        mapTypeConfigurations[i].setMapName(jsonStringOpt(mapType,"name"));
                        JSONArray tileConfigurationsArray = mapType.optJSONArray("tiles");
                        // The raw tiles JSON is kept beside the parsed objects so MSConfManager
                        // can save it to settings and later re-parse it with
                        // parseTileConfigurations.
                        mapTypeConfigurations[i].setTileConfigurationsAsJSON(tileConfigurationsArray != null ? tileConfigurationsArray.toString() : null);
                        mapTypeConfigurations[i].setTileConfigurations(parseTileConfigurations(tileConfigurationsArray));
                    }
                }

            } catch(Exception ex) {
                Log.log(6, LOG_TAG, ex);
                // One malformed map type entry discards all of them, so this method never returns
                // a partly filled array.
                mapTypeConfigurations = null;
            }
        }     
        return mapTypeConfigurations;
    }
    
    public MSTileConf[] parseTileConfigurations(JSONArray tileConfigurationsArray) {
        MSTileConf tileConfigurations[] = null;
        if (tileConfigurationsArray != null) {
            try {
                int tileConfCount = tileConfigurationsArray.length();
                if (tileConfCount > 0) {
                    tileConfigurations = new MSTileConf[tileConfCount];
                    for(int j=0; j<tileConfCount; j++) {
                        JSONObject tileConf = tileConfigurationsArray.getJSONObject(j);
                        tileConfigurations[j] = new MSTileConf();
                        // optInt gives 0 for a missing key, so an entry with only "maxzoom":5
                        // covers zoom levels 0 to 5.
                        tileConfigurations[j].setMinZoom(tileConf.optInt("minzoom"));
                        tileConfigurations[j].setMaxZoom(tileConf.optInt("maxzoom"));
                        tileConfigurations[j].setUrl(jsonStringOpt(tileConf,"url"));
                        tileConfigurations[j].setLogging(jsonStringOpt(tileConf,"logging"));
                        tileConfigurations[j].setCopyright(jsonStringOpt(tileConf,"copyright"));
                        tileConfigurations[j].setVersion(jsonStringOpt(tileConf,"version"));
                    }
                }
                
            } catch(Exception ex) {
            	Log.log(6, LOG_TAG, ex);
            }
        }
        return tileConfigurations;
    }

    /*
     * Utility method: returns the string value for the key, or null if it is missing or null.
     */
    public static String jsonStringOpt(JSONObject json, String key) {
        String ret = null;
        try {
            // isNull is true both for a missing key and for an explicit JSON null, so both give
            // null.
            if (json.isNull(key)) {
                ret = null;
            } else {
                ret = json.getString(key);
            }
        } catch(Exception ex) {
        	Log.log(6, LOG_TAG, ex);
        }
        return ret;
    }
}
