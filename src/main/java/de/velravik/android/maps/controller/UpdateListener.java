package de.velravik.android.maps.controller;

import java.util.EventListener;

/**
 * Interface to catch event when tiles are ready to display 
 * 
 */
public interface UpdateListener extends EventListener {

    /**
     * Receives one event per updated tile, carrying image and tile info.
     */
    public void UpdateEvent(TileEvent anEvent);

}
