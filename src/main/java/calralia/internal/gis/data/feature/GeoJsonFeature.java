package calralia.internal.gis.data.feature;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;

/**
 * A feature read from GeoJSON or from the layer/feature XML. Its points are GeoCoordinates: a
 * flat list for Point, MultiPoint and LineString, a list of such lists for MultiLineString and
 * Polygon (rings) and one level more for MultiPolygon.
 */
public class GeoJsonFeature implements GeographyFeature {

    private String id;
    private String geomType;
    private List points = new ArrayList();
    private Map attributes = new LinkedHashMap();
    private Object shapeData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getGeomType() {
        return geomType;
    }

    public void setGeometry(String geomType, List points) {
        this.geomType = geomType;
        this.points = points;
    }

    @Override
    public List getPoints() {
        return points;
    }

    public void setAttributeMap(Map attributes) {
        this.attributes = attributes;
    }

    @Override
    public Iterator getAttributesNames() {
        return attributes.keySet().iterator();
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The shape as the layer/feature XML gives it: its coordinates, then its segment flags.
     */
    public Object getShapeData() {
        return shapeData;
    }

    public void setShapeData(Object shapeData) {
        this.shapeData = shapeData;
    }

    /**
     * The lon/lat box of every point, or null for a feature without points.
     */
    @Override
    public Rectangle2D getBounds() {
        return addBounds(null, points);
    }

    private static Rectangle2D addBounds(Rectangle2D bounds, List list) {
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof List) {
                bounds = addBounds(bounds, (List) item);
            } else {
                GeoCoordinate c = (GeoCoordinate) item;
                if (bounds == null) {
                    bounds = new Rectangle2D.Double(c.getLongitude(), c.getLatitude(), 0, 0);
                } else {
                    bounds.add(c.getLongitude(), c.getLatitude());
                }
            }
        }
        return bounds;
    }
}
