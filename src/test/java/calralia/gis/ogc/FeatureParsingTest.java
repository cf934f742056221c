/*
 * Feeds WFSUtils two in-memory payloads and checks the features it builds: a GeoJSON
 * FeatureCollection read from a byte stream, and a layer/feature/attribute/shape XML string read
 * from a String. For GeoJSON it also checks each feature's bounds, and that input with no features
 * gives null rather than an empty array.
 */
package calralia.gis.ogc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;
import calralia.internal.gis.data.feature.GeoJsonFeature;

class FeatureParsingTest {

    @Test
    void geoJsonGivesPointsLinesPolygonsAttributesAndBounds() {
        String json = "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"id\":\"p.1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[10,20]},\"properties\":{\"name\":\"A\",\"pop\":5}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[3,-4]]},\"properties\":{}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[1,1],[5,1],[5,6],[1,1]]]},\"properties\":{\"kind\":null}}]}";
        GeographyFeature[] features = WFSUtils.getFeaturesByGeoJSON(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        assertEquals(3, features.length);
        assertEquals("Point", features[0].getGeomType());
        assertEquals(List.of(new GeoCoordinate(10, 20)), features[0].getPoints());
        assertEquals("A", features[0].getAttribute("name"));
        assertEquals(5, features[0].getAttribute("pop"));
        assertEquals("p.1", ((GeoJsonFeature) features[0]).getId());
        // A single point has a zero-size bounding rectangle placed at the point itself.
        assertEquals(new Rectangle2D.Double(10, 20, 0, 0), features[0].getBounds());
        assertEquals(List.of(new GeoCoordinate(0, 0), new GeoCoordinate(3, -4)), features[1].getPoints());
        // The line runs from (0,0) to (3,-4), so x spans 0..3 and y spans -4..0; the rectangle
        // starts at the lower y, -4, with width 3 and height 4.
        assertEquals(new Rectangle2D.Double(0, -4, 3, 4), features[1].getBounds());
        assertEquals("Polygon", features[2].getGeomType());
        // The ring's corners give x 1..5 and y 1..6, hence width 4 and height 5; the closing point
        // repeats the first and adds nothing.
        assertEquals(new Rectangle2D.Double(1, 1, 4, 5), features[2].getBounds());
        // A property whose value is JSON null still counts as an attribute name.
        assertEquals("kind", features[2].getAttributesNames().next());

        // Both an empty features array and a body that is not JSON at all are expected to come
        // back as null, not as an exception.
        assertNull(WFSUtils.getFeaturesByGeoJSON(new ByteArrayInputStream("{\"features\":[]}".getBytes()), "UTF-8"));
        assertNull(WFSUtils.getFeaturesByGeoJSON(new ByteArrayInputStream("<error/>".getBytes()), "UTF-8"));
    }

    @Test
    void layerFeatureXmlGivesAttributesAndLonLatShapes() {
        String xml = "<layer><feature><attribute><a n=\"name\" v=\"Pipe\"/><a n=\"size\" v=\"3\"/></attribute>"
                + "<shape><lines><l>116.5,39.9 117,40</l><l>120,30</l></lines></shape></feature></layer>";
        List features = WFSUtils.getFeaturesFromTGeoXML(xml, "UTF-8");
        assertEquals(1, features.size());
        GeoJsonFeature feature = (GeoJsonFeature) features.get(0);
        assertEquals("Pipe", feature.getAttribute("name"));
        List shape = (List) feature.getShapeData();
        assertEquals(List.of(new GeoCoordinate(116.5, 39.9), new GeoCoordinate(117, 40), new GeoCoordinate(120, 30)), shape.get(0));
        // One expected value per point: 0 at the first point of each l element, and 1 at the point
        // that follows it in the same element.
        assertEquals(List.of(0, 1, 0), shape.get(1));
    }
}
