/*
 * Draws WMSMap layers served by the local GIS server into ARGB images and checks pixels at the
 * screen positions of its red points. Tiles arrive asynchronously, so drawUntil repaints into a
 * fresh image every 50 ms until a predicate holds or 20 seconds pass. The assertions then check
 * the returned image again, so a timeout shows up as a failure there. Covers XYZ and quad-key tile
 * layers, a limited area, WMS layers in both projections, tile outlines and the lat/lon grid, a
 * single-image source and tiles that fail.
 */
package calralia.gis.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calralia.gis.GisManager;
import calralia.gis.gadget.GridBbox;
import calralia.map.impl.tile.icon.TileIcons;
import calralia.map.listener.ChangeHandler;
import calralia.map.listener.ListenerRegistry;
import standin.GisStandInServer;

/**
 * Layers drawn from the stand-in server, whose data has red points at (10,10), (20,15), (-30,-20)
 * and (100,40).
 */
class WMSMapDrawingTest {

    private static final int RED = Color.RED.getRGB();
    private static GisStandInServer server;
    private static String base;

    @BeforeAll
    static void startServer() {
        // Port 0 is passed, and the real port is read back with getPort to build the base URL.
        server = new GisStandInServer(0);
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static WMSMap newMap(int width, int height) {
        WMSMap map = new WMSMap();
        map.setViewport(new Rectangle(0, 0, width, height));
        return map;
    }

    /**
     * Converts lon/lat to viewport pixels with the map's own getXY, rounds to the nearest pixel
     * and requires exactly opaque red.
     */
    private static boolean redAt(BufferedImage image, WMSMap map, double lon, double lat) {
        double[] xy = map.getXY(lon, lat);
        return image.getRGB((int) Math.round(xy[0]), (int) Math.round(xy[1])) == RED;
    }

    /**
     * Takes lon, lat pairs in order and is true only when every pair lands on red.
     */
    private static boolean redAtAll(BufferedImage image, WMSMap map, double... lonLats) {
        for (int i = 0; i < lonLats.length; i += 2) {
            if (!redAt(image, map, lonLats[i], lonLats[i + 1])) {
                return false;
            }
        }
        return true;
    }

    private static BufferedImage drawUntilRedAt(WMSMap map, Consumer<Graphics2D> painter, double... lonLats) throws InterruptedException {
        return drawUntil(map, painter, image -> redAtAll(image, map, lonLats));
    }

    /**
     * Draws until the image is done, as a host repainting on each arrival would.
     */
    private static BufferedImage drawUntil(WMSMap map, Consumer<Graphics2D> painter, Predicate<BufferedImage> done) throws InterruptedException {
        Rectangle viewport = map.getViewport();
        // Twenty seconds in all for tiles to arrive.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // A new image on every pass, so pixels from an earlier, partial draw can't satisfy the
            // predicate.
            BufferedImage image = new BufferedImage(viewport.width, viewport.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            painter.accept(g);
            g.dispose();
            // On timeout the last image is still returned, and the caller's assertions report the
            // failure.
            if (done.test(image) || System.currentTimeMillis() > deadline) {
                return image;
            }
            Thread.sleep(50);
        }
    }

    @Test
    void tileLayersDrawTheirTilesAroundTheCentreOnceTheyArrive() throws Exception {
        AtomicInteger arrivals = new AtomicInteger();
        // Counts change notifications, so the test can check at the end that tile arrivals were
        // announced to registered listeners.
        ChangeHandler host = counter -> arrivals.incrementAndGet();
        ListenerRegistry.addListener(host);
        try {
            String[] urls = {base + "/tiles/{z}/{x}/{y}.png", base + "/tiles/q/{quadkey}.png"};
            // Type 9 goes with the {z}/{x}/{y} template and type 13 with the {quadkey} template.
            int[] types = {9, 13};
            for (int i = 0; i < urls.length; i++) {
                WMSMap map = newMap(512, 384);
                map.addLayer(urls[i], types[i], "layer " + i);
                map.setCenterPoint(10, 10);
                map.setZoom(4);
                BufferedImage drawn = drawUntilRedAt(map, map::drawMap, 10, 10, 20, 15);
                // (256, 192) is the centre of the 512x384 viewport, where the centre point (10,
                // 10) is drawn.
                assertEquals(RED, drawn.getRGB(256, 192));
                assertTrue(redAtAll(drawn, map, 20, 15));
                // paintTile, given the same zoom, viewport and centre, must give the same picture
                // as drawMap.
                BufferedImage painted = drawUntilRedAt(map, g -> map.paintTile(g, 4, map.getViewport(), map.getCenterPoint()), 10, 10, 20, 15);
                assertEquals(RED, painted.getRGB(256, 192));
                assertTrue(redAtAll(painted, map, 20, 15));
            }
        } finally {
            // Removed in finally so the registry doesn't keep notifying this host in later tests.
            ListenerRegistry.removeListener(host);
        }
        assertTrue(arrivals.get() > 0);
        // Waits up to 10 seconds for the loading counter 0 to go idle, so no tile loads carry over
        // into later tests.
        for (int i = 0; i < 100 && !TileIcons.counterFor(0).isIdle(); i++) {
            Thread.sleep(100);
        }
        assertTrue(TileIcons.counterFor(0).isIdle());
    }

    @Test
    void aLimitedAreaKeepsTheTilesOutsideItUndrawn() throws Exception {
        WMSMap map = newMap(512, 384);
        map.addLayer(base + "/tiles/{z}/{x}/{y}.png", 9, "limited");
        map.setCenterPoint(10, 10);
        // at zoom 4 the area lies in the one tile 4/8/7, under the centre
        map.setLimitedArea(new GridBbox(1, 1, 20, 20));
        map.setZoom(4);
        BufferedImage drawn = drawUntilRedAt(map, map::drawMap, 10, 10, 20, 15);
        assertTrue(redAtAll(drawn, map, 10, 10, 20, 15));
        double[] east = map.getXY(25, 10);
        // Shifting right by 24 leaves the alpha byte; 0 means nothing at all was drawn at (25,
        // 10), just east of the limited area.
        assertEquals(0, drawn.getRGB((int) east[0], (int) east[1]) >>> 24);
    }

    @Test
    void wmsLayersTakeTheirBoxFromTheCapabilitiesAndDrawFeaturesWhereTheyLieInBothTilings() throws Exception {
        WMSMap map = newMap(1024, 512);
        map.addLayer(base + "/wms", 0, "demo:places");
        // The extent comes from the capabilities: the box of the four red points. A type 0 layer
        // leaves the map in projection 1.
        assertEquals(new GridBbox(-30, -20, 100, 40), map.getExtent());
        assertEquals(1, map.getProjectionType());
        WMSMap mercator = newMap(1024, 512);
        // The same layer requested in EPSG:900913 switches the map to projection 0.
        mercator.addLayer(base + "/wms", 0, map.getExtent(), null, "EPSG:900913", "demo:places");
        assertEquals(0, mercator.getProjectionType());
        for (WMSMap each : new WMSMap[]{map, mercator}) {
            each.setZoom(2);
            BufferedImage drawn = drawUntilRedAt(each, each::drawMap, 10, 10, 20, 15, -30, -20, 100, 40);
            assertTrue(redAtAll(drawn, each, 10, 10, 20, 15, -30, -20, 100, 40));
            // No point lies at (0, 0), so the features are drawn as points and not as a filled
            // box.
            assertTrue(!redAt(drawn, each, 0, 0));
        }
    }

    @Test
    void tileOutlinesTipsAndTheLatLonGridAreDrawnWhenSet() throws Exception {
        // These settings are global defaults, so the finally block sets them back for the other
        // tests.
        GisManager.setDefaultSetting("tile.grid.visible", true);
        GisManager.setDefaultSetting("tile.grid.tiletips.visible", true);
        try {
            WMSMap map = newMap(512, 512);
            map.addLayer(base + "/tiles/{z}/{x}/{y}.png", 9, "outlined");
            map.setCenterPoint(0, 0);
            map.setZoom(1);
            // the tile (0,0) lies at the origin: its outline runs down x 0, its tip is written from (10, 30)
            BufferedImage tiles = drawUntil(map, map::drawMap, image -> image.getRGB(0, 100) == Color.GRAY.getRGB());
            assertEquals(Color.GRAY.getRGB(), tiles.getRGB(0, 100));
            boolean tip = false;
            // Looks for any red pixel of the tip text in x 10..59 and y 18..30, just above where
            // the text starts at y 30.
            for (int x = 10; x < 60; x++) {
                for (int y = 18; y < 31; y++) {
                    tip |= tiles.getRGB(x, y) == Color.RED.getRGB();
                }
            }
            assertTrue(tip);

            // a lon/lat view of longitudes -90 to 90 and latitudes -45 to 45: lines every 18 and 9 degrees
            GisManager.setDefaultSetting("grid.visible", true);
            GisManager.setDefaultSetting("grid.color", Color.MAGENTA);
            WMSMap grid = newMap(512, 256);
            grid.setCenterPoint(0, 0);
            grid.setZoom(1);
            // The grid needs no layer and no tile loads, so the first pass is enough.
            BufferedImage lines = drawUntil(grid, grid::drawMap, image -> true);
            assertEquals(Color.MAGENTA.getRGB(), lines.getRGB(100, 25));
            assertEquals(Color.MAGENTA.getRGB(), lines.getRGB(51, 100));
        } finally {
            GisManager.setDefaultSetting("tile.grid.visible", false);
            GisManager.setDefaultSetting("tile.grid.tiletips.visible", false);
            GisManager.setDefaultSetting("grid.visible", false);
            GisManager.setDefaultSetting("grid.color", Color.LIGHT_GRAY);
        }
    }

    @Test
    void imageSourceDrawsOneGetMapImageOfTheViewport() throws Exception {
        WMSMap map = newMap(600, 400);
        map.addLayer(base + "/wms", 30, "demo:places");
        map.setCenterPoint(15, 12);
        map.setZoom(4);
        // Requests are counted before drawing, so only this map's GetMap requests are measured.
        int before = server.countRequests("/wms");
        BufferedImage drawn = drawUntilRedAt(map, map::drawMap, 10, 10, 20, 15);
        assertTrue(redAtAll(drawn, map, 10, 10, 20, 15));
        // A second draw, after the image has arrived, must reuse it and make no new request.
        map.drawMap(drawn.createGraphics());
        assertEquals(1, server.countRequests("/wms") - before);
    }

    @Test
    void aTileThatFailsIsNotAskedForAgainAtEveryPaint() throws Exception {
        WMSMap map = newMap(512, 512);
        map.addLayer(base + "/refuse/{z}/{x}/{y}.png", 9, "refused");
        map.setCenterPoint(0, 0);
        map.setZoom(3);
        Graphics2D g = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB).createGraphics();
        map.drawMap(g);
        // Waits until the request count stays the same across 300 ms, that is, until loading of
        // the refused tiles has stopped.
        int asked = -1;
        while (asked != server.countRequests("/refuse/")) {
            asked = server.countRequests("/refuse/");
            Thread.sleep(300);
        }
        for (int i = 0; i < 3; i++) {
            map.drawMap(g);
        }
        Thread.sleep(300);
        // Four 256 px tiles fill the 512 px square around the origin at zoom 3, and each must have
        // been asked for once.
        assertEquals(4, asked);
        // The three repaints must add no request.
        assertEquals(asked, server.countRequests("/refuse/"));
    }
}
