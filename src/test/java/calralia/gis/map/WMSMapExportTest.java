/*
 * Preloads the tiles of a box over a range of zooms into the tile cache on disk, then checks the
 * saved files, the server's request counts and the progress window's done and failed texts. The
 * cache directory is emptied and vampire.delay set to 10 before and after each test, so the file
 * checks only see tiles saved by the current test. Also covers overlapping boxes, a zero delay,
 * and a refused tile that is retried, counted as failed and logged.
 */
package calralia.gis.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import calralia.gis.GisManager;
import calralia.gis.gadget.CacheTile;
import calralia.gis.gadget.GridBbox;
import calralia.map.impl.stats.CacheStats;
import calralia.map.impl.tile.icon.TileIcons;
import standin.GisStandInServer;

class WMSMapExportTest {

    /**
     * Its Web Mercator tiles are 1/1/0 at zoom 1, 2/2/1 and 2/3/1 at zoom 2.
     */
    private static final GridBbox BOX = new GridBbox(5, 5, 100, 60);
    /**
     * Cache paths are zoom/column/row.png under the cache directory.
     */
    private static final String[] BOX_TILES = {"1/1/0.png", "2/2/1.png", "2/3/1.png"};
    private static GisStandInServer server;

    @BeforeAll
    static void startServer() {
        server = new GisStandInServer(0);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    @AfterEach
    void emptyCache() throws IOException {
        File cache = new File(TileIcons.cacheDirectory());
        try (Stream<java.nio.file.Path> paths = Files.walk(cache.toPath())) {
            // Reverse order deletes files before their directories, and the filter keeps the cache
            // directory itself.
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).filter(f -> !f.equals(cache)).forEach(File::delete);
        }
        GisManager.setDefaultSetting("vampire.delay", 10);
    }

    private static WMSMap mapOf(String path, int type) {
        WMSMap map = new WMSMap();
        map.setViewport(new Rectangle(0, 0, 256, 256));
        map.addLayer("http://127.0.0.1:" + server.getPort() + path, type, "export");
        return map;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about ten seconds, then one last assertion so a timeout
        // fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean saved(String... tiles) {
        for (String tile : tiles) {
            if (!new File(TileIcons.cacheDirectory(), tile).isFile()) {
                return false;
            }
        }
        return true;
    }

    private static void exportBox(WMSMap map) throws InterruptedException {
        map.preloadZoomRange(BOX, 1, 2);
        // Done only when all three files exist and the window reads "3 of 3 tiles done".
        waitFor(() -> saved(BOX_TILES) && "3 of 3 tiles done".equals(TileIcons.handler.getDoneText()));
    }

    @Test
    void eachPreloadSavesEveryTileOfTheBoxAndZoomsOnceAndShowsThemDone() throws Exception {
        WMSMap map = mapOf("/tiles/{z}/{x}/{y}.png", 9);
        int asked = server.countRequests("/tiles/");
        exportBox(map);
        // Exactly one request per tile.
        assertEquals(3, server.countRequests("/tiles/") - asked);
        // A saved tile is a full 256 px image.
        assertEquals(256, ImageIO.read(new File(TileIcons.cacheDirectory(), "2/3/1.png")).getWidth());
        assertTrue(TileIcons.cacheStats.getWindow().isVisible());

        // a second run loads nothing already saved
        exportBox(map);
        // Gives any stray request time to reach the server before counting.
        Thread.sleep(300);
        assertEquals(3, server.countRequests("/tiles/") - asked);

        emptyCache();
        List<CacheTile> entries = new ArrayList<CacheTile>();
        // Each entry is loaded at its own zoom: (5,5,40,60) at zoom 2 touches only 2/2/1, and BOX
        // at zoom 1 gives 1/1/0.
        entries.add(new CacheTile(new GridBbox(5, 5, 40, 60), 2, 2));
        entries.add(new CacheTile(BOX, 1, 1));
        map.preloadTiles(new ArrayList<CacheTile>(entries));
        waitFor(() -> saved("2/2/1.png", "1/1/0.png") && "2 of 2 tiles done".equals(TileIcons.handler.getDoneText()));

        emptyCache();
        // preloadTilesRange takes the zooms first and the box last.
        map.preloadTilesRange(2, 2, BOX);
        waitFor(() -> saved("2/2/1.png", "2/3/1.png"));
    }

    @Test
    void overlappingBoxesCountEachTileOnceInTheWindow() throws Exception {
        WMSMap map = mapOf("/tiles/q/{quadkey}.png", 13);
        int asked = server.countRequests("/tiles/q/");
        ArrayList<CacheTile> entries = new ArrayList<CacheTile>();
        // The two boxes share tiles at zooms 4 and 5; each shared tile is requested and counted
        // once, 32 in all.
        entries.add(new CacheTile(new GridBbox(30.4, 40.3, 60.2, 55.7), 3, 5));
        entries.add(new CacheTile(new GridBbox(45.1, 20.6, 70.8, 48.9), 4, 5));
        map.preloadTiles(entries);
        waitFor(() -> "32 of 32 tiles done".equals(TileIcons.handler.getDoneText()));
        assertEquals(32, server.countRequests("/tiles/q/") - asked);
    }

    @Test
    void withoutPausesEveryTileIsStillSaved() throws Exception {
        // With no pause between loads, all three tiles must still be saved.
        GisManager.setDefaultSetting("vampire.delay", 0);
        exportBox(mapOf("/tiles/{z}/{x}/{y}.png", 9));
    }

    @Test
    void aRefusedTileIsRetriedCacheTimesThenCountedFailedAndLoggedWithItsBox() throws Exception {
        // Both logs are written to the working directory.
        File failureLog = new File("cache.properties");
        File allLog = new File("cacheall.properties");
        failureLog.delete();
        allLog.delete();
        GisManager.setDefaultSetting("export.cache.failure.info", true);
        GisManager.setDefaultSetting("export.all.cache.info", true);
        try {
            // logs that can't be opened leave the tile given up unlogged, and the loader going on
            failureLog.mkdir();
            allLog.mkdir();
            int before = CacheStats.failed;
            mapOf("/refuse/{z}/{x}/{y}.png", 9).preloadZoomRange(new GridBbox(100, 10, 110, 20), 1, 1);
            waitFor(() -> CacheStats.failed == before + 1);
            failureLog.delete();
            allLog.delete();

            int failed = CacheStats.failed;
            // This box lies in tile 1/0/0, the north-west quarter at zoom 1.
            mapOf("/refuse/{z}/{x}/{y}.png", 9).preloadZoomRange(new GridBbox(-100, 10, -90, 20), 1, 1);
            waitFor(() -> CacheStats.failed == failed + 1);
            // The refused tile is requested exactly cache.times times before it counts as failed.
            assertEquals(GisManager.getInt("cache.times"), server.countRequests("/refuse/1/0/0.png"));
            assertEquals(CacheStats.failed + " failed", TileIcons.handler.getFailedText());
            waitFor(() -> failureLog.length() > 0);
            // The value holds tile 1/0/0's box, lon -180..0 and lat 0..85.0511 (the Web Mercator
            // latitude limit), and then "1".
            String[] box = load(failureLog).getProperty("GridBboxInfo-0-0-1").split(",");
            assertEquals(-180, Double.parseDouble(box[0]), 1e-9);
            assertEquals(0, Double.parseDouble(box[1]), 1e-9);
            assertEquals(0, Double.parseDouble(box[2]), 1e-9);
            assertEquals(85.0511, Double.parseDouble(box[3]), 1e-4);
            assertEquals("1", box[4]);
            // The all-tiles log holds the same value under the TileInfo key.
            assertEquals(String.join(",", box), load(allLog).getProperty("TileInfo-0-0-1"));
        } finally {
            GisManager.setDefaultSetting("export.cache.failure.info", false);
            GisManager.setDefaultSetting("export.all.cache.info", false);
        }
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
