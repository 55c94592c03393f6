/*
 * Builds a reverse geocoding request URL from a point, a hit count and a projection choice. It
 * then reads the XML reply into a GeoAddressImpl with the same tag-driven pull parsing as
 * GeocoderParser. Start tags choose where the next text goes, and coordinate halves are buffered
 * in tmpX and tmpY. Those halves become a position when a y-type element closes. Text inside an
 * error element ends the parse and marks the result as not geocoded.
 */
package de.velravik.android.maps.controller;

import de.velravik.android.maps.GeoAddress;
import de.velravik.android.maps.utils.GeoAddressImpl;
import de.velravik.mobile.maps.utils.iwPointF;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReverseGeocoderParserSimple {

    private enum ParserTag {
        NO_TAG, POSX_TAG, POSY_TAG, STREET_TAG, NUMBER_TAG, CITY_TAG, POST_TAG, COUNTRY_TAG, QUALITY_TAG, ERROR_TAG, WGS84_TAG, MERCATOR_TAG, GKZ_TAG, PART_TAG
    };
    /**
     * Target of the next TEXT event. Most end tags reset it, so stray whitespace between elements
     * is dropped.
     */
    private ParserTag actParserTag = ParserTag.NO_TAG;
    /**
     * Coordinate system recorded by a wgs84 or web_mercator container. It is consulted only when a
     * plain y element closes.
     */
    private ParserTag actPosTag = ParserTag.NO_TAG;
    private float tmpX = Float.NaN;
    private float tmpY = Float.NaN;
    /**
     * Sent as the OPTION parameter. It stays 10 unless setNoOfHits changes it, and it is passed
     * through without any range check.
     */
    private int mNoOfHits = 10;
    /**
     * Chooses the PRJ value, lcc_europe by default. setWGS84 and setLCCEurope overwrite it, so the
     * last call wins.
     */
    private boolean mIsLCCEurope = true;
    
    /**
     * Must be set through setPoint before getReverseGeocodeUrl, which reads its coordinates
     * directly and would otherwise throw NullPointerException.
     */
    private iwPointF mPoint = null;
    
    private GeoAddressImpl mAddress = null;
    
    private static final String LOG_TAG = "reversegeoparser_simple";
    
    private boolean failed = false;

    public void setPoint(iwPointF point) {
        mPoint = point;
    }
    
    public void setNoOfHits(int hits) {
        mNoOfHits = hits;
    }
    
    public void setWGS84() {
        mIsLCCEurope = false;
    }
    
    public void setLCCEurope() {
        mIsLCCEurope = true;
    }
    
    public  String getReverseGeocodeUrl(String geocoderStartUrl) {
        // Example: with the defaults, the start URL gets "&X=" and "&Y=" followed by the point's
        // coordinates, then "&MODUS=0&OPTION=10&PRJ=lcc_europe". MODUS is fixed at 0, and the
        // coordinates are appended without URL encoding.
        StringBuffer geocodeURL = new StringBuffer(geocoderStartUrl);    
        geocodeURL.append("&X=");
        geocodeURL.append(mPoint.mX);
        geocodeURL.append("&Y=");
        geocodeURL.append(mPoint.mY);
        geocodeURL.append("&MODUS=0&OPTION=");
        geocodeURL.append(mNoOfHits);
        geocodeURL.append("&PRJ=");
        if(mIsLCCEurope) {
            geocodeURL.append("lcc_europe");
        } else {
            geocodeURL.append("wgs84");
        }
        return geocodeURL.toString();
    }

    public String extractXMLString(String aString) {
        String startText = "<?xml";
        int posStartLoadedText = aString.indexOf(startText);

        // Trims only when text precedes the declaration, up to the next "';" or to the end when
        // none follows; otherwise the input is returned unchanged.
        if (posStartLoadedText > 0) {
            int posEndLoadedText = aString.indexOf("';", posStartLoadedText);
            if (posEndLoadedText < 0) {
                posEndLoadedText = aString.length();
            }
            aString = aString.substring(posStartLoadedText, posEndLoadedText);
        }

        return aString;
    }
    
    public GeoAddress parseString(String geoXML) throws XmlPullParserException,
                                                        IOException {
    	// Creates an address only when none exists yet; otherwise parsed values accumulate in the
    	// one from an earlier call.
    	if(mAddress == null) {
    		mAddress = new GeoAddressImpl();
    	}
        geoXML = extractXMLString(geoXML);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(geoXML));
        int eventType = xpp.getEventType();
        // Parsing stops at END_DOCUMENT or at the first event after failed becomes true.
        while (eventType != XmlPullParser.END_DOCUMENT && !failed) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
            	System.out.println("Start document");
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                mAddress.setGeocoded(true);
            	System.out.println("End document");
            } else if (eventType == XmlPullParser.START_TAG) {
                processStartTag(xpp);
            } else if (eventType == XmlPullParser.END_TAG) {
                processEndTag(xpp);
            } else if (eventType == XmlPullParser.TEXT) {
                processText(xpp);
            } 
            eventType = xpp.next();
        }
        // The geocoded flag is decided only here, after the loop, from failed alone.
        if(failed) {
        	mAddress.setGeocoded(false);
        } else {
        	mAddress.setGeocoded(true);
        }
        return mAddress;
    }

    private void processStartTag(XmlPullParser xpp) {
        // Opening a container only records the coordinate system. The x/y branches below reset
        // their buffered half to NaN, so a missing number shows up as NaN.
        if (xpp.getName().compareTo("wgs84") == 0) {
            actParserTag = ParserTag.NO_TAG;
            actPosTag = ParserTag.WGS84_TAG;
        } else if (xpp.getName().compareTo("web_mercator") == 0) {
            actParserTag = ParserTag.NO_TAG;
            actPosTag = ParserTag.MERCATOR_TAG;

        } else if (xpp.getName().compareTo("mercator_x") == 0
                || xpp.getName().compareTo("wgs84_long") == 0
                || xpp.getName().compareTo("x") == 0) {
            actParserTag = ParserTag.POSX_TAG;
            tmpX = Float.NaN;
        } else if (xpp.getName().compareTo("mercator_y") == 0
                || xpp.getName().compareTo("wgs84_lat") == 0
                || xpp.getName().compareTo("y") == 0) {
            actParserTag = ParserTag.POSY_TAG;
            tmpY = Float.NaN;
        } else if (xpp.getName().compareTo("street") == 0) {
            actParserTag = ParserTag.STREET_TAG;
        } else if (xpp.getName().compareTo("city") == 0) {
            actParserTag = ParserTag.CITY_TAG;
        } else if (xpp.getName().compareTo("part") == 0) {
            actParserTag = ParserTag.PART_TAG;
        } else if (xpp.getName().compareTo("housenumber") == 0) {
            actParserTag = ParserTag.NUMBER_TAG;
        } else if (xpp.getName().compareTo("zipcode") == 0) {
            actParserTag = ParserTag.POST_TAG;
        } else if (xpp.getName().compareTo("country") == 0) {
            actParserTag = ParserTag.COUNTRY_TAG;
        } else if (xpp.getName().compareTo("quality") == 0) {
            actParserTag = ParserTag.QUALITY_TAG;
        } else if (xpp.getName().compareTo("gkz") == 0) {
            actParserTag = ParserTag.GKZ_TAG;
        }  else if (xpp.getName().compareTo("error") == 0) {
            actParserTag = ParserTag.ERROR_TAG;

        }
    }

    private void processEndTag(XmlPullParser xpp) {
        if (xpp.getName().compareTo("y") == 0) {
            // A plain y commits (tmpX, tmpY) to the list chosen by the container and then forgets
            // the container. Without one, the pair is dropped.
            if (actPosTag == ParserTag.WGS84_TAG) {
                mAddress.addWGS84Pos(new iwPointF(tmpX, tmpY));
            } else if (actPosTag == ParserTag.MERCATOR_TAG) {
                mAddress.addGeoPos(new iwPointF(tmpX, tmpY));
            }
            actParserTag = ParserTag.NO_TAG;
            actPosTag = ParserTag.NO_TAG;
        } else if (xpp.getName().compareTo("mercator_y") == 0) {
            mAddress.addGeoPos(new iwPointF(tmpX, tmpY));
            actParserTag = ParserTag.NO_TAG;
        } else if (xpp.getName().compareTo("wgs84_lat") == 0) {
            mAddress.addWGS84Pos(new iwPointF(tmpX, tmpY));
            actParserTag = ParserTag.NO_TAG;
        } else if (xpp.getName().compareTo("address") == 0) {
        	mAddress.finalizeAddress();
        } else {
            actParserTag = ParserTag.NO_TAG;
        }
    }

    private void processText(XmlPullParser xpp) {

        switch (actParserTag) {
            case POSX_TAG : {
                // Non-numeric coordinate text makes Float.parseFloat throw NumberFormatException,
                // which is not caught and leaves parseString.
                tmpX = Float.parseFloat(xpp.getText());
                break;
            }
            case POSY_TAG : {
                tmpY = Float.parseFloat(xpp.getText());
                break;
            }
            case STREET_TAG : {
                mAddress.addStreet(xpp.getText());
                break;
            }
            case GKZ_TAG : {
                mAddress.addGKZ(xpp.getText());
                break;
            }
            case PART_TAG : {
                mAddress.addPart(xpp.getText());
                break;
            }
            case NUMBER_TAG : {
                mAddress.addHouseNumber(xpp.getText());
                break;
            }
            case CITY_TAG : {
                mAddress.addCity(xpp.getText());
                break;
            }
            case POST_TAG : {
                mAddress.addPostCode(xpp.getText());
                break;
            }
            case COUNTRY_TAG : {
                mAddress.addCountry(xpp.getText());
                break;
            }
            case QUALITY_TAG : {
                mAddress.addQuality(xpp.getText());
                break;
            }
            case ERROR_TAG : {
            	// Set only when an error element carries text. An empty error element sends no
            	// TEXT event and does not stop the parse.
            	failed = true;
                break;
            }
            default:
                break;
        }
    }
}
