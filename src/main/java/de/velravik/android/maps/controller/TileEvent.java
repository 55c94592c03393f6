package de.velravik.android.maps.controller;

import de.velravik.android.maps.utils.iwBitmapAndroid;
import de.velravik.mobile.maps.controller.DownloadInfo;

import java.util.EventObject;

/**
 * Event an Object of which represents an update of an tile image.
 *  
 */
public class TileEvent extends EventObject {
    /**
     * Public and mutable; listeners read the tile image and its download info directly.
     */
    public iwBitmapAndroid mBitmap;
    public DownloadInfo mTileInfo;

    public TileEvent(Object source, iwBitmapAndroid bitmap,
                     DownloadInfo newTileInfo) {
        // EventObject rejects a null source.
        super(source);
        mBitmap = bitmap;
        mTileInfo = newTileInfo;
    }

}
