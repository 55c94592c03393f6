/*
 * Turns an address into a geocoding request URL, then reads the service's XML reply into a
 * GeoAddressImpl using an XmlPullParser. A start tag sets actParserTag, and the following TEXT
 * event is routed by that tag into the address or into the buffered coordinate halves tmpX and
 * tmpY. Closing a y-type element commits the buffered pair as a position. For a plain y, the
 * coordinate system is the one recorded by the last wgs84 or web_mercator container. Text inside
 * an error element stops the parse, and the address is then flagged as not geocoded.
 */
package de.velravik.android.maps.controller;

import de.velravik.android.maps.GeoAddress;
import de.velravik.android.maps.utils.GeoAddressImpl;
import de.velravik.mobile.maps.utils.iwPointF;
import de.velravik.mobile.maps.utils.iwURLEncoder;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GeocoderParser {

    private enum ParserTag {
        NO_TAG, POSX_TAG, POSY_TAG, STREET_TAG, NUMBER_TAG, CITY_TAG, POST_TAG, COUNTRY_TAG, QUALITY_TAG, ERROR_TAG, WGS84_TAG, MERCATOR_TAG, GKZ_TAG, PART_TAG
    };
    /**
     * Names the element that the next TEXT event belongs to. Most end tags reset it to NO_TAG, so
     * whitespace between elements is ignored.
     */
    private ParserTag actParserTag = ParserTag.NO_TAG;
    /**
     * Set by a wgs84 or web_mercator container and read when a plain y closes, to decide which
     * position list the pair goes into.
     */
    private ParserTag actPosTag = ParserTag.NO_TAG;
    /**
     * Coordinate halves held between the x and y elements. Each is reset to NaN when its element
     * opens, so an element with no text gives a NaN component.
     */
    private float tmpX = Float.NaN;
    private float tmpY = Float.NaN;
    private GeoAddressImpl mAddress = null;
    
    private static final String LOG_TAG = "geoparser";
    
    /**
     * Once set, it ends the parse loop at the next event, and parseString then marks the address
     * as not geocoded.
     */
    private boolean failed = false;

    public void setStartAddress(GeoAddress startAddress) {
        // The argument must be a GeoAddressImpl or the cast throws ClassCastException. mAddress
        // then refers to a new object built from it, not to the caller's instance.
        mAddress = new GeoAddressImpl((GeoAddressImpl) startAddress);
    }
    
    /**
     * Generates the URL for simple street geocoding.
     * @param geocoderStartUrl
     * @return the URL for geocoding.
     */
    public  String getGeocoderSimpleUrl(String geocoderStartUrl) {
        StringBuffer geocodeURL = new StringBuffer(geocoderStartUrl);
        // Needs mAddress from setStartAddress or an earlier parseString; otherwise this call
        // throws NullPointerException. A free-text expression takes precedence, so only ADD and
        // LND are sent. Example: expression set and country null gives the start URL, then
        // "&ADD=", the encoded expression and "&LND=D".
        if (mAddress.getExpression() != null) {
            geocodeURL.append("&ADD=");
            geocodeURL.append(iwURLEncoder.encode(mAddress.getExpression()));
            if (mAddress.getCountry() != null) {
                geocodeURL.append("&LND=");
                geocodeURL.append(iwURLEncoder.encode(mAddress.getCountry()));
            } else {
                geocodeURL.append("&LND=D");
            }
        } else {
            // Field mode appends each non-null part in the fixed order STR, HNR, PLZ, ORT, LND.
            // With every part null the start URL comes back unchanged, and unlike expression mode
            // no default country is added.
            if (mAddress.getStreet() != null) {
                geocodeURL.append("&STR=");
                geocodeURL.append(iwURLEncoder.encode(mAddress.getStreet()));
            }
            if (mAddress.getHouseNumber() != null) {
                geocodeURL.append("&HNR=");
                geocodeURL.append(iwURLEncoder.encode(mAddress.getHouseNumber()));
            }
            if (mAddress.getPostCode() != null) {
                geocodeURL.append("&PLZ=");
                geocodeURL.append(iwURLEncoder.encode(mAddress.getPostCode()));
            }
            if (mAddress.getCity() != null) {
                geocodeURL.append("&ORT=");
                geocodeURL.append(iwURLEncoder.encode(mAddress.getCity()));
            }  
            if (mAddress.getCountry() != null) {
                geocodeURL.append("&LND=");
                geocodeURL.append(iwURLEncoder.encode(mAddress.getCountry()));
            }
        }        
        return geocodeURL.toString();
    }

    public String extractXMLString(String aString) {
        String startText = "<?xml";
        int posStartLoadedText = aString.indexOf(startText);

        // Trims only when other text comes before the declaration, cutting from "<?xml" up to the
        // next "';", or to the end when none follows. At index 0, or when absent, the string
        // passes through unchanged.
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
    	// Reuses an address preset by setStartAddress, so parsed values are added to it. A fresh
    	// one is created only when none exists yet.
    	if(mAddress == null) {
    		mAddress = new GeoAddressImpl();
    	}
        geoXML = extractXMLString(geoXML);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(geoXML));
        int eventType = xpp.getEventType();
        // The loop ends at END_DOCUMENT, or right after error text sets failed, so elements after
        // the error are not read.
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
        if(failed) {
        	mAddress.setGeocoded(false);
        } else {
        	mAddress.setGeocoded(true);
        }
        return mAddress;
    }

    private void processStartTag(XmlPullParser xpp) {
        // Container tags clear actParserTag so their own text is not routed anywhere, and they
        // record the coordinate system for a later plain y. Tags not listed below leave
        // actParserTag unchanged.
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
        // Example: <wgs84><x>8.5</x><y>50.1</y></wgs84> sets actPosTag to WGS84_TAG and stores 8.5
        // and 50.1. The closing y then adds the WGS84 point (8.5, 50.1) and clears both tags. A
        // plain y with no container before it adds nothing.
        if (xpp.getName().compareTo("y") == 0) {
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
                // Float.parseFloat throws NumberFormatException on non-numeric text. Nothing here
                // catches it, so it propagates out of parseString.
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
            	// Only text inside an error element sets this flag. An empty error element
            	// produces no TEXT event and leaves the parse running.
            	failed = true;
                break;
            }
            default:
                break;
        }
    }
}
