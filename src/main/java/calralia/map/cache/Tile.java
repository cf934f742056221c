/*
 * Contract for cache tiles: url, loading, payload and outcome notification.
 */
package calralia.map.cache;

public interface Tile {

    public boolean load();

    public void setPayload(Object payload);

    public Object getPayload();

    public void fireLoaded();

    public void fireFailed();

    public String getUrl();
}
