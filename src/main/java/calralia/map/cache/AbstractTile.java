/*
 * Base for cache tiles that keeps a url and an untyped payload and reports the load outcome by
 * posting an OnReadyEvent to TileIcons, with code 0 for loaded and 1 for failed. Tiles compare and
 * hash by url alone.
 */
package calralia.map.cache;

import calralia.gis.event.OnReadyEvent;
import calralia.map.impl.tile.icon.TileIcons;

public abstract class AbstractTile implements Tile {

    protected String url;
    private Object payload;

    public AbstractTile() {
    }

    public AbstractTile(String url) {
        this.url = url;
    }

    @Override
    public abstract boolean load();

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public void fireLoaded() {
        TileIcons.post(new OnReadyEvent(this, 0));
    }

    @Override
    public void fireFailed() {
        TileIcons.post(new OnReadyEvent(this, 1));
    }

    /**
     * Any Tile with an equal url counts as equal, even one of another class. The url must be
     * non-null before a tile is compared or hashed.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Tile) {
            Tile o = (Tile) obj;
            return getUrl().equals(o.getUrl());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }
}
