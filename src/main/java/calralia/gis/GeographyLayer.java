package calralia.gis;

import java.awt.geom.Rectangle2D;

/**
 * A layer of a map, shown or hidden, with its title, bounds and related layers.
 */
public interface GeographyLayer {

    boolean isVisible();

    void setVisible(boolean visible);

    String getTitle();

    String[] getRelativeLayers();

    void setRelativeLayers(String[] layers);

    void setLayerBounds(double minX, double minY, double maxX, double maxY);

    Rectangle2D getLayerBounds();
}
