/*
 * Runs WFSUtils and WFSRequest end to end against a GisStandInServer on a free loopback port,
 * turning each answer into the set of its features' name values so that every check compares names
 * only. The shared server is started once for the class and stopped after it. The helpers compare
 * and spatial build a condition, have WFSUtils turn it into a query on one layer, and pass that to
 * names, which always posts to the URL held in wfs. The transaction test points wfs at a private
 * server while it runs, because its inserts, updates and deletes would otherwise change what the
 * other tests see.
 */
package calralia.gis.ogc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.ogc.actions.Action;
import calralia.gis.ogc.conditions.ComparisonOperateCondition;
import calralia.gis.ogc.conditions.SpatialOperateCondition;
import calralia.internal.gis.data.feature.GeoJsonFeature;
import standin.GisStandInServer;

/**
 * Requests built by WFSUtils, answered by the stand-in server (see WMSMapSelectionTest for its data;
 * its roads are North Road (0,0)-(30,30) and Coast Road (-40,-10)-(-10,-30)).
 */
class WFSServiceTest {

    private static GisStandInServer server;
    /**
     * Endpoint read by names(); the transaction test reassigns it and then restores it.
     */
    private static String wfs;

    @BeforeAll
    static void startServer() {
        // Port 0 lets the system pick a free port; getPort reports the one chosen, which the URL
        // below needs.
        server = new GisStandInServer(0);
        server.start();
        wfs = "http://127.0.0.1:" + server.getPort() + "/wfs";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Collects the name attribute of every returned feature; a null answer leaves the set empty,
     * and set equality ignores order and repeats.
     */
    private static Set<Object> names(String getFeature) {
        Set<Object> names = new TreeSet<Object>();
        GeographyFeature[] features = WFSRequest.requireFeatures(wfs, getFeature);
        for (int i = 0; features != null && i < features.length; i++) {
            names.add(features[i].getAttribute("name"));
        }
        return names;
    }

    /**
     * Builds one comparison condition from parallel arrays of properties and operators plus the
     * values, always against demo:places.
     */
    private static Set<Object> compare(int queryType, String[] properties, int[] operators, String... values) {
        ComparisonOperateCondition condition = new ComparisonOperateCondition(queryType);
        condition.setReferenceProperties(properties);
        condition.setOperators(operators);
        condition.setReferenceValues(values);
        return names(WFSUtils.buildComparisonOperation("demo:places", new String[]{}, condition));
    }

    private static Set<Object> spatial(String layer, int gmlType, int operator, double... lonLats) {
        SpatialOperateCondition condition = new SpatialOperateCondition(gmlType);
        condition.setOperatorType(operator);
        // Values are taken as lon/lat pairs; an odd last value has no partner and is dropped, and
        // 15, 12 yields the single coordinate (15,12).
        GeoCoordinate[] coordinates = new GeoCoordinate[lonLats.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new GeoCoordinate(lonLats[2 * i], lonLats[2 * i + 1]);
        }
        condition.setCoordinates(coordinates);
        return names(WFSUtils.buildSpatialOperation(layer, new String[]{}, condition));
    }

    @Test
    void comparisonsJoinWithAndOrNotAndTakeBetweenAndFeatureIds() {
        String[] kindAndPopulation = {"kind", "population"};
        assertEquals(Set.of("Beta"), compare(2, kindAndPopulation, new int[]{4, 6}, "city", "50000", "60000"));
        // Two equality tests on name, one for Alpha and one for Gamma, are expected to return both
        // names, so with this query type either test alone selects a feature.
        assertEquals(Set.of("Alpha", "Gamma"), compare(3, new String[]{"name", "name"}, new int[]{4, 4}, "Alpha", "Gamma"));
        // This is the same kind literal, city, as the first case, yet Beta, which the first case
        // returns, is not expected here.
        assertEquals(Set.of("Alpha", "Gamma"), compare(4, new String[]{"kind"}, new int[]{4}, "city"));
        assertEquals(Set.of("Beta", "Delta"), compare(1, new String[]{"population"}, new int[]{3}, "56000"));
        // Read with the server's default wild characters, * for any run and # for one character,
        // the pattern "*lt#" fits Delta as De + lt + a and none of the other place names.
        assertEquals(Set.of("Delta"), compare(1, new String[]{"name"}, new int[]{5}, "*lt#"));
        // With no properties or operators, the one value is a feature id; the server numbers ids
        // as layer.number, and places.3 is Gamma.
        assertEquals(Set.of("Gamma"), compare(0, null, null, "places.3"));
    }

    @Test
    void spatialAndBboxQueriesSelectByGeometry() {
        // The line from (0,30) to (30,0) meets North Road (0,0)-(30,30) at (15,15) and stays far
        // from Coast Road, which lies west of longitude -10.
        assertEquals(Set.of("North Road"), spatial("demo:roads", 2, 5, 0, 30, 30, 0));
        assertEquals(Set.of("Alpha", "Beta"), spatial("demo:places", 3, 6, 30, 0, 0, 30));
        assertEquals(Set.of("Green Park"), spatial("demo:parks", 0, 7, 15, 12));
        // A box from (-60,25) to (-40,35) is expected to catch Lake Park only.
        assertEquals(Set.of("Lake Park"), names(WFSUtils.buildBBoxOperation("demo:parks", new String[]{}, new GridBbox(-60, 25, -40, 35))));

        SpatialOperateCondition near = new SpatialOperateCondition(0);
        near.setOperatorType(2);
        near.setCoordinates(new GeoCoordinate[]{new GeoCoordinate(10, 11)});
        // If the unit reaches the server as m, it divides 200000 by 111319.49 metres per degree,
        // giving a reach of about 1.80 degrees around (10,11).
        near.setDistance(200000);
        near.setUnit("m");
        assertEquals(Set.of("Alpha"), names(WFSUtils.buildSpatialOperation("demo:places", new String[]{}, near)));

        // Only name is asked for, so the lanes attribute is expected to be absent and to read as
        // null.
        GeographyFeature[] roads = WFSRequest.requireFeatures(wfs, WFSUtils.buildNormalQuery("demo:roads", new String[]{"name"}));
        assertEquals(2, roads.length);
        assertNull(roads[0].getAttribute("lanes"));
    }

    @Test
    void capabilitiesListTheLayersWithTheirBoxes() {
        List layers = WFSUtils.getWFSLayers(0, wfs);
        // Three layers are expected in the order the server lists them, which is the order it
        // first meets each layer in its data; this puts demo:places first.
        assertEquals(3, layers.size());
        WMSLayerInfo places = (WMSLayerInfo) layers.get(0);
        assertEquals("demo:places", places.getLayerName());
        assertEquals("EPSG:4326", places.getSrs());
        // The places box is the envelope of all place geometries as the server computes it.
        assertEquals(new GridBbox(-30, -20, 100, 40), places.getLatlonBox());
        assertTrue(WFSUtils.getWFSAbilities(0, wfs).contains("demo:parks"));
        // A null service URL is expected to give null, not an exception.
        assertNull(WFSUtils.getWFSAbilities(0, null));
    }

    @Test
    void insertUpdateAndDeleteChangeWhatLaterQueriesReturn() throws Exception {
        // A private server loaded with its own copy of the data, so the changes below stay out of
        // the shared one.
        GisStandInServer own = new GisStandInServer(0);
        own.start();
        String saved = wfs;
        // names() and therefore compare() read wfs, so switching it sends every helper request to
        // the private server until the finally block restores it.
        wfs = "http://127.0.0.1:" + own.getPort() + "/wfs";
        try {
            GeoJsonFeature feature = new GeoJsonFeature();
            feature.setGeometry("Point", List.of(new GeoCoordinate(5, 6)));
            Map<String, Object> attributes = new LinkedHashMap<String, Object>();
            attributes.put("name", "Epsilon");
            attributes.put("kind", "hamlet");
            feature.setAttributeMap(attributes);
            String answer = WFSUtils.insertFeatures(wfs, "demo=\"http://demo\"", "demo:places", List.of(feature), null);
            // The data holds places up to number 4, so the server names the new one places.5; the
            // answer text goes into the failure message.
            assertTrue(answer.contains("places.5"), answer);
            GeographyFeature[] found = WFSRequest.requireFeatures(wfs, WFSUtils.buildNormalQuery("demo:places", new String[]{}));
            // The new place is appended after the four loaded ones, hence index 4.
            assertEquals(List.of(new GeoCoordinate(5, 6)), found[4].getPoints());
            assertEquals(Set.of("Epsilon"), compare(1, new String[]{"kind"}, new int[]{4}, "hamlet"));

            GeoJsonFeature park = new GeoJsonFeature();
            List<GeoCoordinate> ring = List.of(new GeoCoordinate(60, 0), new GeoCoordinate(70, 0),
                    new GeoCoordinate(70, 10), new GeoCoordinate(60, 0));
            park.setGeometry("Polygon", List.of(ring));
            // Two parks are loaded, so the next park id is parks.3, and the new park is read back
            // as the third.
            assertTrue(WFSUtils.insertFeatures(wfs, "demo=\"http://demo\"", "demo:parks", List.of(park), null).contains("parks.3"));
            GeographyFeature[] parks = WFSRequest.requireFeatures(wfs, WFSUtils.buildNormalQuery("demo:parks", new String[]{}));
            assertEquals(List.of(ring), parks[2].getPoints());

            // a ring goes out as the polygon it bounds, and the parts of multi-geometries in members
            GeoJsonFeature pond = new GeoJsonFeature();
            pond.setGeometry("LinearRing", ring);
            // parks.4, because the polygon above already took parks.3.
            assertTrue(WFSUtils.insertFeatures(wfs, "demo=\"http://demo\"", "demo:parks", List.of(pond), null).contains("parks.4"));
            assertEquals(List.of(ring), WFSRequest.requireFeatures(wfs, WFSUtils.buildNormalQuery("demo:parks", new String[]{}))[3].getPoints());
            GeoJsonFeature lanes = new GeoJsonFeature();
            List<List<GeoCoordinate>> lines = List.of(List.of(new GeoCoordinate(1, 2), new GeoCoordinate(3, 4)),
                    List.of(new GeoCoordinate(5, 6), new GeoCoordinate(7, 8)));
            lanes.setGeometry("MultiLineString", lines);
            // Two roads are loaded, so this one becomes roads.3 and sits at index 2.
            assertTrue(WFSUtils.insertFeatures(wfs, "demo=\"http://demo\"", "demo:roads", List.of(lanes), null).contains("roads.3"));
            assertEquals(lines, WFSRequest.requireFeatures(wfs, WFSUtils.buildNormalQuery("demo:roads", new String[]{}))[2].getPoints());
            GeoJsonFeature wells = new GeoJsonFeature();
            wells.setGeometry("MultiPoint", lines.get(0));
            // places.6 follows the Epsilon insert; the points come back as the same list of two
            // coordinates.
            assertTrue(WFSUtils.insertFeatures(wfs, "demo=\"http://demo\"", "demo:places", List.of(wells), null).contains("places.6"));
            assertEquals(lines.get(0), WFSRequest.requireFeatures(wfs, WFSUtils.buildNormalQuery("demo:places", new String[]{}))[5].getPoints());

            // The Action is a lambda returning the raw wfs:Update element; it targets only
            // places.5 by feature id.
            Action update = () -> "<wfs:Update typeName=\"demo:places\"><wfs:Property><wfs:Name>kind</wfs:Name>"
                    + "<wfs:Value>town</wfs:Value></wfs:Property><ogc:Filter><ogc:FeatureId fid=\"places.5\"/></ogc:Filter></wfs:Update>";
            WFSUtils.updateFeatures(wfs, WFSUtils.buildWFSOperator("demo=\"http://demo\"", new Action[]{update}), null);
            // Alpha was already a town, so the update adds Epsilon to it.
            assertEquals(Set.of("Alpha", "Epsilon"), compare(1, new String[]{"kind"}, new int[]{4}, "town"));

            Action delete = () -> "<wfs:Delete typeName=\"demo:places\"><ogc:Filter><ogc:FeatureId fid=\"places.1\"/>"
                    + "</ogc:Filter></wfs:Delete>";
            WFSUtils.deleteFeatures(wfs, WFSUtils.buildWFSOperator("demo=\"http://demo\"", new Action[]{delete}), null);
            // Deleting places.1 drops Alpha from the towns, which shows that places.1 is Alpha.
            assertEquals(Set.of("Epsilon"), compare(1, new String[]{"kind"}, new int[]{4}, "town"));
        } finally {
            // This is restored before the private server stops, so later tests go back to the
            // shared server even after a failure.
            wfs = saved;
            own.stop();
        }
    }
}
