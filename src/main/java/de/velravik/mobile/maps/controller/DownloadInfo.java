package de.velravik.mobile.maps.controller;

import de.velravik.mobile.maps.constants.iwMapsConstants;

/**
 * Class contains data for downloading a tile
 */
public class DownloadInfo {
    public long mTileID;
    public String mURL;
    public int mUpdateStatus;
    public int mKindOfRequest;
    public int mDownloadStatus;
    public int mDownloadID;
    
    /**
     * To compare DownloadInfos, only ID, URL and KindOfRequest are compared.
     */
    @Override
    public boolean equals(Object obj) {
        DownloadInfo _dlinfo = (DownloadInfo)obj;
        
        return    (mTileID == _dlinfo.mTileID)
               && mURL.equals(_dlinfo.mURL)
               && (mKindOfRequest == _dlinfo.mKindOfRequest);
    }
    
    public int getDownloadPri() {
        int _pri;
        switch(mKindOfRequest) {
        case iwMapsConstants.TILE_STOREREQUEST : 
            // store requests get a lower priority
            _pri = 9;
            break;
        default:
            _pri = 10;
            break;
        }
        return _pri;
    }
}
