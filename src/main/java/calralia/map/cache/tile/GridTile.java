/*
 * Tile addressed by a provider and a MapTile position, with its url resolved from the provider.
 * lock raises the per-level LoadCounter and queues the tile through TileIcons.put. load lowers
 * that counter, fetches the icon from the url, caches the icon (or null on an exception) with the
 * provider, stores it as the payload and fires loaded or failed. The source is cast to
 * AbstractTileProvider, so loading requires that kind of provider.
 */
package calralia.map.cache.tile;

import java.awt.Rectangle;
import java.net.URL;

import javax.swing.ImageIcon;

import calralia.gis.tile.MapTile;
import calralia.map.cache.AbstractTile;
import calralia.map.impl.tile.icon.TileIcons;
import calralia.tile.source.AbstractTileProvider;
import calralia.tile.source.TileProvider;

public class GridTile extends AbstractTile {

    TileProvider source;
    private MapTile position;
    private int level;

    public MapTile getPosition() {
        return position;
    }

    public void setPosition(MapTile position) {
        this.position = position;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * source and position stay null here, so the methods that use them need the other constructor.
     */
    public GridTile(String url) {
        this.url = url;
    }

    public GridTile(TileProvider source, MapTile position) {
        this.source = source;
        this.position = position;
        // The url is resolved once at construction. A later setPosition does not change the url,
        // and the url is what equality uses.
        url = ((AbstractTileProvider) source).resolveTileUrl(position);
    }

    @Override
    public void fireLoaded() {
        super.fireLoaded();
    }

    public TileProvider getSource() {
        return source;
    }

    public int[] getIndices() {
        return getSource().tileIndices(position);
    }

    public String getExtension() {
        return position.getFormat();
    }

    /**
     * For example, a position at (256, 512) gives the rectangle (241, 497, 286, 286). The
     * coordinates are truncated to int before the offset is applied.
     */
    public Rectangle getBounds() {
        return new Rectangle((int) position.getX() - 15, (int) position.getY() - 15, 286, 286);
    }

    /**
     * Each lock raises the counter for this tile's level and hands the tile to the load queue;
     * each load lowers it, so the level is idle only when every lock has been matched by a load.
     */
    public void lock() {
        LoadCounter c = TileIcons.counterFor(level);
        c.increment();
        TileIcons.put(this);
    }

    public boolean isIdle() {
        LoadCounter c = TileIcons.counterFor(level);
        return c.isIdle();
    }

    @Override
    public boolean load() {
        LoadCounter c = TileIcons.counterFor(level);
        // The counter drops before the fetch, so a level can report idle while its last tile is
        // still downloading or about to fail.
        c.decrement();
        try {
            ImageIcon icon = TileIcons.loadIcon(new URL(url));
            if (icon == null) {
                fireFailed();
                return false;
            }
            ((AbstractTileProvider) source).cacheIcon(url, icon);
            setPayload(icon);
            fireLoaded();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ((AbstractTileProvider) source).cacheIcon(url, null);
            fireFailed();
            return false;
        }
    }
}
