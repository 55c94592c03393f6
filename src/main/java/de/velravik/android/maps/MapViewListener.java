package de.velravik.android.maps;

/**
 * Listener für Änderungen am {@link MapView}.
 */
public interface MapViewListener
{
      /**
       * Callbacks from the map view after it moved, zoomed or changed map type.
       */
      public abstract void mapMoved();
	
	public abstract void zoomExecuted(int relation);

    public abstract void mapTypeChanged(final boolean isOnline);

}
