package calralia.map.impl.tile.icon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import calralia.gis.event.OnReadyEvent;
import calralia.map.cache.CacheExportThread;
import calralia.map.cache.Tile;
import calralia.map.cache.tile.ImageTile;
import calralia.map.cache.tile.LoadCounter;
import calralia.map.impl.stats.CacheStats;
import calralia.map.listener.Counter;
import calralia.map.listener.ListenerRegistry;

/**
 * The tile icons of the process: the icons by URL, the queue of tiles to load, which one
 * CacheExportThread serves, the load counters by level, and the export's cache directory and
 * progress job.
 */
public class TileIcons {

    /**
     * The progress window of the tile export; handler is the same object, set when it is made.
     */
    public static CacheStats cacheStats;
    public static CacheStats handler;

    /**
     * A URL maps to null while its tile is loading or when it failed, so it is asked for once.
     */
    private static final Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();
    private static final LinkedBlockingQueue<Tile> queue = new LinkedBlockingQueue<Tile>();
    private static final Map<Integer, LoadCounter> counters = new HashMap<Integer, LoadCounter>();
    private static final Set<String> inFlight = new HashSet<String>();
    private static final Set<String> jobPending = new HashSet<String>();
    private static final Set<String> jobTiles = new HashSet<String>();
    private static CacheExportThread loader;
    private static final Counter arrivals = new Counter();

    /**
     * The title of a layer added without one.
     */
    public static String titleFor(int type) {
        switch (type) {
            case 6:
            case 7:
            case 11:
                return "Google map";
            case 12:
                return "Tianditu map";
            case 13:
                return "Bing map";
            case 40:
                return "ArcGIS map";
            default:
                return "Tile layer " + type;
        }
    }

    /**
     * True the first time a URL is asked for; the URL is then known, with no icon yet.
     */
    public static synchronized boolean request(String url) {
        if (icons.containsKey(url)) {
            return false;
        }
        icons.put(url, null);
        return true;
    }

    public static synchronized ImageIcon getIcon(String url) {
        return icons.get(url);
    }

    public static synchronized void cacheIcon(String url, ImageIcon icon) {
        icons.put(url, icon);
    }

    /**
     * Drops every icon, so tiles are asked for again.
     */
    public static synchronized void clear() {
        icons.clear();
    }

    /**
     * The image at the URL, or null when there is none.
     */
    public static ImageIcon loadIcon(URL url) throws IOException {
        BufferedImage image = ImageIO.read(url);
        return image == null ? null : new ImageIcon(image);
    }

    public static synchronized LoadCounter counterFor(int level) {
        LoadCounter counter = counters.get(Integer.valueOf(level));
        if (counter == null) {
            counter = new LoadCounter();
            counters.put(Integer.valueOf(level), counter);
        }
        return counter;
    }

    /**
     * Queues a tile to be loaded; the loading thread starts with the first tile.
     */
    public static void put(Tile tile) {
        synchronized (TileIcons.class) {
            if (tile instanceof ImageTile) {
                inFlight.add(tile.getUrl());
                CacheStats.total++;
            }
            if (loader == null) {
                loader = new CacheExportThread();
                loader.setDaemon(true);
                loader.start();
            }
        }
        queue.add(tile);
    }

    /**
     * The next tile to load, waiting until there is one.
     */
    public static Tile take() {
        while (true) {
            try {
                Tile tile = queue.take();
                CacheStats.requested++;
                return tile;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A loaded or given-up tile. An image tile that loaded is saved under cacheDirectory() and
     * every image tile is counted done.
     */
    public static void submit(Tile tile) {
        if (!(tile instanceof ImageTile)) {
            return;
        }
        if (tile.getPayload() != null) {
            try {
                ((ImageTile) tile).saveToDirectory(cacheDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        synchronized (TileIcons.class) {
            inFlight.remove(tile.getUrl());
            jobPending.remove(tile.getUrl());
            CacheStats.completed++;
        }
        if (handler != null) {
            handler.update(CacheStats.failed);
        }
    }

    /**
     * Tells the hosts registered with ListenerRegistry that a tile arrived.
     */
    public static void post(OnReadyEvent event) {
        ListenerRegistry.fireChanged(arrivals);
    }

    /**
     * The directory tiles are exported to, made when missing.
     */
    public static String cacheDirectory() {
        File directory = new File("cache").getAbsoluteFile();
        directory.mkdirs();
        return directory.getPath();
    }

    /**
     * 2 when the tile is saved under cacheDirectory(), 1 while it is queued or loading, else 0.
     */
    public static synchronized int tileStatus(ImageTile tile) {
        int[] indices = tile.getIndices();
        File saved = new File(cacheDirectory() + File.separator + indices[0] + File.separator + indices[1]
                + File.separator + indices[2] + "." + tile.getExtension());
        if (saved.exists()) {
            return 2;
        }
        return inFlight.contains(tile.getUrl()) ? 1 : 0;
    }

    /**
     * Starts a new progress job, which queueTile fills.
     */
    public static synchronized void startProgress() {
        jobTiles.clear();
        jobPending.clear();
    }

    /**
     * Adds a tile to the progress job once; a tile saved already counts as done.
     */
    public static synchronized void queueTile(ImageTile tile) {
        if (jobTiles.add(tile.getUrl()) && tileStatus(tile) != 2) {
            jobPending.add(tile.getUrl());
        }
    }

    public static synchronized int getJobTotal() {
        return jobTiles.size();
    }

    public static synchronized int getJobDone() {
        return jobTiles.size() - jobPending.size();
    }
}
