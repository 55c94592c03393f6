package de.velravik.android.maps;

/**
 * Mit diesem Interface lassen sich Geokoordinaten abfragen. Hierfür muss dieser Listener
 * lediglich an die entsprechende Stelle im {@link MapView} übergeben werden.
 *
 */
public interface GeocoderListener {

	/**
	 * Diese Methode wird aufgerufen, wenn ein Ergebnis des Geocodings vorliegt.
	 * 
	 * @param address Adresse
	 */
	public void GeocoderResult(GeoAddress address);
}
