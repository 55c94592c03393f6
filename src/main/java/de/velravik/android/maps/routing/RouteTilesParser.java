/*
 * Pull-parses a routing XML result into a RouteDescription, which is filled in place and returned.
 * Each start tag either names a section (routing-result, coordinates, summary, description,
 * entry), stored in actParserTag, or is handled by that section's helper. Coordinate and extent
 * elements are read at once from their attributes. Field elements set actSubParserTag, and the
 * next text event stores its text. The end tag of an entry appends the entry being built to the
 * station list.
 */
package de.velravik.android.maps.routing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RouteTilesParser {
	
	//Tags for parsing xml data
	private final byte NO_TAG 		= 0;
	private final byte ROUTING_TAG 	= 1;
	private final byte COORDINATES_TAG 	= 2;
	private final byte INTERSTATIONS_TAG 	= 3;
	private final byte SUMMARY_TAG 	= 4;
	private final byte DESCRIPTION_TAG = 5;
	private final byte ENTRY_TAG = 6;
	
	/**
	 * These values overlap the section values, but they are only compared against actSubParserTag,
	 * so the overlap has no effect.
	 */
	private final byte SHAPE_SUB_TAG = 1;
	private final byte SYMBOL_SUB_TAG = 2;
	private final byte TIME_SUB_TAG = 3;
	private final byte DISTANCE_SUB_TAG = 4;
	private final byte TEXT_SUB_TAG = 5;

	
	/**
	 * Not reset by end tags: a section stays current until another known section tag starts, so
	 * child elements are routed by the last section seen.
	 */
	private byte actParserTag;
	/**
	 * Set by a field start tag, consumed and cleared by the next text event.
	 */
	private byte actSubParserTag;

	//TilesData for rendering in the moment
	private RouteDescription m_routetilesdata;
	/**
	 * The entry currently being built; it is replaced at each entry start tag and appended at the
	 * entry end tag.
	 */
	private RoutePoints mTmpRoutePoints;
	RouteTilesParser(){ 
		actParserTag = NO_TAG;
		actSubParserTag = NO_TAG;
		m_routetilesdata = null;
		m_routetilesdata = new RouteDescription();
		m_routetilesdata.mStationPoints = new Vector<RoutePoints> (10);
	}
	
	/**
	 * The caller's description is filled in place, and any station list it already had is replaced
	 * by a new empty vector with initial capacity 10.
	 */
	RouteTilesParser(RouteDescription lroutetilesdata){
		actParserTag = NO_TAG;
		actSubParserTag = NO_TAG;
		
		this.m_routetilesdata = lroutetilesdata;
		m_routetilesdata.mStationPoints = new Vector<RoutePoints> (10);
	}
	
	/**
	 * Returns the same description object given to the constructor. XML and I/O errors propagate
	 * to the caller, and so does a NumberFormatException from a non-numeric coordinate.
	 */
	public RouteDescription parseString(String xml) throws XmlPullParserException, IOException{
		
		if(xml == null){
			return null;
		}
		
		if(m_routetilesdata == null){
			m_routetilesdata = new RouteDescription();
		}
			    
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		// Both getBytes and InputStreamReader use the platform default charset, so the text
		// decodes back to what was encoded.
		xpp.setInput( new InputStreamReader(new ByteArrayInputStream(xml.getBytes()))); 
		
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
			} else if(eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
			} else if(eventType == XmlPullParser.START_TAG) {
				processStartTag(xpp);
			} else if(eventType == XmlPullParser.END_TAG) {
				processEndTag(xpp);
			} else if(eventType == XmlPullParser.TEXT) {
				processText(xpp);
			}
			// Whitespace between tags also arrives as TEXT events and passes through processText.
			eventType = xpp.next();
		}
		return m_routetilesdata;
	}
	
	private void processStartTag(XmlPullParser xpp) {
		if(xpp.getName().compareTo("routing-result")==0) {
				 actParserTag = ROUTING_TAG;
		}else if(xpp.getName().compareTo("coordinates")==0) {
			actParserTag = COORDINATES_TAG;
		}else if(xpp.getName().compareTo("summary")==0) {
			actParserTag = SUMMARY_TAG;
		}else if(xpp.getName().compareTo("description")==0) {
			actParserTag = DESCRIPTION_TAG;
		}else if(xpp.getName().compareTo("entry")==0) {
			actParserTag = ENTRY_TAG;
			mTmpRoutePoints = new RoutePoints();
		}
			
		// The switch also runs for the section tag itself. For example, at entry, parseEntry finds
		// no matching child name and does nothing.
		switch(actParserTag){
		case COORDINATES_TAG: 
			parseCoordinates(xpp);
			break;
		case SUMMARY_TAG: 
			parseSummary(xpp);
			break;
		case ENTRY_TAG: 
			parseEntry(xpp);
			break;
		}
	}
	
	/**
	 * The time and distance names also occur in summary; the current section decides which handler
	 * sees them and where their text goes.
	 */
	private void parseEntry(XmlPullParser xpp){
		//<coordinate x="..." y="..." />
		//<symbol>...</symbol>
        //<time>...</time>
        //<distance>...</distance>
        //<text>...</text>
		if(xpp.getName().compareTo("coordinate")==0){
			StringBuffer xStr = new StringBuffer();
			StringBuffer yStr = new StringBuffer();
			if(getCoordinatesAttributes(xpp, xStr,yStr)) {
				// For example, the attributes x and y with values 3.5 and 7 give mPointX 3.5 and
				// mPointY 7.0.
				float x = Float.valueOf(xStr.toString()).floatValue();
				float y =  Float.valueOf(yStr.toString()).floatValue();
				mTmpRoutePoints.mPointX = x;
				mTmpRoutePoints.mPointY = y;
			}
		}else if(xpp.getName().compareTo("symbol")==0){
			actSubParserTag = SYMBOL_SUB_TAG;
		}else  if(xpp.getName().compareTo("time")==0){
			actSubParserTag = TIME_SUB_TAG;
		}else  if(xpp.getName().compareTo("distance")==0){
			actSubParserTag = DISTANCE_SUB_TAG;
		}else  if(xpp.getName().compareTo("text")==0){
			actSubParserTag = TEXT_SUB_TAG;
		}
	}
	
	private void parseSummary(XmlPullParser xpp){
		//<shape>...</shape>
        //<time>...</time>
        //<distance>...</distance>
		
		if(xpp.getName().compareTo("shape")==0){
			actSubParserTag = SHAPE_SUB_TAG;
		}else  if(xpp.getName().compareTo("time")==0){
			actSubParserTag = TIME_SUB_TAG;
		}else  if(xpp.getName().compareTo("distance")==0){
			actSubParserTag = DISTANCE_SUB_TAG;
		}
	}
	
	/**
	 * Start and destination use x and y attributes; extent uses xmin, ymin, xmax and ymax. An
	 * element missing any of these is skipped, and the fields keep their previous values.
	 */
	private void parseCoordinates(XmlPullParser xpp){
		if(xpp.getName().compareTo("start")==0){
			StringBuffer xStr = new StringBuffer();
			StringBuffer yStr = new StringBuffer();
			if(getCoordinatesAttributes(xpp, xStr,yStr)) {
				float x = Float.valueOf(xStr.toString()).floatValue();
				float y =  Float.valueOf(yStr.toString()).floatValue();
				m_routetilesdata.mStartX = x;
				m_routetilesdata.mStartY = y;
			}
		}else if(xpp.getName().compareTo("destination")==0){
			StringBuffer xStr = new StringBuffer();
			StringBuffer yStr = new StringBuffer();
			if(getCoordinatesAttributes(xpp, xStr,yStr)) {
				float x = Float.valueOf(xStr.toString()).floatValue();
				float y =  Float.valueOf(yStr.toString()).floatValue();
				m_routetilesdata.mDestinationX = x;
				m_routetilesdata.mDestinationY = y;
			}
		}else  if(xpp.getName().compareTo("extent")==0){
			StringBuffer xMinStr = new StringBuffer();
			StringBuffer yMinStr = new StringBuffer();
			StringBuffer xMaxStr = new StringBuffer();
			StringBuffer yMaxStr = new StringBuffer();
			if(getExtentAttributes(xpp, xMinStr,xMaxStr,yMinStr,yMaxStr)) {
				float xMin = Float.valueOf(xMinStr.toString()).floatValue();
				float yMin =  Float.valueOf(yMinStr.toString()).floatValue();
				float xMax = Float.valueOf(xMaxStr.toString()).floatValue();
				float yMax =  Float.valueOf(yMaxStr.toString()).floatValue();
				m_routetilesdata.mExtendMinX = xMin;
				m_routetilesdata.mExtendMinY = yMin;
				m_routetilesdata.mExtendMaxX = xMax;
				m_routetilesdata.mExtendMaxY = yMax;
			}
		}
	}
	
	/**
	 * Appends the x and y attribute values to the given buffers. It returns true only when both
	 * buffers end up non-empty. An element with fewer than two attributes yields false.
	 */
	private boolean getCoordinatesAttributes(XmlPullParser xpp,StringBuffer x, StringBuffer y){
		boolean retval = false;
		int count = xpp.getAttributeCount();
		if(count >= 2){
			for(int i=0; i < count; i++) {
				if(xpp.getAttributeName(i).compareTo("x")==0){
					x.append(xpp.getAttributeValue(i));
				}else if(xpp.getAttributeName(i).compareTo("y")==0){
					y.append(xpp.getAttributeValue(i));
				}
			}
		}
		
		if(x.length() == 0 || y.length() == 0){
			retval = false;
		}else{
			retval = true;
		}
		return retval;
	}
	
	/**
	 * The parameter order is xmin, xmax, ymin, ymax, which the call in parseCoordinates follows.
	 * The count check needs only two attributes, but true still requires all four names to be
	 * present and non-empty.
	 */
	private boolean getExtentAttributes(XmlPullParser xpp,StringBuffer xmin, StringBuffer xmax, StringBuffer ymin, StringBuffer ymax){
		boolean retval = false;
		int count = xpp.getAttributeCount();
		if(count >= 2){
			for(int i=0; i < count; i++) {
				if(xpp.getAttributeName(i).compareTo("xmin")==0){
					xmin.append(xpp.getAttributeValue(i));
				}else if(xpp.getAttributeName(i).compareTo("ymin")==0){
					ymin.append(xpp.getAttributeValue(i));
				}else if(xpp.getAttributeName(i).compareTo("xmax")==0){
					xmax.append(xpp.getAttributeValue(i));
				}else if(xpp.getAttributeName(i).compareTo("ymax")==0){
					ymax.append(xpp.getAttributeValue(i));
				}
			}
		}
		
		if(xmin.length() == 0 || ymin.length() == 0 || xmax.length() == 0 || ymax.length() == 0){
			retval = false;
		}else{
			retval = true;
		}
		return retval;
	}
	
	private void processEndTag(XmlPullParser xpp) {
		// Only entry ends matter here. Other end tags do not change the section or field state.
		if(xpp.getName().compareTo("entry")==0) {
			m_routetilesdata.mStationPoints.addElement(mTmpRoutePoints);
		}
	}
	
	private void processText(XmlPullParser xpp) {
		// Text is stored only when a field start tag came just before it. Text in any other
		// section, or under an unknown child, is dropped.
		if(ENTRY_TAG == actParserTag){
			switch(actSubParserTag){
			
			case SYMBOL_SUB_TAG: 
				mTmpRoutePoints.mSymbol = xpp.getText();
				break;
			case TIME_SUB_TAG: 
				mTmpRoutePoints.mTime = xpp.getText();
				break;
			case DISTANCE_SUB_TAG: 
				mTmpRoutePoints.mDistance = xpp.getText();
				break;
			case TEXT_SUB_TAG: 
				mTmpRoutePoints.mText = xpp.getText();
				break;
			}
		}else if(SUMMARY_TAG == actParserTag){
			switch(actSubParserTag){
				case SHAPE_SUB_TAG: 
					// The shape text of the summary becomes the route id.
					m_routetilesdata.mID = xpp.getText();
					break;
				case TIME_SUB_TAG: 
					m_routetilesdata.mTime = xpp.getText();
					break;
				case DISTANCE_SUB_TAG: 
					m_routetilesdata.mDistance = xpp.getText();
					break;
			}
		}
		// Cleared after every text event, so only the first text chunk after a field tag is
		// stored, and the whitespace that follows it cannot overwrite that value.
		actSubParserTag = NO_TAG;
	}
}
