package de.velravik.mobile.maps.controller;

import java.util.Random;

public class MSPlaceHolderUtils {
	
	// Placeholders
	private static final String PH_SRV4 = "~SRV4~";		// Placeholder SRV4
	private static final String PH_SRV8 = "~SRV8~";		// Placeholder SRV8
	private static final String PH_SRVC = "~SRVC~";		// Placeholder SRVC
	private static final String PH_SRV = "~SRV";		// Placeholder SRV
	private static final String PH_BINGQ = "~BINGQK~";	// Placeholder BINGQK
	private static final String PH_TILECX = "~TILECX~";	// Placeholder TILECX
	private static final String PH_TILECY = "~TILECY~";	// Placeholder TILECY
	private static final String PH_LOD = "~LOD~";		// Placeholder LOD
	private static final String PH_DPI = "~DPI~";		// Placeholder DPI
	
	/**
	 * Method to replace all placeholders which may appear in the mapURL
	 * @param mapURL
	 * @param bingQuadKey
	 * @param tileCX
	 * @param tileCY
	 * @param lod
	 * @param dpi 
	 * @return
	 */
	public static String replacePlaceHolders(
			String mapURL,
			String bingQuadKey,
			int tileCX,
			int tileCY,
			int lod,
			int dpi){

		// Check if current map url contains any placeholders
		// If yes replace them else return current url
		if(mapURL != null) {
			// "~SRV" is a prefix of ~SRV4~, ~SRV8~ and ~SRVC~, so this one test sends all three to
			// the same helper. Text such as "~SRVX" also passes the test but comes back unchanged.
			if(mapURL.contains(PH_SRV)) {
				mapURL = replacePlaceHolderSRV(mapURL);
			}
			if(mapURL.contains(PH_DPI)) {
				mapURL = replacePlaceHolderDPI(mapURL, dpi);
			}
			// String.replace throws NullPointerException on a null replacement, so a URL holding
			// ~BINGQK~ needs a non-null bingQuadKey.
			if(mapURL.contains(PH_BINGQ)){
				mapURL = replacePlaceHolderBingQuadKey(mapURL, bingQuadKey);
			}
			if(mapURL.contains(PH_TILECX)){
				mapURL = replacePlaceHolderTileX(mapURL, tileCX);
			}
			if(mapURL.contains(PH_TILECY)) {
				mapURL = replacePlaceHolderTileY(mapURL, tileCY);	
			}
			if(mapURL.contains(PH_LOD)) {
				mapURL = replacePlaceHolderLod(mapURL, lod);	
			}
		}

		// A null mapURL is returned as null, and a URL without placeholders is returned unchanged.
		return mapURL;
	}

	
	/* ------------------------------------
	 * ---								---
	 * --- 	Private helper methods		---
	 * ------------------------------------
	 */
	
	
	/**
	 * Method to replace the
	 * PlaceHolder - ~SRV~
	 * @param mapURL
	 * @return
	 */
	private static String replacePlaceHolderSRV(String mapURL){
		
		// Create Random object
		Random rnd = new Random();
		
		// Only the first variant found is replaced. A URL holding both ~SRV4~ and ~SRV8~ keeps
		// ~SRV8~. Every occurrence of the chosen variant gets the same drawn value, because
		// replace uses one string for all matches.
		if(mapURL.contains(PH_SRV4)) {
			// Replace ~SRV4~ with a Integer from intervall 0-3
			String n  = new Integer(rnd.nextInt(4)).toString();
			mapURL = mapURL.replace(PH_SRV4, n);

		}else if(mapURL.contains(PH_SRV8)) {
			// Replace ~SRV8~ with a Integer from intervall 0-7
			String n  = new Integer(rnd.nextInt(8)).toString();
			mapURL = mapURL.replace(PH_SRV8, n);
			
		}else if(mapURL.contains(PH_SRVC)) {
			// Replace ~SRVC~ with either a, b or c
			String[] nn = {"a", "b", "c"};
			mapURL = mapURL.replace(PH_SRVC, nn[rnd.nextInt(nn.length)]);
		}
		
		return mapURL;
		
	}

	/**
	 * Method to replace the
	 * PlaceHolder - ~BINGQK~
	 * @param mapURL
	 * @return
	 */
	private static String replacePlaceHolderBingQuadKey(String mapURL, String bingQuadKey){
		mapURL = mapURL.replace(PH_BINGQ, bingQuadKey);
		return mapURL;
	}

	/**
	 * Method to replace the
	 * PlaceHolder - ~DPI~
	 * @param mapURL
	 * @return
	 */
	private static String replacePlaceHolderDPI(String mapURL, int dpi){
		mapURL = mapURL.replace(PH_DPI, new Integer(dpi).toString());
		return mapURL;
	}

	/**
	 * Method to replace the
	 * PlaceHolder - ~TILECX~
	 * @param mapURL
	 * @return
	 */
	private static String replacePlaceHolderTileX(String mapURL, int tileCX){
		mapURL = mapURL.replace(PH_TILECX, new Integer(tileCX).toString());
		return mapURL;
	}
	
	/**
	 * Method to replace the
	 * PlaceHolder - ~TILECY~
	 * @param mapURL
	 * @return
	 */
	private static String replacePlaceHolderTileY(String mapURL, int tileCY){
		mapURL = mapURL.replace(PH_TILECY, new Integer(tileCY).toString());
		return mapURL;
	}
	
	/**
	 * Method to replace the
	 * PlaceHolder - ~LOD~
	 * @param mapURL
	 * @return
	 */
	private static String replacePlaceHolderLod(String mapURL, int lod){
		mapURL = mapURL.replace(PH_LOD, new Integer(lod).toString());
		return mapURL;
	}
}
