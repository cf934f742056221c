/*
 * Defines a map layer built from tiles. It extends GeographyLayer with a URL and name, a tile
 * provider, the center, zoom and viewport that a tile set is computed from, and a layer extent and
 * clip bounds. It also covers painting, property-change listeners and a JSON export of placed
 * tiles. The listeners in this package drive an implementation by pushing the map's viewport,
 * center and zoom into it.
 */
package calralia.map.layer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;

import calralia.GeoCoordinate;
import calralia.gis.GeographyLayer;
import calralia.gis.gadget.GridBbox;
import calralia.tile.source.TileProvider;

public interface TileLayer extends GeographyLayer {
    public void setUrl(String url);
    public String getUrl();
    public void setName(String name);
    public String getName();
    public void paintAll(Graphics2D g2);
    public void paintTiles(Graphics2D g2, Rectangle viewport, GeoCoordinate center, int zoom);
    public void setCenter(GeoCoordinate geo);
    public GeoCoordinate getCenter();
    public TileProvider getTileSource();
    public void setTileSource(TileProvider source);
    public void setZoom(int z);
    public int getZoom();
    public void setViewport(Rectangle2D rect);
    public Rectangle2D getViewport();
    public void setBounds(GridBbox bounds);
    public GridBbox getBounds();
    public void addLayerListener(PropertyChangeListener listener);
    public void removeLayerListener(PropertyChangeListener listener);
    public String toJson();
    public int getSourceType();
    public void setClipBounds(GridBbox bounds);
    public GridBbox getClipBounds();
}
