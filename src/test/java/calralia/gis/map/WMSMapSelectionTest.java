/*
 * Selects features through the WFS named by global settings, by attribute, by point and by screen
 * rectangle, and checks the names selected, their bounding area and the events fired. The URL is
 * set once for the class. Each map takes its layer from wfs.layername as set just before it is
 * built, and both settings are cleared at the end.
 */
package calralia.gis.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.gis.GeographyFeature;
import calralia.gis.GisManager;
import standin.GisStandInServer;

/**
 * Selection through the WFS named by the settings, against the stand-in server's data: places
 * Alpha (10,10) town, Beta (20,15) city, Gamma (-30,-20) village, Delta (100,40) city; parks Green
 * Park (5..25, 5..20) and Lake Park (-50..-35, 30..45).
 */
class WMSMapSelectionTest {

    private static GisStandInServer server;

    @BeforeAll
    static void startServer() {
        server = new GisStandInServer(0);
        server.start();
        GisManager.setDefaultSetting("wfs.url", "http://127.0.0.1:" + server.getPort() + "/wfs");
    }

    @AfterAll
    static void stopServer() {
        GisManager.setDefaultSetting("wfs.url", null);
        GisManager.setDefaultSetting("wfs.layername", null);
        server.stop();
    }

    private static Set<Object> names(WMSMap map) {
        Set<Object> names = new TreeSet<Object>();
        // A TreeSet keeps the names sorted for readable failure messages; Set equality ignores
        // order anyway.
        for (GeographyFeature feature : map.getSelectedFeatures()) {
            names.add(feature.getAttribute("name"));
        }
        return names;
    }

    private static WMSMap newMap(String layer) {
        GisManager.setDefaultSetting("wfs.layername", layer);
        WMSMap map = new WMSMap();
        map.setViewport(new Rectangle(0, 0, 400, 400));
        map.setCenterPoint(15, 12);
        map.setZoom(3);
        return map;
    }

    @Test
    void selectsByAttributeByPointAndByRectangle() {
        WMSMap map = newMap("demo:places");
        List<Integer> events = new ArrayList<Integer>();
        map.addMapListener(e -> events.add(e.getEventType()));
        // Attribute kind, operator code 4, value "city": Beta and Delta.
        map.selectFeatures("kind", 4, "city");
        assertEquals(Set.of("Beta", "Delta"), names(map));

        // Screen corners of (0, 25) and (25, 5); screen y grows downward, so corner1 is the
        // top-left one.
        double[] corner1 = map.getXY(0, 25);
        double[] corner2 = map.getXY(25, 5);
        map.selectFeatures(new Rectangle2D.Double(corner1[0], corner1[1], corner2[0] - corner1[0], corner2[1] - corner1[1]));
        assertEquals(Set.of("Alpha", "Beta"), names(map));
        // The area is the bounding box of the selected points (10,10) and (20,15): x 10, y 10,
        // width 10, height 5.
        assertEquals(new Rectangle2D.Double(10, 10, 10, 5), map.getSelectedFeaturesArea());

        map = newMap("demo:parks");
        double[] inGreenPark = map.getXY(15, 12);
        // The point (15, 12) lies inside Green Park.
        map.selectFeatures(inGreenPark[0], inGreenPark[1]);
        assertEquals(Set.of("Green Park"), names(map));
        map.clearSelection();
        assertEquals(0, map.getSelectedFeatures().length);
        assertNull(map.getSelectedFeaturesArea());
        // The listener belongs to the first map only, so its two selections give the two events.
        assertEquals(List.of(4, 4), events);
    }

    @Test
    void withoutTheServiceSettingsTheSelectionStays() {
        WMSMap map = newMap("demo:places");
        map.selectFeatures("kind", 4, "town");
        // With no layer name, the next selection does nothing and the town selection remains.
        GisManager.setDefaultSetting("wfs.layername", null);
        map.selectFeatures("kind", 4, "city");
        assertEquals(Set.of("Alpha"), names(map));
    }
}
