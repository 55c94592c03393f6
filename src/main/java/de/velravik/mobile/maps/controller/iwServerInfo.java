/*
 * Builds and hands out the HTTP request URLs for map tiles, geocoding, routing, statistics, POI
 * lookups and tile preparation for one VNR/PNR pair. Callers first run initWithVNRPNR, and
 * optionally initOSMWithVNRPNR, which fill the URL fields; the getters then only return or pick
 * among those strings. Both init methods write the geocoder, simple geocoder and POI fields, so
 * whichever runs last decides them. setOSM switches the routing, road-map dispatcher, route-tile
 * and road-map statistic getters to the OSM URLs, while every other getter ignores the flag.
 */
package de.velravik.mobile.maps.controller;

import de.velravik.mobile.maps.constants.iwMapsConstants;

public class iwServerInfo implements iwMapsConstants{
	String mGeocoderServer;
	String mSimpleGeocoderServer;
	
	String mObliqueTileServer;
	String mHybridMapServer;
	String mRouteMapServer;
	String mRoadMapServer;
	String mAirMapServer;
	
	String mRoutingServer;
	String mRoutingTileServer;

	String mProjectionServer;
	String mSimpleReverseGeocoderServer;
	String mStatisticServer;
	
	String mPoiListServer;
	String mPoiMapServer;
	String mPoiInfoServer;
	
	String mInfoMapServer;
	String mMapDispatcherR;
	String mMapDispatcherA;
	String mMapTypeServer;
	
	/**
	 * Only mMapApi (old API path) and mMapApiNeu reach any URL here; the prepare-tiles R/A/H and
	 * oblique statistic URLs use mMapApi, the rest use mMapApiNeu.
	 */
	String mMapApiN = "MapAPI-1.0";
	
	String mServerDe = "geoservice.example";
	String mServerCom = "geoservice-intl.example";
	
	String mMapApi = "MapAPI-0.76";
	String mMapApiNeuMob = "MapAPI-1.0-Mobile";
	String mMapApiNeu = "MapAPI-1.0";
	
	
	/**
	 * Set only by initWithVNRPNR, and left unchanged when that call returns early for 0/0.
	 */
	public int mVNR;
	public int mPNR;

	String mPNRVNR;
	String mPNRVNR_clear;
	
	String label, picto;

	String mPrepareTilesR;
	String mPrepareTilesA;
	String mPrepareTilesH;

	public int mPNROSM;

	public int mVNROSM;

	String mMapDispatcherOSM;

	String mRoutingServerOSM;

	String mRoutingTileServerOSM;

	String mStatisticServerOSM;
	
	private boolean mOSMMode = false;

	String mStatisticServerO;
	
	/**
	 * Goes into the dispatcher host names, so with 0 the road dispatcher host is "m0.md." plus
	 * mServerDe.
	 */
	int mMapDispatcherNr = 0;

	String mPrepareTilesO;
	
	/**
	 * label starts as "ipp" so initOSMWithVNRPNR has a host prefix even if initWithVNRPNR never
	 * ran or returned early.
	 */
	public iwServerInfo(){
		
		label = "ipp";
		
	}
	
	public void initWithVNRPNR(int VNR, int PNR){
		
		if (VNR == 0 && (PNR == 31 || PNR == 51 || PNR == 71)){
			
			picto = "ptb";
			label = "ipp";
		}
		else
			if (VNR == 0 && (PNR == 32 || PNR == 52 || PNR == 72)){
				picto = "potb";
				label = "ipp";
			}
			else
				if (VNR == 0 && (PNR == 33 || PNR == 53 || PNR == 73)){
					picto = "pgs";
					label = "ipp";
				}
				else
					if (VNR == 9000 && PNR == 9004 ){
						picto = "ptb";
						label = "ipp";
					}
					else
						if (VNR == 10000 && PNR == 9980 ){
							picto = "potb";
							label = "ipp";
						}
						else
							if (VNR == 7200 && PNR == 5011 ){
								picto = "potb";
								label = "ipp";
							}
							else
								if (VNR == 7300 && PNR == 5010 ){
									picto = "pgs";
									label = "ipp";
								}
								else if(VNR == 0 && PNR == 0){
									return;
								}
								else{
									picto = "pgs";
									label = "ipp";
								}
		

		mPNR = PNR;
		mVNR = VNR;
		
		mMapDispatcherR = "http://" + "m"+mMapDispatcherNr +".md." + mServerDe + "/mapdispatcher/" + VNR + "-" +PNR + "/";
		mMapDispatcherA = "http://" + "a"+mMapDispatcherNr +".md." + mServerDe + "/mapdispatcher/" + VNR + "-" +PNR + "/";
		mGeocoderServer =  "http://" + label + "." + mServerDe + "/" + mMapApiNeu + "/XMLHttpRequestProxy?serverURL=http://localhost/"+ mMapApiNeu +"/servlet/FrontController?cmd=geocode&app=ms&VNR="+ VNR +"&PNR="+PNR+"&RTVDIR=mapapi-1.0";
		mRoutingServer = "http://"+ label +"."+ mServerDe+ "/KartenVerzeichnisAPI/routeDescription.html?VNR="+ VNR + "&PNR=" + PNR;
		mObliqueTileServer ="http://"+picto+"."+ mServerDe +"/"+ mMapApiNeu + "/servlet/FrontController?cmd=getTile&app=ms&VNR="+ VNR + "&PNR="+PNR;  
		mRoutingTileServer = "http://"+label+"."+ mServerDe + "/"+ mMapApiNeu +"/servlet/FrontController?cmd=getLabel&app=ms&VNR="+ VNR+ "&PNR="+ PNR;
		mMapTypeServer = "http://"+picto+"."+ mServerDe + "/"+ mMapApiNeu + "/XMLHttpRequestProxy?serverURL=http://localhost/"+ mMapApiNeu +"/servlet/FrontController?cmd=getMapTypes&app=ms&VNR="+VNR+"&PNR="+PNR;
		mSimpleGeocoderServer = "http://"+label+"."+ mServerDe+"/gc_simple/Simple.jsp?VNR="+ VNR +"&PNR="+ PNR;
		mSimpleReverseGeocoderServer = "http://"+label+"."+ mServerDe+"/gc_simple/Reverse.jsp?VNR="+ VNR +"&PNR="+ PNR;
		mStatisticServer = "http://"+label+"."+ mServerDe +"/"+ mMapApiNeu +"/XMLHttpRequestProxy?serverURL=http://localhost:80/"+ mMapApiNeu +"/servlet/FrontController?cmd=writeAccessStatistics&app=ms&code=c&VNR="+VNR+"&PNR="+PNR;
		mStatisticServerO = "http://"+picto+"."+ mServerDe +"/"+ mMapApi + "/XMLHttpRequestProxy?serverURL=http://localhost:80/"+ mMapApi +"/servlet/FrontController?cmd=writeAccessStatistics&app=ms&code=c&VNR="+VNR+"&PNR="+PNR;
		
		// Ends in "lang=" with no value, so the caller must append the language code.
		mPoiListServer = "http://"+label+"."+ mServerDe +"/MapCmsDispatcher/dispatcher/?key="+VNR+"-"+PNR+"&lang=";
		
		mPoiInfoServer = "http://"+label+"."+ mServerDe + "/"+ mMapApiNeu +"/XMLHttpRequestProxy?serverURL=http://localhost/"+ mMapApiNeu +"/servlet/FrontController?cmd=getIdentifyInfo&app=ms&VNR="+ VNR+ "&PNR="+ PNR;
		
		// Unlike the oblique variant below, the road, air and hybrid prepare-tiles URLs use fixed
		// m1/a1/h1 hosts on mServerCom and the older mMapApi path, independent of picto.
		mPrepareTilesR = "http://"+"m1."+mServerCom+"/"+ mMapApi +"/XMLHttpRequestProxy?serverURL=http://localhost:80/"+ mMapApi + "/servlet/FrontController?cmd=prepareTiles&app=ms&code=c&VNR="+VNR+"&PNR="+PNR;
		mPrepareTilesA = "http://"+"a1."+mServerCom+"/"+ mMapApi +"/XMLHttpRequestProxy?serverURL=http://localhost:80/"+ mMapApi + "/servlet/FrontController?cmd=prepareTiles&app=ms&code=c&VNR="+VNR+"&PNR="+PNR;
		mPrepareTilesH = "http://"+"h1."+mServerCom+"/"+ mMapApi +"/XMLHttpRequestProxy?serverURL=http://localhost:80/"+ mMapApi + "/servlet/FrontController?cmd=prepareTiles&app=ms&code=c&VNR="+VNR+"&PNR="+PNR;

		mPrepareTilesO = "http://"+picto+"."+ mServerDe +"/"+ mMapApiNeu + "/XMLHttpRequestProxy?serverURL=http://localhost:80/"+ mMapApiNeu +"/servlet/FrontController?cmd=prepareTiles&app=ms&code=c&VNR="+VNR+"&PNR="+PNR;
	}
	
	/**
	 * Hosts are fixed strings here, apart from the statistic, geocoder and POI URLs, which use
	 * label and mServerDe. The last four assignments replace the values initWithVNRPNR wrote, so
	 * calling this afterwards points geocoding and POI requests at the OSM VNR/PNR.
	 */
	public void initOSMWithVNRPNR(int VNR, int PNR)
	{
		mPNROSM = PNR;
		mVNROSM = VNR;
		mMapDispatcherOSM = "http://" + "osm"+mMapDispatcherNr +".geoservice.example"+"/mapdispatcher/" + VNR + "-" +PNR + "/";
		mRoutingServerOSM = "http://"+ "ipp.geoservice.example" +"/KartenVerzeichnisAPI/routeDescription.html?VNR="+ VNR + "&PNR=" + PNR+"&osm=1";
		mRoutingTileServerOSM = "http://"+ "ipp.geoservice.example" + "/"+ mMapApiNeu +"/servlet/FrontController?cmd=getLabel&app=ms&VNR="+ VNR+ "&PNR="+ PNR;
		mStatisticServerOSM = "http://"+label+"."+ mServerDe +"/"+ mMapApiNeu +"/XMLHttpRequestProxy?serverURL=http://localhost:80/"+ mMapApiNeu +"/servlet/FrontController?cmd=writeAccessStatistics&app=ms&code=c&VNR="+VNR+"&PNR="+PNR;
		
		mSimpleGeocoderServer = "http://"+label+"."+ mServerDe+"/gc_simple/Simple.jsp?VNR="+ VNR +"&PNR="+ PNR;
		mPoiListServer = "http://"+label+"."+ mServerDe +"/MapCmsDispatcher/dispatcher/?key="+VNR+"-"+PNR+"&lang=";
		
		mPoiInfoServer = "http://"+label+"."+ mServerDe + "/"+ mMapApiNeu +"/XMLHttpRequestProxy?serverURL=http://localhost/"+ mMapApiNeu +"/servlet/FrontController?cmd=getIdentifyInfo&app=ms&VNR="+ VNR+ "&PNR="+ PNR;
		mGeocoderServer =  "http://" + label + "." + mServerDe + "/" + mMapApiNeu + "/XMLHttpRequestProxy?serverURL=http://localhost/"+ mMapApiNeu +"/servlet/FrontController?cmd=geocode&app=ms&VNR="+ VNR +"&PNR="+PNR+"&RTVDIR=mapapi-1.0";
		
	}
	
	public void setOSM(boolean val)
	{
		mOSMMode = val;
	}

	public boolean isOSM()
	{
		return mOSMMode;
	}
	
	public String getObliqueServer(){
		return mObliqueTileServer;
	}
		
	public String getGeocoder(){
		return mGeocoderServer;
	}
	public String getSimpleGeocoder(){
		return mSimpleGeocoderServer;
	}
	
	public String getGeocoderServer(){
		return mGeocoderServer;
	}
	
	public String getReverseGeocoder(){
		return mGeocoderServer;  
	}
	
	public String getSimpleReverseGeocoder(){
		return mSimpleReverseGeocoderServer;
	}
	
	public String getRoutingServer(){
		return mOSMMode?mRoutingServerOSM:mRoutingServer;
	}
	
	public String getRoutingMapServer(){
		return "";
	}
	
	/**
	 * The suffix is appended even before init, in which case string concatenation yields "nullr".
	 */
	public String getMapDispatcherR()
	{
		return mOSMMode?mMapDispatcherOSM + "r":mMapDispatcherR + "r";
	}

	public String getMapDispatcherA()
	{
		return mMapDispatcherA + "a";
	}
	
	/**
	 * Hybrid reuses the air dispatcher base, differing only in the "h" suffix, and ignores
	 * mOSMMode.
	 */
	public String getMapDispatcherH()
	{
		return mMapDispatcherA + "h";
	}
	
	
	/**
	 * Unknown map types give an empty string rather than null.
	 */
	public String getPrepareTilesRequest(int mapType){
		
		String request = "";
		
		switch(mapType)
		{
		case MAPTYPE_ROADMAP: request = mPrepareTilesR;
		break;
			
		case MAPTYPE_AIR:	request= mPrepareTilesA;
		break;
		
		case MAPTYPE_HYBRID: request= mPrepareTilesH;
		break;
		
		case MAPTYPE_OBLIQUE:	request= mPrepareTilesO;
		break;
		
		default: request = "";
		break;
		}
		
		return request;
	} 
	
	/**
	 * Road, air and hybrid go through the dispatcher getters and so get their suffix letter; only
	 * road and route react to mOSMMode. Unmatched types yield "".
	 */
	public String getTileRequest(int mapType)
	{
		String tileRequest = "";
		switch(mapType)
		{
		case MAPTYPE_ROADMAP: tileRequest = getMapDispatcherR();
		break;
			
		case MAPTYPE_AIR: tileRequest = getMapDispatcherA();
		break;
		
		case MAPTYPE_HYBRID: tileRequest = getMapDispatcherH();
		break;
		
		case MAPTYPE_OBLIQUE:	tileRequest = mObliqueTileServer;
		break;
		
		case MAPTYPE_ROUTE: tileRequest = mOSMMode?mRoutingTileServerOSM:mRoutingTileServer;
		break;
		
		case MAPTYPE_POI: tileRequest = mRoutingTileServer;
		break;
		
		default: tileRequest = "";
		break;
		}
		
		return tileRequest;
	}
	/**
	 * Delegates to the MSConfManager singleton and returns null when it does not exist. The cast
	 * keeps only the low 8 bits of mapType, so values outside the byte range wrap.
	 */
	public String getTileRequest(int mapType, int zoomLevel)
	{
		if(MSConfManager.getInstance() != null)
			return MSConfManager.getInstance().getMapURLTemplate((byte)mapType, zoomLevel);
		else
			return null;
	}
	
	/**
	 * Air and hybrid always use the non-OSM statistic URL; oblique uses the picto host with the
	 * older API path.
	 */
	public String getStatisticRequest(int mapType)
	{
		String statisticRequest = "";
		switch(mapType)
		{
		case MAPTYPE_ROADMAP: statisticRequest = mOSMMode?mStatisticServerOSM:mStatisticServer;
		break;
			
		case MAPTYPE_AIR: statisticRequest = mStatisticServer;
		break;
		
		case MAPTYPE_HYBRID: statisticRequest= mStatisticServer;
		break;
		
		case MAPTYPE_OBLIQUE:	statisticRequest= mStatisticServerO;
		break;
		
		default: statisticRequest = "";
		break;
		}
		
		return statisticRequest;
	}
	
	public String getMapTypesRequest()
	{
		return mMapTypeServer;
	}
	
	public String getInfoRequest(){
		return mPoiInfoServer;
	}
}
