/*
 * Background worker that loops until stopped, loading tiles taken from TileIcons and handing them
 * back with TileIcons.submit. Plain AbstractTiles are loaded and submitted once. A failed
 * ImageTile is kept in pending and reloaded on later passes until cache.times failures, then its
 * bounding box may be logged to cache.properties and the failure counted in CacheStats. Every
 * ImageTile pass can also append a bounding-box entry to cacheall.properties and then sleeps for a
 * random fraction of vampire.delay. Both log streams are closed when the loop ends.
 */
package calralia.map.cache;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;

import calralia.GeoCoordinate;
import calralia.gis.GisManager;
import calralia.gis.gadget.GridBbox;
import calralia.map.impl.stats.CacheStats;
import calralia.gis.tile.MapTile;
import calralia.gis.tile.WebMercatorUtil;
import calralia.map.cache.tile.ImageTile;
import calralia.map.impl.tile.icon.TileIcons;

public class CacheExportThread extends Thread {

    /**
     * Checked at the top of each pass. Once it is true the loop ends and both log streams are
     * closed.
     */
    private boolean stopped;
    /**
     * Result of the most recent load, which decides between submitting the tile and retrying it.
     */
    private boolean loaded;
    /**
     * ImageTile whose last load failed but which still has retries left. While it is set, the next
     * pass reloads it instead of taking a new tile.
     */
    private Tile pending;

    /**
     * Entries build up across tiles, and each store writes the whole set again, with a comment
     * header, to the appended file.
     */
    private Properties failureLog;
    private Properties allLog;

    private FileOutputStream failureStream = null;
    private FileOutputStream allStream = null;

    /**
     * The matching Properties objects are created only when run opens the files itself.
     */
    public FileOutputStream getFailureStream() {
        return failureStream;
    }

    public void setFailureStream(FileOutputStream failureStream) {
        this.failureStream = failureStream;
    }

    public FileOutputStream getAllStream() {
        return allStream;
    }

    public void setAllStream(FileOutputStream allStream) {
        this.allStream = allStream;
    }

    @Override
    public void run() {
        Tile tile;
        // Consecutive failed loads of the current ImageTile. It resets when a new tile is taken or
        // a load succeeds.
        int trials = 0;
        // The fixed seed makes the sequence of pauses the same on every run.
        Random randomGenerator = new Random(123213214);
        // The shared counters restart at zero each time a run begins.
        CacheStats.requested = 0;
        CacheStats.failed = 0;
        while (!stopped) {
            if (pending instanceof ImageTile) {
                tile = pending;
            } else {
                tile = TileIcons.take();
                trials = 0;
            }
            // Only AbstractTiles are loaded or submitted. Any other tile taken from the queue is
            // dropped.
            if (tile instanceof AbstractTile) {
                loaded = tile.load();
                if (tile instanceof ImageTile) {
                    // Log files are opened once, in append mode, so earlier runs are kept. If
                    // opening fails the stream stays null, nothing is logged to it, and the open is
                    // tried again on the next image tile.
                    if (GisManager.getBoolean("export.cache.failure.info") && failureStream == null) {
                        failureLog = new Properties();
                        File file = null;
                        try {
                            file = new File("cache.properties");
                            failureStream = new FileOutputStream(file, true);
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                    if (GisManager.getBoolean("export.all.cache.info") && allStream == null) {
                        allLog = new Properties();
                        File file = null;
                        try {
                            file = new File("cacheall.properties");
                            allStream = new FileOutputStream(file, true);
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                    // n falls in 0..9 and 0 is raised to 1, so the divisor is 1..9. For example,
                    // with vampire.delay of 1000, n=3 gives 333 ms, and n=0 becomes 1, giving 1000
                    // ms.
                    int n = randomGenerator.nextInt(10);
                    if (n == 0) {
                        n++;
                    }
                    int delay = Math.abs(GisManager.getInt("vampire.delay") / n);
                    // A delay of 0 only means no pause: the ImageTile is still submitted, retried
                    // and logged.
                    {
                        try {
                            if (loaded) {
                                TileIcons.submit(tile);
                                trials = 0;
                                pending = null;
                            } else {
                                trials++;
                                // With cache.times of 3, the first two failures keep the tile
                                // pending and the third gives up. A value of 1 or less gives up on
                                // the first failure.
                                if (trials >= GisManager.getInt("cache.times")) {
                                    pending = null;
                                    GridBbox gridBbox = null;
                                    int originCorner = ((ImageTile) tile).getSource().getOriginCorner();
                                    MapTile mapTile = ((ImageTile) tile).getPosition();
                                    // Origin corner 0 converts the tile's pixel bounds to
                                    // longitude/latitude corners; pixel y grows southwards, so the
                                    // first corner gives maxy. Other corners use the grid helper.
                                    // Both yield minx, miny, maxx, maxy.
                                    if (originCorner == 0) {
                                        Rectangle2D tileBounds = WebMercatorUtil.getTileBounds(mapTile, originCorner);
                                        GeoCoordinate coordinate1 = WebMercatorUtil.pixelToCoordinateZoom(
                                                tileBounds.getX(), tileBounds.getY(), mapTile.getZoom(), originCorner);
                                        GeoCoordinate coordinate2 = WebMercatorUtil.pixelToCoordinateZoom(
                                                tileBounds.getX() + tileBounds.getWidth(),
                                                tileBounds.getY() + tileBounds.getHeight(), mapTile.getZoom(), originCorner);
                                        gridBbox = new GridBbox(
                                                coordinate1.getLongitude(),
                                                coordinate2.getLatitude(),
                                                coordinate2.getLongitude(),
                                                coordinate1.getLatitude());
                                    } else {
                                        gridBbox = WebMercatorUtil.getGridBbox(originCorner, mapTile.getZoom(),
                                                mapTile.getColumn(), mapTile.getRow());
                                    }
                                    if (GisManager.getBoolean("export.cache.failure.info") && failureStream != null) {
                                        try {
                                            // The key is column-row-zoom, for example
                                            // GridBboxInfo-5-7-4. A tile that fails again in a
                                            // later pass overwrites its own entry rather than
                                            // adding a new one.
                                            failureLog.setProperty(
                                                    "GridBboxInfo-" + mapTile.getColumn()
                                                    + "-" + mapTile.getRow() + "-" + mapTile.getZoom(),
                                                    gridBbox.getMinx() + ","
                                                    + gridBbox.getMiny() + ","
                                                    + gridBbox.getMaxx() + ","
                                                    + gridBbox.getMaxy() + ","
                                                    + mapTile.getZoom());

                                            failureLog.store(failureStream, "cache failure log");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // A tile that has used up its retries is still submitted, just
                                    // as a loaded one is.
                                    TileIcons.submit(tile);
                                    // The failure is counted and sent to the handler only when a
                                    // handler is registered.
                                    if (TileIcons.handler != null) {
                                        CacheStats.record();
                                        TileIcons.handler.update(CacheStats.failed);
                                        tile.fireFailed();
                                    }
                                } else {
                                    // The tile is kept for the next pass, which skips take and
                                    // reloads this same tile.
                                    pending = tile;
                                }
                            }
                            // This runs on every ImageTile pass, whether it succeeded, failed or
                            // is being retried. The entry for a tile is overwritten, but every
                            // store appends the full set to the file again.
                            if (GisManager.getBoolean("export.all.cache.info") && allStream != null) {
                                try {
                                    GridBbox gridBbox = null;
                                    MapTile mapTile = ((ImageTile) tile).getPosition();
                                    int originCorner = ((ImageTile) tile).getSource().getOriginCorner();
                                    if (originCorner == 0) {
                                        Rectangle2D tileBounds = WebMercatorUtil.getTileBounds(mapTile, originCorner);
                                        GeoCoordinate coordinate1 = WebMercatorUtil.pixelToCoordinateZoom(
                                                tileBounds.getX(), tileBounds.getY(), mapTile.getZoom(), originCorner);
                                        GeoCoordinate coordinate2 = WebMercatorUtil.pixelToCoordinateZoom(
                                                tileBounds.getX() + tileBounds.getWidth(),
                                                tileBounds.getY() + tileBounds.getHeight(), mapTile.getZoom(), originCorner);
                                        gridBbox = new GridBbox(
                                                coordinate1.getLongitude(),
                                                coordinate2.getLatitude(),
                                                coordinate2.getLongitude(),
                                                coordinate1.getLatitude());
                                    } else {
                                        gridBbox = WebMercatorUtil.getGridBbox(originCorner, mapTile.getZoom(),
                                                mapTile.getColumn(), mapTile.getRow());
                                    }

                                    allLog.setProperty(
                                            "TileInfo-" + mapTile.getColumn()
                                            + "-" + mapTile.getRow() + "-" + mapTile.getZoom(),
                                            gridBbox.getMinx() + ","
                                            + gridBbox.getMiny() + ","
                                            + gridBbox.getMaxx() + ","
                                            + gridBbox.getMaxy() + ","
                                            + mapTile.getZoom());

                                    allLog.store(allStream, "all cache log");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // An interrupt during the pause is swallowed, and the loop goes on to
                            // check stopped again.
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    // Other tiles are submitted whatever their load result, with no retry, logging
                    // or pause.
                    TileIcons.submit(tile);
                }
            }

        }

        if (failureStream != null) {
            try {
                failureStream.close();
                failureStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (allStream != null) {
            try {
                allStream.close();
                allStream = null;
                System.out.println("close");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
