/*
 * Holds the hits of one geocoding query as parallel vectors, where element i of every vector
 * belongs to hit i, next to the query fields (expression, post code, city, street, house number,
 * country) kept in the *ToCode strings. A filler appends values with the add methods and then
 * calls finalizeAddress, or calls setPosition, which appends a position, finalizes and sets
 * isGeocoded. setActIndex selects one hit, and the getAct getters read that hit. Except for
 * getActQuality, they return null or NaN while isGeocoded is false. The copy constructor walks
 * another instance's hits through setActIndex and those getters.
 */
package de.velravik.android.maps.utils;

import android.util.Log;

import de.velravik.android.maps.GeoAddress;
import de.velravik.mobile.maps.utils.iwPointF;

import java.util.Vector;

public class GeoAddressImpl implements GeoAddress
{
	/**
	 * Selected hit shared by every getAct getter and toString; setActIndex keeps it between 0 and
	 * size - 1, or at 0 when there are no hits.
	 */
	int actIndex = 0;
	
	/**
	 * Count of hits, changed only by finalizeAddress and the copy constructor; until then it is 0,
	 * so setActIndex always lands on 0.
	 */
	int size = 0;

	/**
	 * positionMC gets the map coordinates, including points that setPosition projected from WGS84;
	 * positionWGS84 gets only what addWGS84Pos appends.
	 */
	Vector<iwPointF> positionMC = new Vector<iwPointF> ();
	Vector<iwPointF> positionWGS84 = new Vector<iwPointF> ();
	Vector<String> postCode = new Vector<String> ();
	Vector<String> city = new Vector<String> ();
	Vector<String> street = new Vector<String> ();
	Vector<String> houseNumber = new Vector<String> ();
	Vector<String> gkz = new Vector<String> ();
	Vector<String> country = new Vector<String> ();

	Vector<String> quality = new Vector<String> ();
	Vector<String> part = new Vector<String> ();

	/**
	 * Query input, kept apart from the result vectors: set by the setters and read back by
	 * getExpression, getCity and the other plain getters.
	 */
	String expressionToCode;
	String postCodeToCode;
	String cityToCode;
	String streetToCode;
	String houseNumberToCode;
	String countryToCode;

	/**
	 * Gate for the getAct getters; only setPosition and setGeocoded turn it on, and both
	 * constructors leave it false.
	 */
	boolean isGeocoded;

	public GeoAddressImpl()
	{
		isGeocoded = false;
	}

	/**
	 * Moves r's selection to each hit in turn, so r ends on its last hit. Values come through r's
	 * getters, so a source that is not geocoded yields null strings and NaN points. The copy
	 * starts not geocoded, so its own getters return null until setGeocoded(true).
	 */
	public GeoAddressImpl(GeoAddressImpl r)
	{
		for (int i = 0; i < r.getNoOfHits(); i++) {
			r.setActIndex(i);
			this.postCode.addElement(r.getActPostCode());
			this.city.addElement(r.getActCity());
			this.street.addElement(r.getActStreet());
			this.houseNumber.addElement(r.getActHouseNumber());
			this.gkz.addElement(r.getActGKZ());
			this.country.addElement(r.getActCountry());
			this.quality.addElement(r.getActQuality());
			this.part.addElement(r.getActPart());
			this.positionMC.addElement(new iwPointF(r.getActGeoPointX(), r.getActGeoPointY()));
			this.positionWGS84.addElement(new iwPointF(r.getActWGS84PointX(), r.getActWGS84PointY()));
		}

		// Taken from r directly instead of through finalizeAddress, so no filler elements are
		// added.
		size 				= r.getNoOfHits();
		expressionToCode 	= r.getExpression();
		postCodeToCode 		= r.getPostCode();
		cityToCode 			= r.getCity();
		streetToCode 		= r.getStreet();
		houseNumberToCode 	= r.getHouseNumber();
		countryToCode 		= r.getCountry();
		isGeocoded 			= false;
	}

	@Override
	public void setActIndex(int i) {
		// An index at or past size is clamped to size - 1 and a negative one to 0, so with no hits
		// actIndex becomes 0 and the getters return null.
		if (i < size) {
			actIndex = i;
		}
		else {
			actIndex = size - 1;
		}
		actIndex = Math.max(actIndex, 0);
	}

	@Override
	public int getNoOfHits() {
		return size;
	}

	/**
	 * Builds street, house number, post code, city and part of the selected hit, then the
	 * expression if set, then map x and y, each separated by one space. It returns "" when not
	 * geocoded.
	 */
	public String toString() {
		if (isGeocoded == false){
			return "";
		}
		
		String any="";
		try
		{
			StringBuffer b = new StringBuffer();
			String sep = " ";  
			// With no hits the vectors are empty, so elementAt throws and the catch makes the
			// result "".
			if (actIndex != -1) {
				b.append(street.elementAt(actIndex));
				b.append(sep);
			}
			if (actIndex != -1) {
				b.append(houseNumber.elementAt(actIndex));
				b.append(sep);
			}
			if (actIndex != -1) {
				b.append(postCode.elementAt(actIndex));
				b.append(sep);
			}
			if (actIndex != -1) {
				b.append(city.elementAt(actIndex));
				b.append(sep);
			} 
			if (actIndex != -1) {
				b.append(part.elementAt(actIndex));
				b.append(sep);
			}
			if (expressionToCode != null) {
				b.append(expressionToCode);
				b.append(sep);
			}
			// The position goes last with no trailing space, so the string ends with the y value.
			b.append( positionMC.elementAt(actIndex).mX);
			b.append(sep);
			b.append( positionMC.elementAt(actIndex).mY);
			any = b.toString();
		}
		catch (ArrayIndexOutOfBoundsException aioobe){
			
		}
		
		return any;
	}

	@Override
	public String getActPostCode() {
		// The size check also covers a vector that has no element at actIndex; in that case null
		// comes back instead of an exception.
		if (isGeocoded == true && postCode.size() > actIndex) {
		    return postCode.elementAt(actIndex);
		}
		else {
			return null;
		}
	}

	@Override
	public void setPostCode(String any) {
		postCodeToCode = any;
	}
	
	@Override
	public String getActCity() {
		if (isGeocoded == true && city.size() > actIndex) {
		    return city.elementAt(actIndex);
		}
		else {
			return null;
		}
	}

	@Override
	public void setCity(String any) {
		cityToCode = any;
	}

	@Override
	public String getActPart() {
		if (isGeocoded == true && part.size() > actIndex) {
		    return part.elementAt(actIndex);
		}
		else {
			return null;
		}		
	}

	@Override
	public String getActStreet() {
		if (isGeocoded == true && street.size() > actIndex) {
		    return street.elementAt(actIndex);
		}
		else {
			return null;
		}		
	}

	@Override
	public void setStreet(String any) {
		streetToCode = any;
	}
	
	@Override
	public String getActHouseNumber() {
		if (isGeocoded == true && houseNumber.size() > actIndex) {
		    return houseNumber.elementAt(actIndex);
		}
		else {
			return null;
		}		
	}

	@Override
	public void setHouseNumber(String any) {
		houseNumberToCode = any;
	}
	
	@Override
	public String getActGKZ() {
		if (isGeocoded == true && gkz.size() > actIndex) {
		    return gkz.elementAt(actIndex);
		}
		else {
			return null;
		}		
	}

	@Override
	public String getActCountry() {
		if (isGeocoded == true && country.size() > actIndex) {
		    return country.elementAt(actIndex);
		}
		else {
			return null;
		}		
	}

	@Override
	public void setCountry(String any) {
		countryToCode = any;
	}

	@Override
	public String getExpression() {
		return expressionToCode;		
	}

	/**
	 * These plain getters return the query values, not the selected hit's values.
	 */
	public String getCity() {
		return cityToCode;
	}

	public String getPostCode() {
		return postCodeToCode;
	}

	public String getStreet() {
		return streetToCode;
	}

	public String getHouseNumber() {
		return houseNumberToCode;
	}
	
	public String getCountry() {
		return countryToCode;
	}
	
	/*Fill Vectors with Address Values*/
	public void addCity(String any) { city.addElement(any); }
	/**
	 * Each add appends to one vector only; size stays as it was until finalizeAddress runs, so
	 * call that after filling a hit.
	 */
	public void addPart(String any) { part.addElement(any); }
	public void addStreet(String any) { street.addElement(any); }
	public void addPostCode(String any) { postCode.addElement(any); }
	public void addCountry(String any) { country.addElement(any); }
	public void addHouseNumber(String any) { houseNumber.addElement(any); }
	public void addGKZ(String any) { gkz.addElement(any); }
	public void addQuality(String any) { quality.addElement(any); }
	public void addGeoPos(iwPointF pos) { positionMC.addElement(pos); }
	public void addWGS84Pos(iwPointF pos) { positionWGS84.addElement(pos); }

	@Override
	public String getActQuality() {
		// Unlike the other getters it ignores isGeocoded and has no size check, so an empty
		// quality vector makes elementAt throw ArrayIndexOutOfBoundsException.
		return quality.elementAt(actIndex);
	}

	@Override
	public float getActGeoPointX() {
		// NaN is the result for a missing position, so callers must test with Float.isNaN, not ==.
		if (isGeocoded == true && positionMC.size() > actIndex) {
			return positionMC.elementAt(actIndex).mX;
		}
		else {
			return Float.NaN;
		}		
	}

	@Override
	public float getActGeoPointY() {
		if (isGeocoded == true && positionMC.size() > actIndex) {
			return positionMC.elementAt(actIndex).mY;
		}
		else {
			return Float.NaN;
		}		
	}

	@Override
	public float getActWGS84PointX() {
		if (isGeocoded == true && positionWGS84.size() > actIndex) {
			return positionWGS84.elementAt(actIndex).mX;
		}
		else {
			return Float.NaN;
		}		
	}

	@Override
	public float getActWGS84PointY() {
		if (isGeocoded == true && positionWGS84.size() > actIndex) {
			return positionWGS84.elementAt(actIndex).mY;
		}
		else {
			return Float.NaN;
		}		
	}

	@Override
	public void setExpression(String any) {
		expressionToCode = any;
	}
	
	public boolean isGeocoded() {
		return isGeocoded;
	}

	public void setGeocoded(boolean onOff) {
		isGeocoded = onOff;
	}
	
	/**
	 * Each call appends at most one filler per vector. For example, 0 post codes against a size of
	 * 2 leave one post code, so getActPostCode returns null at index 1.
	 */
	public void finalizeAddress()
	{
		// size is the longest of the listed vectors, for example 2 cities and 1 street give 2. gkz
		// and part are not counted, but padded like the others.
		size = Math.max(postCode.size(),
		        Math.max(city.size(),
		        Math.max(street.size(),
		        Math.max(houseNumber.size(),
		        Math.max(country.size(),
		        Math.max(quality.size(), 
		        Math.max(positionMC.size(), positionWGS84.size())))))));

		// Add dummy String
		if (postCode.size()<size) {
			postCode.addElement("");
		}
		if (city.size()<size) {
			city.addElement("");
		}
		if (street.size()<size) {
			street.addElement("");
		}
		if (houseNumber.size()<size) {
			houseNumber.addElement("");
		}
		if (gkz.size()<size) {
			gkz.addElement("");
		}
		if (part.size()<size) {
			part.addElement("");
		}
		if (country.size()<size) {
			country.addElement("");
		}
		if (quality.size()<size) {
			quality.addElement("");
		}
		if (positionMC.size()<size) {
			// A missing position is filled with a point made by iwPointF's no-argument
			// constructor.
			positionMC.addElement(new iwPointF());
		}
		if (positionWGS84.size()<size) {
			positionWGS84.addElement(new iwPointF());
		}
	}

	/**
	 * Each successful call appends exactly one map position, then finalizes and marks the address
	 * geocoded.
	 */
	@Override
	public void setPosition(float lon, float lat, int projection) {
		// projection 1: coordinates are WGS84 and have to be projected to map coordinates
		if (projection == 1){

			ProjectedPoint pProjPnt = new ProjectedPoint();
			pProjPnt.mProjectionType = 0;
			pProjPnt.setPoint(new iwPointF(lon, lat));
			pProjPnt.projectWGSToMap();

			// A failed projection returns before anything is appended. Finalizing and the
			// isGeocoded change are skipped too, so the address keeps its previous state.
			if (pProjPnt.isProjected() == false){
				Log.i("Geocoding", "GeoAddress::setPosition: Point " + lon + "-" + lat + " Not Projected!");
				return;
			}
			addGeoPos(pProjPnt.getPoint());

		} else {
			// Any projection value other than 1 stores lon and lat unchanged as map coordinates.
			addGeoPos(new iwPointF(lon, lat));
		}

		// Finalizing after the append lets size count the new position before the getters are
		// enabled.
		finalizeAddress();
		isGeocoded = true;
	}
}
