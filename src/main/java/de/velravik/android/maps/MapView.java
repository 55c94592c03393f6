package de.velravik.android.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import de.velravik.android.maps.controller.UpdateListener;
import de.velravik.mobile.maps.poi.POI;
import de.velravik.mobile.maps.poi.POICategory;
import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.iwPointF;

import java.util.Collection;
import java.util.Vector;

/**
 * Das MapView ist der Kernbestandteil dieser Mapping-API. Alle Informationen laufen über dieses Objekt.
 *
 */
public interface MapView extends UpdateListener
{
    /**
     * Sentinel for "nothing found". Being negative, it cannot be mistaken for a non-negative index
     * or ID.
     */
    final static int NOT_FOUND             = -1;

    /**
     * Liefert den Kontext des MapViews.
     *
     * @return Kontext.
     */
    public Context getContext();

    /**
     * Diese Methode dient dem Client um ein Listener zu registrieren.
     *
     * @param listener ist der Listener.
     */
    public void setListener(MapViewListener listener);

    /**
     * Diese Methode liefert den registrierten Listener.
     *
     * @return Liefert Listener, welcher diese Rolle innehat.
     */
    public MapViewListener getListener();
    
     /**
     * Wird beim Erzeugen der Activity aufgerufen.
     *
     * @param icicle ist der gespeicherte Zustand.
     */
    public void onCreate(final Bundle icicle);

    /**
     * Sichert den Zustand des MapViews.
     *
     * @param outState ist der zu befüllende Zustand.
     */
    public void onSaveInstanceState(final Bundle outState);

    /**
     * Mit dieser Methode werden die Caches und der Speicher beteiligter Komponenten freigegeben.
     */
    public void unInit();

    /**
     * Lädt die Karte neu.
     */
    public void reload();

    /**
     * Zeichnet die Karte neu.
     */
    public void refresh();

    /**
     * Identifiziert ein Objekt.
     *
     * @param action Aktion.
     * @param entryIndex ist der Item-Index.
     * @return Liefert das Ergebnis der Identifikation.
     */
    public abstract int identifyObject(int action, int entryIndex);

    /**
     * Mit dieser Methode wird eine POI-Kategorie eingeschaltet. Diese Kategorie wird als Index angegeben.
     *
     * @param filterId ist Filterindex.
     */
    public abstract void showPOICategory(final int filterId);

    /**
     * Mit dieser Methode wird eine POI-Kategorie ausgeschaltet. Diese Kategorie wird als Index angegeben.
     *
     * @param filterId ist Filterindex.
     */
    public abstract void hidePOICategory(final int filterId);

    /**
     * Ausschalten aller POIs.
     */
    public abstract void hidAllPOIs();

    /**
     * Diese Methode wird alle POI's entfernen.
     */
    public abstract void removeAllPOIs();

    /**
     * Einfügen eines POI-Symbols.
     *
     * @param poi ist das POI-Objekt das zur Anzeige gebracht werden soll.
     * @return Liefert die ID zurück, unter der dieses Objekt jetzt zu finden ist
     */
    public abstract int insertPOI(final POI poi);

    /**
     * Löschen eines POI-Symbols.
     *
     * @param id ist die POI-ID (von insertPOI).
     */
    public abstract void removePOI(final int id);

    /**
     * Setzt die Größe des persistenten Caches.
     *
     * @param maxNoOfItems ist die Größe des persistenten Caches.
     */
    public abstract void setPersistentCacheSize(final int maxNoOfItems);

    /**
     * Liefert den aktuellen Mittelpunkt der Karte.
     *
     * @return Liefert unmittelbar iwPointF zurück.
     */
    public abstract iwPointF getCenter();

    /**
     * Mit dieser Methode werden Kartenanzeigen gezoomt bzw. Routen und ähnliches. Dazu wird die
     * Relation angeben, beispielsweise um den Faktor 2.34 hereinzoomen.
     *
     * @param rel ist der Zoomfaktor.
     */
    public abstract void zoomByFactor(final float rel);

    /**
     * Mit dieser Methode wird die Mittelung relativ zum Platz der Geste vorgenommen.
     *
     * @param xP ist x-Finger-Position.
     * @param yP ist y-Finger-Position.
     * @param rel ist der Zoomfaktor.
     */
    public abstract void zoomByFactor(final int xP, final int yP, final float rel);

    /**
     * Mit dieser Methode wird auf einen Bildausschnitt gezoomt.
     *
     * @param minX ist die linke obere Grenze des Bildausschnitts.
     * @param minY ist die linke obere Grenze des Bildausschnitts.
     * @param maxX ist die rechte untere Grenze des Bildausschnitts.
     * @param maxY ist die rechte untere Grenze des Bildausschnitts.
     */
    public abstract void zoomToRect(final float minX, final float minY,
                                    final float maxX, final float maxY);

    /**
     * Ermittelt zu einer Koordinate die Adresse.
     *
     * @param ptC ist die Koordinate.
     * @param viewW ist View-Breite.
     * @param viewH ist View-Höhe.
     * @param listener Abfragelistener
     */
    public abstract void reverseGeocodeAddress(iwPointF ptC, int viewW, int viewH, final GeocoderListener listener);

    /**
     * Reinzoomen auf die Mitte der Karte als Zentrum-Punkt.
     */
    public abstract void zoomIn();

    /**
     * Reinzoomen auf den angegebenen Punkt als Zentrum-Punkt.
     *
     * @param x
     * @param y
     */
    public abstract void zoomIn(final int x, final int y);

    /**
     * Rauszoomen auf die Mitte der Karte als Zentrum-Punkt.
     */
    public abstract void zoomOut();

    /**
     * Diese Methode pausiert den Dienst.
     */
    public abstract void onPause();

    /**
     * Diese Methode schaltet den Dienst wieder frei.
     */
    public abstract void onResume();

    /**
     * Diese Methode legt fest, ob die Karte der GPS-Position folgt.
     *
     * @param followPosOption ist optionen-Folge.
     */
    public abstract void setFollowGpsPosition(int followPosOption);

    /**
     * Only tells whether following is on, not which int option was passed to setFollowGpsPosition.
     */
    public abstract boolean isFollowingGpsPosition();


    /**
     * Diese Methode schaltet die GPS-Anzeige ein.
     *
     * @param showPosOption ist optionen-Folge.
     */
    public abstract void setShowGpsPosition(int showPosOption);

    /**
     * Only tells whether display is on, not which int option was passed to setShowGpsPosition.
     */
    public abstract boolean isShowingGpsPosition();

    /**
     * Diese Methode setzt einen neuen Skalierungsfaktor. Sie ist vorgesehen für Zoom-Geste.
     * 1.0 bleibt dabei das Orginalbild.
     */
    public abstract void setScaleFactor(final float factor);

    /**
     * Diese Methode setzt einen neuen Skalierungs-X resp. Y-Punkt in Pixels.
     */
    public abstract void setScaleFocusPoint(final Point<Float> pos);

    /**
     * Diese Methode gibt den letzten Skalierungsfaktor zurück. Sie ist vorgesehen für Zoom-Geste.
     *
     * @return Letzter Skalierungsfaktor.
     */
    public abstract float getScaleFactor();

    /**
     * Diese Methode gibt den letzten Mittelpunkt des Skalierungs zurück. Sie ist vorgesehen für Zoom-Geste.
     *
     * @return Letzer Skalierungsmittelpunkt.
     */
    public abstract Point<Float> getScaleFocusPoint();

    /**
     * Diese Methode setzt die neue Mittelung.
     *
     * @param x ist x-Koordinate des Zentrum-Punkts.
     * @param y ist y-Koordinate des Zentrum-Punkts.
     */
    public abstract void setCenter(final float x, final float y);

    /**
     * Diese Methode setzt die neue Mittelung. Exakt wie  setCenter, jedoch handelt es sich immer um LCC-Daten.
     *
     * @param x ist x-Koordinate des Zentrum-Punkts.
     * @param y ist y-Koordinate des Zentrum-Punkts.
     */
    public abstract void setCenterLCC(final float x, final float y);

    /**
     * Diese Methode setzt die neue Mittelung in WGS84. Exakt wie  setCenter, jedoch handelt es sich immer um WGS84-Daten.
     *
     * @param x ist x-Koordinate des Zentrum-Punkts.
     * @param y ist y-Koordinate des Zentrum-Punkts.
     */
    public abstract void setCenterWGS84(final float x, final float y);

    /**
     * Diese Methode wird die Zoomstufe setzen.
     *
     * @param rel ist die Zoomstufe.
     */
    public abstract void setZoom(final int rel);

    /**
     * Diese Methode ist Pendant zu {@link #setZoom(int)}.
     *
     * @return Zoomstufe.
     */
    public abstract int getZoom();

    /**
     * Mit dieser Methode wird das Kompass ein- bzw. ausgeschaltet. Ein- und Ausschalten können schnell oder langsam erfolgen.
     *
     * @param on eingeschaltet falls wahr, ansonsten nicht wahr.
     * @param rapid schnell falls wahr, ansonsten nicht wahr.
     */
    public abstract void enableCompass(final boolean on, final boolean rapid);

	/**
	 * Diese Methode wird anhand einer {@link GeoAddress} eine Geokoordinate abfragen.
	 * Wird die Geokoordinate erfolgreich gefunden, werden die eingesetzten Daten in dieser
	 * {@link GeoAddress} ergänzt ({@link GeoAddress#isGeocoded()}).
	 * 
	 * @param searchAddress {@link GeoAddress} Anfrage
	 * @param listener Abfragelistener
	 */
	public abstract void geocodeAddress(GeoAddress searchAddress, GeocoderListener listener);

    /**
     * Mit dieser Methode wird die Routenanzeige ein- bzw. ausgeschaltet.
     *
     * @param on ist die Angabe des 'Ein'.
     * @param fast schnell falls wahr, ansonsten nicht wahr.
     */
    public abstract void enableRouteDisplay(final boolean on, final boolean fast);
    
    /**
     * Mit dieser Methode wird die Routenanzeige ein- bzw. ausgeschaltet.
     *
     * @param on ist die Angabe des 'Ein'.
     * @param fast schnell falls wahr, ansonsten nicht wahr.
     * @param zoomToRouteMode auf die Route zoomen falls wahr.
     */
    public abstract void enableRouteDisplay(final boolean on, final boolean fast, boolean zoomToRouteMode);

    /**
     * Diese Methode berechnet eine Route.
     * @param adressen ist ein Vector mit den Adressen.
     * @param listener ist der Routinglistener.
     */
    public abstract void calcRoute(final Vector<GeoAddress> adressen, final RoutingListener listener);

    /**
     * Empties the persistent cache whose size is set by setPersistentCacheSize.
     */
    public abstract void emptyPersistentCache();

    /**
     * Mit dieser Methode werden die Cachegrößen gesetzt.
     *
     * @param memC ist In-Memory-Cache.
     * @param largeC ist der größere Cache.
     */
    public abstract void setCacheSize(final int memC, final int largeC);

	/**
	 * The map type is a byte code. Read it back here after changeMapType.
	 */
	public byte getMapType();
	
	/**
	 * Switches to the given byte map type. MapViewListener.mapTypeChanged reports only whether the
	 * new type is online.
	 */
	public void changeMapType(byte mapType);
    
    /**
     * Switches OSM mode on or off. OSM server settings go through setServerSettingOSM.
     */
    public void setOSMMode(boolean active);

    /**
     * Corners are passed top-left first, then bottom-right, in the same order as getVisibleBoxMC.
     */
    public boolean loadRegionIntoCache(final iwPointF ptTL, final iwPointF ptBR);

    /**
     * Output parameters: the visible box is written into the two points, so callers pass
     * allocated, non-null points.
     */
    public void getVisibleBoxMC(iwPointF ptTLMC, iwPointF ptBRMC);

    /**
     * Integer key/value settings. OSM servers have their own variant below.
     */
    public void setServerSetting(final int key, final int value);

    /**
     * Counterpart of setServerSetting for OSM mode.
     */
    public void setServerSettingOSM(final int key,final int value);

    /**
     * Pair with isOnlineModus to read the state back.
     */
    public void setOnlineModus(final boolean active);


    /**
     * Reports the state last set by setOnlineModus.
     */
    public boolean isOnlineModus();

	
	/**
	 * HD tiles are used only where available, as the name states.
	 */
	public void setUseHDTilesIfAvailable(final boolean active);
	
	/**
	 * Directory for tiles used when not online.
	 */
	public void setOfflineTilePath(final String path);
	
	/**
	 * Categories as objects. showPOICategory and hidePOICategory take an int index instead.
	 */
	public Collection<POICategory> getPOICategories();
    
    /**
     * The direction is an int code, not an angle in a float.
     */
    public void setObliqueViewDirection(final int direction);

    /**
     * The index refers to a waypoint, as in MapViewPOIClickListener.onWaypointClicked. The boolean
     * carries the result.
     */
    public boolean showWaypointRegion(final int index);
    
    /**
     * The routing profile and its parameter are both int codes.
     */
    public void setRouteParameters(final int profile, final int profileParm);
    
    /**
     * The tap hit radius for these callbacks is set via setPoiClickRadius.
     */
    public void addMapViewPOIClickListener(final MapViewPOIClickListener listener);
    
    /**
     * Radius around a tap within which a POI counts as hit.
     */
    public void setPoiClickRadius(final int radius);
    
    /**
     * Version, revision and description are plain strings for display or logging.
     */
    public String getVersion();
    
    public String getRevision();
    
    public String getDescription();
    
    /**
     * Interface members are implicitly public, so leaving out the modifier here changes nothing.
     */
    void move(float dX, float dY);
    
    /**
     * Same offset pair as move. This is also implicitly public.
     */
    void slide(float dX, float dY);

	/**
	 * Entry point for platform location updates.
	 */
	void onLocationChanged(final Location location);
}
