/*
 * Checks the map library's core rules, one test per area: Web Mercator projection and its limits,
 * filling tile URL templates, packing tiles into long ids and back, parsing map type
 * configurations, and the range test around the map centre. The tests share no state; each builds
 * its own tiles, points and status.
 */
package de.velravik.mobile.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.velravik.android.maps.utils.ProjectedPoint;
import de.velravik.mobile.maps.controller.MSConf;
import de.velravik.mobile.maps.controller.MSConfParser;
import de.velravik.mobile.maps.controller.MSPlaceHolderUtils;
import de.velravik.mobile.maps.controller.iwMapStatus;
import de.velravik.mobile.maps.tiles.MapTile;
import de.velravik.mobile.maps.tiles.ObliqueViewTile;
import de.velravik.mobile.maps.tiles.RegularTile;
import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.iwPointF;

import org.junit.Test;

/** Rules the map library rests on: projection, tile URL templates and tile ids. */
public class MapRulesTest {

    /**
     * Sets the projection type before the point, then projects in one direction only, so a test
     * can read both the result and isProjected.
     */
    private static ProjectedPoint project(int type, float x, float y, boolean toMap) {
        ProjectedPoint p = new ProjectedPoint();
        p.mProjectionType = type;
        p.setPoint(new iwPointF(x, y));
        if (toMap) p.projectWGSToMap(); else p.projectMapToWGS();
        return p;
    }

    @Test
    public void projectionRoundTripAndLimits() {
        ProjectedPoint map = project(0, 13.397f, 52.5172f, true);
        assertTrue(map.isProjected());
        // Web Mercator x is 6378137 m times the longitude in radians: 13.397° is about 0.23382
        // rad, which gives about 1491347 m.
        assertEquals(1491347.2, map.getPoint().mX, 1.0);
        assertEquals(6894187.6, map.getPoint().mY, 1.0);
        // Types 0 and 2 must both invert the same map point back to the starting longitude and
        // latitude within 1e-5 degrees.
        for (int type : new int[] {0, 2}) {
            ProjectedPoint back = project(type, map.getPoint().mX, map.getPoint().mY, false);
            assertTrue(back.isProjected());
            assertEquals(13.397, back.getPoint().mX, 1e-5);
            assertEquals(52.5172, back.getPoint().mY, 1e-5);
        }
        // beyond the square Web Mercator map, an unknown type, or no number at all
        ProjectedPoint pole = project(0, 10f, 86f, true);
        // 86° lies beyond the latitude the square map reaches, yet the point is still kept rather
        // than set to null.
        assertFalse(pole.isProjected());
        assertNotNull(pole.getPoint());
        // 3e7 m exceeds the map's half width of about 2.0e7 m (π times 6378137 m).
        assertFalse(project(0, 3e7f, 0f, false).isProjected());
        assertFalse(project(1, 10f, 50f, true).isProjected());
        assertFalse(project(0, Float.NaN, 50f, true).isProjected());
    }

    @Test
    public void urlTemplateIsFilledFromTheTile() {
        RegularTile tile = new RegularTile();
        tile.set(3, 5, (byte) 3, (byte) 1);
        // The quadkey takes one digit per level from the bits of x = 3 (011) and y = 5 (101),
        // highest first, as x bit plus twice y bit: 2, 1, 3. ~SRV4~ picks one of four servers, so
        // the result is matched with a pattern.
        String url = MSPlaceHolderUtils.replacePlaceHolders("http://t~SRV4~.example/~LOD~/~TILECX~/~TILECY~/q~BINGQK~.png?dpi=~DPI~",
                tile.getQuadKey(), tile.getGridPosition().mX, tile.getGridPosition().mY, tile.getLevel(), 160);
        assertTrue(url, url.matches("http://t[0-3]\\.example/3/3/5/q213\\.png\\?dpi=160"));
        // A template with no placeholders comes back unchanged, even with a null quadkey.
        assertEquals("http://plain.example/a.png", MSPlaceHolderUtils.replacePlaceHolders("http://plain.example/a.png", null, 0, 0, 0, 0));
    }

    @Test
    public void tileIdsRoundTrip() {
        RegularTile tile = new RegularTile();
        // A negative x, a y above 2^20 and level 17 must all survive packing into one long id.
        tile.set(-5, 1234567, (byte) 17, (byte) 2);
        long id = tile.getID();
        assertEquals(2, MapTile.decodeType(id));
        RegularTile decoded = new RegularTile();
        decoded.setID(id);
        assertEquals(-5, decoded.getGridPosition().mX);
        assertEquals(1234567, decoded.getGridPosition().mY);
        assertEquals(17, decoded.getLevel());
        assertEquals(id, decoded.getID());
        tile.set(12345, 678, (byte) 15, (byte) 0);
        decoded.setID(tile.getID());
        // Each path segment pairs one decimal digit of x with one of y, padded to five digits:
        // 12345 and 00678 give 1_0, 2_0, 3_6, 4_7, 5_8.
        assertEquals("1_0/2_0/3_6/4_7/5_8", decoded.getFilename());
        tile.set(-10000, -20000, (byte) 15, (byte) 0);
        decoded.setID(tile.getID());
        // Negative coordinates keep their sign on the first digit pair.
        assertEquals("-1_-2/0_0/0_0/0_0/0_0", decoded.getFilename());

        ObliqueViewTile oblique = new ObliqueViewTile();
        // The oblique tile's three floats travel with the set call, but its filename holds only x
        // and y.
        oblique.set(3, 7, (byte) 15, (byte) 3, (byte) 2, 52.7f, -13.4f, 450f);
        long oid = oblique.getID();
        assertTrue(MapTile.isObliqueTile(MapTile.decodeType(oid)));
        ObliqueViewTile back = new ObliqueViewTile();
        back.setID(oid);
        assertEquals("3_7", back.getFilename());
        assertEquals(15, back.getLevel());
        assertEquals(oid, back.getID());
        // a type with the top bit of the type field set
        oblique.set(3, 7, (byte) 15, (byte) 5, (byte) 2, 52.7f, -13.4f, 450f);
        back.setID(oblique.getID());
        assertEquals(5, back.getType());
        assertEquals(oblique.getID(), back.getID());
    }

    @Test
    public void mapTypeWithoutTilesLeavesTheOthers() {
        // The first map type has no tiles array; it must still parse and keep its place before the
        // second, and the non-ASCII name must not break parsing.
        MSConf conf = new MSConfParser().parseMSConfiguration("{\"key\":\"0-43\",\"maptypes\":["
                + "{\"type\":\"ROADMAP\",\"name\":\"Straße\"},"
                + "{\"type\":\"AIR\",\"tiles\":[{\"minzoom\":1,\"maxzoom\":19,\"url\":\"http://a.example/~LOD~.png\"}]}]}");
        assertEquals("ROADMAP", conf.getMapTypeConfs()[0].getMapType());
        assertEquals("AIR", conf.getMapTypeConfs()[1].getMapType());
        assertEquals(19, conf.getMapTypeConfs()[1].getTileConfigurations()[0].getMaxZoom());
    }

    @Test
    public void pointAtTheCentreIsWithinRange() {
        iwMapStatus status = new iwMapStatus(480, 800);
        status.setZoomLevel(12);
        status.mCenterMap.set(1491347f, 6894188f);
        // About 53 m east and 88 m south of the centre lies well within 5 % of the view at zoom
        // 12.
        assertTrue(status.isPointWithinRangeAroundCenter(new Point<>(1491400f, 6894100f), 5f));
        // 30000 m to the north are more than 5 % of the 3 x 5 tiles of about 9800 m each
        assertFalse(status.isPointWithinRangeAroundCenter(new Point<>(1491347f, 6924188f), 5f));
    }
}
