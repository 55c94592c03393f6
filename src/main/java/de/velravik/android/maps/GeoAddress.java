package de.velravik.android.maps;

/**
 * Diese Klasse kapselt die für die Adresse relevanten Daten, wie Land, Stadt, Straße und Hausnummer.
 * Die in dieser Klasse verwalteten Daten können per setX-Methoden gesetzt werden. Ist die Adresse
 * geocodiert ({@link #isGeocoded()}), ist sie zusätzlich mit Koordinaten versehen.
 */
public interface GeoAddress {

	/**
	 * @return Diese Methode gibt die aktuelle Postleitzahl zurück.
	 */
	public abstract String getActPostCode();

	/**
	 * @return Diese Methode gibt den aktuellen Stadtteil zurück.
	 */
	public abstract String getActPart();

	/**
	 * @return Diese Methode gibt den Landesnamen zurück.
	 */
	public abstract String getActCountry();

	/**
	 * @return Diese Methode gibt den aktuellen Stadtnamen zurück.
	 */
	public abstract String getActCity();

	/**
	 * @return Diese Methode gibt den aktuellen Straßennamen zurück.
	 */
	public abstract String getActStreet();

	/**
	 * @return Diese Methode gibt die Hausnummer zurück.
	 */
	public abstract String getActHouseNumber();
	
	/**
	 * Gibt die aktuelle x-Koordinate zurück.
	 *
	 * @return Liefert x-Koordinate.
	 */
	public abstract float getActGeoPointX();

	/**
	 * Gibt die aktuelle y-Koordinate zurück.
	 *
	 * @return Liefert y-Koordinate.
	 */
	public abstract float getActGeoPointY();

	/**
	 * Gibt an, ob diese Adresse geocodiert wurde.
	 *
	 * @return Liefert Status über die Positionen.
	 */
	public abstract boolean isGeocoded();

	/**
	 * Diese Methode wird die Wgs84-X-Position übermitteln.
	 *
	 * @return Liefert Position zurück.
	 */
	public abstract float getActWGS84PointX();

	/**
	 * Diese Methode wird die Wgs84-Y-Position übermitteln.
	 *
	 * @return Liefert Position zurück.
	 */
	public abstract float getActWGS84PointY();

	/**
	 * Diese Methode wird die Genauigkeit/Qualität der geocodeten Anfrage zurückgeben.
	 *
	 * @return Liefert Qualität zurück.
	 */
	public abstract String getActQuality();

	/**
	 * Diese Methode wird die GKZ dieser Adresse zurückgeben.
	 *
	 * @return Liefert GKZ zurück.
	 */
	public abstract String getActGKZ();

	/**
	 * @return Diese Methode wird den Expression-String des {@link GeoAddress}'es zurückgeben.
	 */
	public abstract String getExpression();

	/**
	 * @return Diese Methode wird die Anzahl der Treffer zurückgeben, welche zur Expression passen.
	 */
	public abstract int getNoOfHits();

	/**
	 * @return Diese Methode gibt die Beschreibung dieses {@link GeoAddress}'es zurück.
	 */
	public abstract String toString();

	/**
	 * Diese Methode wird die Postleitzahl setzen.
	 *
	 * @param postCode Postleitzahl.
	 */
	public abstract void setPostCode(final String postCode);

	/**
	 * Diese Methode wird den Stadtnamen setzen.
	 *
	 * @param city Stadtname.
	 */
	public abstract void setCity(final String city);

	/**
	 * Diese Methode wird den Landesnamen setzen
	 *
	 * @param country Landesname.
	 */
	public abstract void setCountry(final String country);

	/**
	 * Diese Methode wird den Straßennamen setzen.
	 *
	 * @param street Straßenname.
	 */
	public abstract void setStreet(final String street);

	/**
	 * Diese Methode wird die Hausnummer setzen.
	 *
	 * @param houseNumber Hausnummer.
	 */
	public abstract void setHouseNumber(final String houseNumber);

	/**
	 * Diese Methode wird den Expression-String setzen.
	 *
	 * @param expression ExpressionString.
	 */
	public abstract void setExpression(final String expression);

	/**
	 * Diese Methode wird die Position dieses {@link GeoAddress}'es setzen.
	 *
	 * @param x Position.
	 * @param y Position.
	 * @param quality Qualität des GeoCodings.
	 */
	public abstract void setPosition(final float x, final float y, final int quality);

	/**
	 * Diese Methode wird den aktuellen Index setzen.
	 *
	 * @param index aktueller Index.
	 */
	public abstract void setActIndex(final int index);
}
