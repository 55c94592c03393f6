package de.velravik.android.maps.routing;

import de.velravik.android.maps.GeoAddress;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.controller.iwMapStatus;

import java.util.Vector;

/**
 * This class is responsible for parsing the xml calc_url result string and
 * appending the routing parameters information data to it
 *
 */
public class RouteParser implements iwMapsConstants {
	// String ID for Log message
	private static final String LOG_TAG = "routeparser";
	Vector<GeoAddress> 						mStations = null;
	private iwMapStatus 					mMapStatus = null;
	public String							mRouteLang = "de";
	public String 							mShapeName = "android_";
	
	/**
	 * Creates a RouteParser whose shape name is suffixed with the given id.
	 */
	public RouteParser(String oID) {
		mShapeName += oID; 
	}
	
	/**
	 * To set the array of station addresses. The 1st and last is always the 
	 * start and end adresses respectively. All other entries in between are
	 * treated as the intermediate stations
	 * @param addrObjects
	 */
	public void setStations(Vector<GeoAddress> addrObjects) {
		this.mStations = addrObjects;
	}
	
	/**
	 * Set the map status for route parameters
	 * @param ms map status for route parameters
	 */
	public void setMapStatus(iwMapStatus ms) {
		this.mMapStatus = ms;
	}
		
	/**
	 * Call this method to get the CalcRoute URL String with all the parameters
	 * appended to it. These parameters are read from the map status and from
	 * the stations array.
	 * @return String url if successful or an error message
	 */
	public String getCalcRouteUrl(String calcRouteUrl) {
		String tempUrl;
		GeoAddress geoAddress;
		StringBuffer strParms = new StringBuffer(calcRouteUrl);
		
		// setStations and setMapStatus must be called first. With fewer than two stations this
		// error text is returned instead of a URL, so callers must tell the two apart.
		if( mStations.size() < 2 ) {
			 tempUrl = "Not enough addresses";	// error message
		}
		else {
			/* ====> Start adress will always be the first element in the vector */
			geoAddress = mStations.elementAt(0);
			strParms.append("&start=");
			strParms.append(geoAddress.getActGeoPointX());
			strParms.append(";");
			strParms.append(geoAddress.getActGeoPointY());
			// Each point is encoded as "x;y" followed by four empty fields.
			strParms.append(";;;;");

			/* ====> Destination adress will always be the last element in the vector */
			geoAddress = mStations.elementAt(mStations.size()-1);
			strParms.append("&destination=");
			strParms.append(geoAddress.getActGeoPointX());
			strParms.append(";");
			strParms.append(geoAddress.getActGeoPointY());
			strParms.append(";;;;");
			
			if( mStations.size() > 2 ) {	// Intermediate stations
				// Covers elements 1 to size-2 in vector order, so start and destination are never
				// repeated here.
				for( int i=1; i<mStations.size()-1; i++)  {
					geoAddress = mStations.elementAt(i);
					strParms.append("&interstations=");
					strParms.append(geoAddress.getActGeoPointX());
					strParms.append(";");
					strParms.append(geoAddress.getActGeoPointY());
					strParms.append(";;;;");
				}
			}
			
			// All other parameters from status manager
			switch( mMapStatus.mRouteType ) {
				case RT_SHORTEST:
					strParms.append("&mode=shortest");
					break;
				case RT_ECONOMIEST:
					strParms.append("&mode=economiest");
					break;
				default:
					strParms.append("&mode=fastest"); 
					break;
			} 
			
			// 1 selects the slow profile and 2 the pedestrian one, and any other value uses
			// types.txt. Every branch appends the lang parameter, so it is always present.
			switch( mMapStatus.mSpeedProfileType ) {
				case SP_SLOW:
					strParms.append("&SPEEDPROFILE=types_slow.txt&lang=");
					strParms.append(mRouteLang);
				break;
				case SP_PEDESTRIAN:
					strParms.append("&SPEEDPROFILE=types_PEDESTRIAN.txt&lang=");
					strParms.append(mRouteLang);
				break;					
				default:
					strParms.append("&SPEEDPROFILE=types.txt&lang=");
					strParms.append(mRouteLang);
				break;					
			}
			
			strParms.append("&xml=true");
			
			tempUrl = strParms.toString();
		}
		return tempUrl;
	}
	
	/**
	 *  parse the result string
	 * @param routeResult result string of the routing service or an error
	 * @return the route description, or null if the string contains no xml or cannot be parsed
	 */
	public RouteDescription parseString(String routeResult){
		int idx1;
		RouteDescription lroutedesc;
		
		// A result without an XML declaration, such as an error message from the service, yields
		// null.
		idx1 = routeResult.indexOf("<?xml");
		if(idx1 == -1){
			return null;
		}else{
			lroutedesc = new RouteDescription();
			// The raw result is kept with the parsed route.
			lroutedesc.mDescription = routeResult;
			RouteTilesParser lparser = new RouteTilesParser(lroutedesc);
			try{
				lroutedesc = lparser.parseString(routeResult);
			}catch(Exception e){
				// a result that cannot be parsed yields no route
				return null;
			}
			return lroutedesc;
		}
	}
}
