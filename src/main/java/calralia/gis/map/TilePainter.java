package calralia.gis.map;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;

/**
 * Renders one tile into the given rectangle of the graphics context.
 */
public interface TilePainter extends GeographyMap {
    void paintTile(Graphics2D g, int i, Rectangle rectangle, GeoCoordinate tileOriginGeo);
}
