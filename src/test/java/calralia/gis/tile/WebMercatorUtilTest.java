package calralia.gis.tile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.gis.gadget.GridBbox;

class WebMercatorUtilTest {

    @Test
    void convertsBetweenCoordinatesPixelsAndTilesInBothTilings() {
        // Web Mercator: the world is 256 px at zoom 0 and (0,0) is its middle
        Point2D mercator = WebMercatorUtil.coordinateToPixelZoom(new GeoCoordinate(0, 0), 0, 0);
        assertEquals(new Point2D.Double(128, 128), mercator);
        GeoCoordinate back = WebMercatorUtil.pixelToCoordinateZoom(128, 128, 0, 0);
        assertEquals(0, back.getLongitude(), 1e-9);
        assertEquals(0, back.getLatitude(), 1e-9);
        // lon/lat: twice as wide as high, pixel y grows northwards
        assertEquals(new Point2D.Double(256, 128), WebMercatorUtil.coordinateToPixelZoom(new GeoCoordinate(0, 0), 0, 1));
        GeoCoordinate north = WebMercatorUtil.pixelToCoordinateZoom(256, 192, 0, 1);
        assertEquals(45, north.getLatitude(), 1e-9);
        assertEquals(new Dimension(1024, 1024), WebMercatorUtil.mapSize(2, 0));
        assertEquals(new Dimension(2048, 1024), WebMercatorUtil.mapSize(2, 1));

        assertEquals("213", WebMercatorUtil.quadKey(3, 5, 3));
        assertEquals(new Point2D.Double(3, 5), WebMercatorUtil.quadKeyToTile("213"));
        assertEquals(111319.49, WebMercatorUtil.greatCircleDistance(0, 0, 1, 0), 0.01);
    }

    @Test
    void largerTilesScaleThePixelsButNotTheTileIndices() {
        assertEquals(1, WebMercatorUtil.longitudeToTileXSized(10, 1, 512));
        assertEquals(1, WebMercatorUtil.latitudeToTileRowSized(-10, 1, 512));
        // the Mercator world of zoom 6 is 64 tiles of 512 px wide, with (0,0) in its middle
        assertEquals(new Point2D.Double(16384, 16384), WebMercatorUtil.coordinateToPixelTyped(new GeoCoordinate(0, 0), 6, 0, 512, 512));
        GeoCoordinate middle = WebMercatorUtil.pixelToCoordinateTyped(16384, 16384, 6, 0, 512, 512);
        assertEquals(0, middle.getLongitude(), 1e-9);
        assertEquals(0, middle.getLatitude(), 1e-9);
        // the lon/lat world of one zoom is asked for with two tile sizes
        GeoCoordinate c = new GeoCoordinate(10, 20);
        Point2D small = WebMercatorUtil.coordinateToPixelTyped(c, 5, 1, 256, 256);
        Point2D large = WebMercatorUtil.coordinateToPixelTyped(c, 5, 1, 512, 512);
        assertEquals(new Point2D.Double(2 * small.getX(), 2 * small.getY()), large);
    }

    @Test
    void tileRangesCountMercatorRowsFromTheNorthAndLonLatRowsFromTheSouth() {
        GridBbox northEast = new GridBbox(10, 10, 80, 80);
        assertArrayEquals(new int[]{2, 0, 2, 1}, WebMercatorUtil.getTileRangeTyped(northEast, 0, 2));
        assertArrayEquals(new int[]{4, 2, 5, 3}, WebMercatorUtil.getTileRangeTyped(northEast, 1, 2));
        // zoom 1, tile (2,1) of the lon/lat tiling spans longitude 0 to 90 and latitude 0 to 90
        assertEquals(new GridBbox(0, 0, 90, 90), WebMercatorUtil.getGridBbox(1, 1, 2, 1));
        assertEquals(null, WebMercatorUtil.getGridBbox(0, 1, 2, 1));
    }

    @Test
    void rectPixelsAreMeasuredFromTheTopInMercatorAndFromTheBottomInLonLat() {
        GeoCoordinate center = new GeoCoordinate(0, 0);
        Rectangle2D view = WebMercatorUtil.centerRectAt(new Rectangle2D.Double(0, 0, 200, 100), center, 1, 1);
        assertEquals(new Rectangle2D.Double(412, 206, 200, 100), view);
        // 50 px below the top of the view is the centre latitude in both tilings
        assertEquals(0, WebMercatorUtil.rectPixelToCoordinate(100, 50, view, 1, 1).getLatitude(), 1e-9);
        // 10 px from the top is north of the centre in lon/lat, although its world y is lower
        assertEquals(14.0625, WebMercatorUtil.rectPixelToCoordinate(100, 10, view, 1, 1).getLatitude(), 1e-9);
        Point2D pixel = WebMercatorUtil.getRectPixel(new GeoCoordinate(0, 14.0625), view, 1, 1, 256, 256);
        assertEquals(new Point2D.Double(100, 10), pixel);

        Rectangle2D mercatorView = WebMercatorUtil.centerRectAt(new Rectangle2D.Double(0, 0, 200, 100), center, 1, 0);
        GeoCoordinate top = WebMercatorUtil.rectPixelToCoordinate(100, 10, mercatorView, 1, 0);
        assertEquals(new Point2D.Double(100, 10), WebMercatorUtil.getRectPixel(top, mercatorView, 1, 0, 256, 256));
    }
}
