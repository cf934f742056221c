/*
 * Exercises the layer list of a WMSMap: adding, moving, hiding and removing layers with the events
 * each step fires, visibility queries, the query layer index, and the JSON listing of the tiles of
 * visible layers. The layer URLs point at port 1 on localhost.
 */
package calralia.gis.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import calralia.map.layer.DefaultTileLayer;
import calralia.map.layer.TileLayer;

class WMSMapLayersTest {

    private static final String A = "http://127.0.0.1:1/a/{z}/{x}/{y}.png";
    private static final String B = "http://127.0.0.1:1/b/{z}/{x}/{y}.png";

    private static WMSMap newMap() {
        WMSMap map = new WMSMap();
        map.setViewport(new Rectangle(0, 0, 512, 512));
        return map;
    }

    @Test
    void layersAreAddedMovedHiddenAndRemovedWithTheirEvents() {
        WMSMap map = newMap();
        List<String> events = new ArrayList<String>();
        // Records each event as type:name, joining getLayerNames when the event names no single
        // layer.
        map.addMapLayerListeren(e -> events.add(e.getEventType() + ":" + (e.getLayerName() != null ? e.getLayerName() : String.join(",", e.getLayerNames()))));
        map.addLayer(A, 9, "A");
        map.addLayer(B, 9, "B");
        // Adding A a second time leaves the list as it was and fires no event.
        map.addLayer(A, 9, "A");
        assertArrayEquals(new Object[]{A, B}, map.getAllLayerNames());
        // After moveLayer(A, 0) the names read B, A.
        map.moveLayer(A, 0);
        assertArrayEquals(new Object[]{B, A}, map.getAllLayerNames());
        ((TileLayer) map.getLayer(A)).setVisible(false);
        map.removeLayer(B);
        assertEquals(1, map.getLayerCount());
        map.removeAllLayers();
        assertEquals(0, map.getLayerCount());
        // layers made without a URL or base URL compare equal too
        assertEquals(new DefaultTileLayer(), new DefaultTileLayer());
        // Event types in order: 0 for each of the two adds, 1 for the move, 3 for hiding A, 2 for
        // removing B, 5 for removing all, naming A, the one layer left.
        assertEquals(List.of("0:" + A, "0:" + B, "1:" + A, "3:" + A, "2:" + B, "5:" + A), events);
    }

    @Test
    void isVisibleReportsEveryLayerTheLastIncluded() {
        WMSMap map = newMap();
        map.addLayer(A, 9, "A");
        assertTrue(map.isVisible(0));
        assertTrue(map.isVisible(A));
        ((TileLayer) map.getLayer(0)).setVisible(false);
        assertFalse(map.isVisible(0));
        // Index 1, past the single layer, reads false as well once layer 0 is hidden.
        assertFalse(map.isVisible(1));
    }

    @Test
    void queryLayerStartsUnsetFollowsAddsAndMovesAndIsUnsetByRemovingAll() {
        WMSMap map = newMap();
        assertEquals(-1, map.getQueryLayerIndex());
        map.addLayer(A, 9, "A");
        // Each add makes the new layer the query layer.
        assertEquals(0, map.getQueryLayerIndex());
        map.addLayer(B, 9, "B");
        assertEquals(1, map.getQueryLayerIndex());
        map.setQueryLayer(0);
        map.moveLayer(A, 0);
        // The query index follows its layer: set to A at 0, and after A's move it is 1, still A.
        assertEquals(1, map.getQueryLayerIndex());
        assertEquals(A, ((TileLayer) map.getLayer(map.getQueryLayerIndex())).getUrl());
        map.removeAllLayers();
        // Removing all layers sets the index back to -1.
        assertEquals(-1, map.getQueryLayerIndex());
    }

    @Test
    void toJsonListsTheTilesOfVisibleLayersWithTheirPlaces() {
        WMSMap map = newMap();
        map.addLayer(A, 9, "A");
        map.addLayer("http://127.0.0.1:1/q/{quadkey}.png", 13, "Bing");
        map.setZoom(1);
        String json = map.toJson();
        // The JSON has one array per layer; entry 1 of the second layer is its tile at column 1,
        // row 0.
        assertEquals("http://127.0.0.1:1/q/1.png", new JSONArray(json).getJSONArray(1).getJSONObject(1).getJSONObject("tile").getString("url"));
        // At zoom 1 the 512 px view shows all four tiles, each at its column and row times 256:
        // 0/0 at (0,0) and 1/1 at (256,256).
        assertTrue(json.contains("\"url\":\"http://127.0.0.1:1/a/1/0/0.png\",\"location\":[0.0,0.0]"), json);
        assertTrue(json.contains("\"url\":\"http://127.0.0.1:1/a/1/1/1.png\",\"location\":[256.0,256.0]"), json);
        // Bing tiles are named by quad key: column 1, row 0 of zoom 1 is "1"
        assertTrue(json.contains("\"url\":\"http://127.0.0.1:1/q/1.png\",\"location\":[256.0,0.0]"), json);
        ((TileLayer) map.getLayer(0)).setVisible(false);
        // Hidden layers are left out of the listing.
        assertFalse(map.toJson().contains("/a/"));
    }
}
