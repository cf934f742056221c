package calralia.gis.map;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;

/**
 * Renders the map's layers at a zoom into the given viewport, centred on the given coordinate.
 */
public interface TilePainter extends GeographyMap {
    void paintTile(Graphics2D g, int zoom, Rectangle viewport, GeoCoordinate center);
}
