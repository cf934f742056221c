package calralia.gis;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

/**
 * A feature of a layer: its geometry type and points, its attributes and its lon/lat bounds.
 */
public interface GeographyFeature {

    String getGeomType();

    List getPoints();

    Iterator getAttributesNames();

    Object getAttribute(String name);

    Rectangle2D getBounds();
}
