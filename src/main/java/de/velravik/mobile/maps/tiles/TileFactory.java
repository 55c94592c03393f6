/*
 * Maps a type byte to a new tile: the oblique type gets an ObliqueViewTile, regular, route and POI
 * types get a RegularTile, and any other type gets null.
 */
package de.velravik.mobile.maps.tiles;

/**
 * A factory to create different types of tiles
 */
public final class TileFactory {
  public static final IMapTile createTile( byte type ) {
    return MapTile.isRegularTile( type ) ? new RegularTile() :
           MapTile.isObliqueTile( type ) ? new ObliqueViewTile() :
           MapTile.isRouteTile( type ) ? new RegularTile() :
           MapTile.isPOITile( type ) ? new RegularTile() : null;
  }
}
