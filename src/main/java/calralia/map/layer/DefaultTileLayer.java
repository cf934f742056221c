/*
 * Draws a map layer made of raster tiles that come from a provider picked by a numeric source type
 * and a CRS. The constructor picks the provider and sets its base URL. It then names the layer
 * after the CRS, which is also handed to the provider as a fallback URL. Finally it works out the
 * tile index bounds for each zoom from the layer extent. paintTiles and toJson both find the tile
 * under the center, place it at the middle of the viewport, and get the range of visible tile
 * indices. They then walk that range row by row, skip tiles outside the zoom's bounds, and either
 * draw each tile or write out its URL and pixel position. setCenter, setViewport and setZoom
 * rebuild the cached tile map only when their value really changes, and the grid and tip display
 * settings are static, so all instances share them.
 */
package calralia.map.layer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.ImageIcon;

import calralia.GeoCoordinate;
import calralia.gis.GisManager;
import calralia.gis.gadget.GridBbox;
import calralia.gis.tile.MapTile;
import calralia.gis.tile.TileCell;
import calralia.gis.tile.WebMercatorUtil;
import calralia.tile.source.AbstractTileProvider;
import calralia.tile.source.ArcGisTileProvider;
import calralia.map.core.tile.source.AzureMapTileProvider;
import calralia.tile.source.GoogleMapTileProvider;
import calralia.tile.source.GoogleTerrainTileProvider;
import calralia.tile.source.GoogleTileProvider;
import calralia.map.core.tile.source.SourceType14TileProvider;
import calralia.map.core.tile.source.SourceType5TileProvider;
import calralia.map.core.tile.source.SourceType8TileProvider;
import calralia.tile.source.TiandituTileProvider;
import calralia.tile.source.TileProvider;
import calralia.tile.source.WmsImageProvider;
import calralia.tile.source.WmsMercatorTileProvider;
import calralia.tile.source.WmsTileProvider;
import calralia.tile.source.XyzTileProvider;

public class DefaultTileLayer implements TileLayer {
    private GeoCoordinate center;   //地图中心点经纬度
    private String url;
    private String name;
    private String tileSuffix;
    private String[] relativeLayers;
    private MapTile currentTile;
    /**
     * Set only through setTileSource, which keeps the old value when it is given a provider that
     * is not an AbstractTileProvider.
     */
    AbstractTileProvider tileSource;

    private int zoom;
    /**
     * Index order is [first column, first row, last column, last row], the order paintTileGrid
     * reads it in; setTileRange clamps it to limits.
     */
    private int[] tileRange;        //左上 和 右下 切片索引值
    /**
     * Same index order as tileRange; it is reloaded from the provider's getTileBounds on a zoom or
     * clip change, and while it is null setTileRange clamps nothing.
     */
    private int[] limits;
    /**
     * Maps a zoom Integer to a GridBbox of tile indices; updateTiles fills it for every zoom from
     * minZoom to maxZoom, which is 21 entries with the defaults.
     */
    private Map tileBoundsByZoom = new HashMap();
    /**
     * Map keyed by TileCell, built by the provider's computeTiles; it stays null until the center,
     * viewport or zoom first changes.
     */
    private Map tiles;
    private int minZoom = 0, maxZoom = 20;
    private GridBbox layerBounds;
    private Rectangle2D viewport;
    private PropertyChangeSupport changeSupport;
    private boolean visible = true;
    /**
     * Whether the layer should be shown in the Map
     */
    private boolean shown = true;
    private GridBbox clipBounds;
    private int sourceType = 0;

    /**
     * These four settings are shared by every layer and are reloaded by loadGridDefaults on each
     * construction and refresh; a setting that is missing keeps the previous value, which starts
     * as false or null.
     */
    private static boolean gridVisible;
    private static Color gridColor;
    private static boolean tipsVisible;
    private static Color tipsColor;

    @Override
    public GeoCoordinate getCenter() {
        return center;
    }

    /**
     * A source type of -1 falls to the default branch, where EPSG:4326 selects WmsTileProvider;
     * the provider gets no base URL and the layer gets no extent.
     */
    public DefaultTileLayer() {
        this(null, -1, "EPSG:4326", null);
    }
    
    public DefaultTileLayer(String urlStr, int sourceType, String crs, GridBbox maxExtent) {
        changeSupport = new PropertyChangeSupport(this);
        this.sourceType = sourceType;
        // initSource must run first, because setName and setBounds (through updateTiles) both
        // dereference tileSource.
        initSource(urlStr, crs, sourceType);
        setName(crs);
        setBounds(maxExtent);
        loadGridDefaults();
    }

    private void firePropertyChange(String property, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }

    @Override
    public void addLayerListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removeLayerListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * The explicit source-type cases ignore crs; for example, type 9 gives XyzTileProvider
     * whatever the CRS. Any other type is decided by crs: type 0 with "EPSG:900913" gives
     * WmsMercatorTileProvider, and an unmatched CRS ends with the WmsTileProvider fallback below.
     */
    private void initSource(String urlStr, String crs, int sourceType) {
        AbstractTileProvider ts = null;
        switch (sourceType) {
            case 5:
                ts = new SourceType5TileProvider(this);
                break;
            case 6:
                ts = new GoogleTileProvider(this);
                break;
            case 7:
                ts = new GoogleTerrainTileProvider(this);
                break;
            case 8:
                ts = new SourceType8TileProvider(this);
                break;
            case 9:
                ts = new XyzTileProvider(this);
                break;
            case 11:
                ts = new GoogleMapTileProvider(this);
                break;
            case 12:
                ts = new TiandituTileProvider(this);
                break;
            case 13:
                ts = new AzureMapTileProvider(this);
                break;
            case 14:
                ts = new SourceType14TileProvider(this);
                break;
            case 30:
            case 33:
            case 34:
                ts = new WmsImageProvider(this);
                break;
            case 40:
                ts = new ArcGisTileProvider(this);
                break;
            default:
                if ("EPSG:4326".equals(crs) || "CRS:84".equals(crs)) {
                    ts = new WmsTileProvider(this);
                } else if ("EPSG:900913".equals(crs)) {
                    ts = new WmsMercatorTileProvider(this);
                }
                break;
        }
        if (ts == null) {
            ts = new WmsTileProvider(this);
        }
        // A given URL always wins; only type 13 without a URL gets a built-in host, chosen by
        // comparing the "bingmap.locale" setting to "cn" without regard to case.
        if (urlStr != null) {
            ts.setBaseUrl(urlStr);
        } else if (13 == sourceType) {
            String bingMapLocale = GisManager.getString("bingmap.locale");
            if ("cn".equals(bingMapLocale.toLowerCase())) {
                ts.setBaseUrl("http://r3.tiles.ditu.live.com");
            } else {
                ts.setBaseUrl("http://ecn.t4.tiles.virtualearth.net");
            }
        }
        this.setTileSource(ts);
    }

    /**
     * The provider returns [minColumn, minRow, maxColumn, maxRow], which isTileVisible later
     * compares against columns and rows. Each call overwrites the entries for all zooms from the
     * current layerBounds.
     */
    private void updateTiles() {
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            int[] range = tileSource.computeTileRange(zoom, layerBounds);
            GridBbox bounds = new GridBbox(range[0], range[1], range[2], range[3]);
            tileBoundsByZoom.put(new Integer(zoom), bounds);
        }
    }
    
    @Override
    public String getUrl() {
        return url;
    }
    
    @Override
    public int getSourceType() {
        return sourceType;
    }
    
    @Override
    public void paintTiles(Graphics2D g2, Rectangle viewport, GeoCoordinate center, int zoom) {
        int i, j, firstRow, firstColumn;        
        
        MapTile originTile = tileSource.tileFor(zoom, center);
        originTile.setBbox(tileSource.tileBbox(zoom, originTile.getColumn(), originTile.getRow()));
        
        originTile.setPlaced(true);
         
        // 计算中心点放置为像素
        double xPixel = viewport.getWidth()/2.0D;
        double yPixel = viewport.getHeight()/2.0D;
        // Pins the center coordinate to the middle pixel of the viewport; for example, an 800x600
        // viewport puts it at (400.0, 300.0), and every other tile is aligned relative to this
        // one.
        tileSource.placeTile(originTile, center, xPixel, yPixel);

        //根据中心点切片位置和需要绘制的区域计算切片范围
        int[] shownRange = tileSource.tileRangeFor(viewport.getBounds(), originTile);
        
        g2.setColor(new Color(160,80,80));
        
        // A WMS image provider yields one image for the whole view, so the origin tile is clipped
        // to the viewport and drawn at (0,0) instead of as a grid.
        if (tileSource instanceof WmsImageProvider) {
            MapTile tile = originTile;
            WebMercatorUtil.clipTileToRect(tile, viewport, center);

            ImageIcon icon = tileSource.getTileIcon(tile);
            if (icon != null) {
                g2.drawImage(icon.getImage(), 0, 0, null);
                drawTileInfo(g2, tile);
            }
        }
        else if (shownRange != null) {
            firstRow = shownRange[1];
            for (i = firstRow; i <= shownRange[3]; ++i) {
                firstColumn = shownRange[0];
                for (j = firstColumn; j <= shownRange[2]; ++j) {
                    // MapTile takes (zoom, row, column), while tileBbox takes (zoom, column, row),
                    // so i and j swap places between the two calls.
                    MapTile tile = new MapTile(zoom, i, j);
                    tile.setBbox(tileSource.tileBbox(zoom, j, i));
                    if (!isTileVisible(tile, zoom)) {
                        continue;
                    }

                    // A null icon skips drawing, but the tile is still aligned and marked placed.
                    ImageIcon icon = tileSource.getTileIcon(tile);

                    tileSource.alignTile(tile, originTile);
                    tile.setPlaced(true);
                    if (icon != null) {
                        g2.drawImage(icon.getImage(), (int)tile.getPixelX(), (int)tile.getPixelY(), null);
                        drawTileInfo(g2, tile);
                    }
                }
            }

        }
    }

    @Override
    public void paintAll(Graphics2D g) {
        paintTileGrid(g);
    }

    @Override
    public void setCenter(GeoCoordinate latlon) {
        // Rebuilds the tile map only on a real change, so repeated events from the listeners with
        // the same center cost nothing.
        if ((center == null && latlon != null)
            || (center != null && !center.equals(latlon))) {
        
            center = latlon;
            tiles = tileSource.computeTiles(viewport, center, zoom);
        }
    }
    
    /**
     * Stores the coordinate without rebuilding tiles, so the cached tile map stays as it was until
     * the center, viewport or zoom next changes through the setters.
     */
    public void setCenterSilently(GeoCoordinate latlon, boolean fire) {
        center = latlon;
    }

    public void setCenterAt(double longitude, double latitude) {
        this.setCenter(new GeoCoordinate(longitude, latitude));
    }

    @Override
    public void setUrl(String src) {
        // replaceAll treats " " as a regex that matches a single space; for example, "a b c"
        // becomes "a%20b%20c".
        this.url = src.replaceAll(" ", "%20");
    }

    @Override
    public void setTileSource(TileProvider ts) {
        if (ts instanceof AbstractTileProvider) {
            this.tileSource = (AbstractTileProvider)ts;
        }
    }
    
    @Override
    public TileProvider getTileSource() {
        return tileSource;
    }
    
    @Override
    public void setZoom(int zoomRef) {
        // The zoom starts at 0, so setZoom(0) on a new layer leaves the tiles and limits
        // untouched.
        if (zoom != zoomRef) {
            this.zoom = zoomRef;
            if (tileSource != null) {
                // The limits of the new zoom must be in place before computeTiles clamps to them.
                limits = tileSource.getTileBounds();
                tiles = tileSource.computeTiles(viewport, center, zoom);
            }
        }
    }
    
    @Override
    public int getZoom() {
        return zoom;
    }

    @Override
    public void setViewport(Rectangle2D viewport) {
        // Same change test as setCenter, so a resize event with an equal rectangle does not
        // recompute the tiles.
        if (( this.viewport == null && viewport != null)
            || (this.viewport != null && !this.viewport.equals(viewport))) {
        
            this.viewport = viewport;
            tiles = tileSource.computeTiles(viewport, center, zoom);
        }
    }
    
    @Override
    public Rectangle2D getViewport() {
        return viewport;
    }

    @Override
    public void setClipBounds(GridBbox bounds) {
        // Only limits are refreshed, and they come from the provider, not from bounds itself;
        // tiles already computed are not rebuilt.
        if (clipBounds == null && bounds != null
            || clipBounds != null && !clipBounds.equals(bounds)) {
            clipBounds = bounds;
            if (tileSource != null) {
                limits = tileSource.getTileBounds();
            }
        }
    }

    @Override
    public GridBbox getClipBounds() {
        return clipBounds;
    }


    @Override
    public void setBounds(GridBbox layerBounds) {
        // The field must be set before updateTiles, because updateTiles reads layerBounds.
        this.layerBounds = layerBounds;
        // compute tile range for all available zoom levels
        updateTiles();
    }

    @Override
    public GridBbox getBounds() {
        return layerBounds;
    }

    /**
     * Returns null for a zoom outside minZoom to maxZoom.
     */
    public GridBbox getBoundsForZoom(int zoom) {
        Object obj = tileBoundsByZoom.get(new Integer(zoom));
        if (obj instanceof GridBbox) {
            return (GridBbox)obj;
        }
        return null;
    }

    @Override
    public String[] getRelativeLayers() {
        // Made lazily from the URL and then cached, so a later setUrl does not change it.
        if (relativeLayers == null) {
            relativeLayers = new String[] { getUrl() };
        }
        return relativeLayers;
    }

    @Override
    public void setRelativeLayers(String[] layers) {
        relativeLayers = layers;
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public void setName(String name) {
        // The constructor passes the CRS here, so the CRS string also becomes the provider's
        // fallback URL.
        this.name = name;
        this.tileSource.setFallbackUrl(name);
    }
    
    public void setTileSuffix(String suffix) {
        tileSuffix = suffix;
    }

    public int[] getTileRange() {
        return tileRange;
    }
    
    public void setTileRange(int[] tileRange) {
        // Clamps in place, which changes the caller's array; for example, [3,4,10,12] with limits
        // [5,0,8,20] becomes [5,4,8,12].
        if (limits != null) {
            tileRange[0] = Math.max(tileRange[0], limits[0]);
            tileRange[1] = Math.max(tileRange[1], limits[1]);
            
            tileRange[2] = Math.min(tileRange[2], limits[2]);
            tileRange[3] = Math.min(tileRange[3], limits[3]);
        }
        this.tileRange = tileRange;
    }

    public MapTile getCurrentTile() {
        return currentTile;
    }

    public void setCurrentTile(MapTile currentTile) {
        this.currentTile = currentTile;
    }

    /**
     * Sets both flags, while setVisible alone leaves shown unchanged.
     */
    public void setShown(boolean shown) {
        this.shown = shown;
        this.setVisible(shown);
    }

    @Override
    public void setVisible(boolean v) {
        // Listeners get a "visible" event only when the value really flips, with the old and new
        // values as Booleans.
        if (visible != v) {
            boolean oldv = visible;
            visible = v;        
            firePropertyChange("visible", oldv ? Boolean.TRUE : Boolean.FALSE,
                                          visible? Boolean.TRUE: Boolean.FALSE);
        }
    }
    
    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public String getTitle() {
        return this.getUrl();
    }  

    public void refresh() {
        loadGridDefaults();
    }
    
    /**
     * Each value is replaced only when the setting has the expected type, so a wrong type leaves
     * the old value in place for every layer.
     */
    private static void loadGridDefaults() {
        Object obj = GisManager.getDefaultSetting("tile.grid.color");
        if (obj instanceof Color) {
            gridColor = (Color) obj;
        }
        
        obj = GisManager.getDefaultSetting("tile.grid.tiletips.visible");
        if (obj instanceof Boolean) {
            tipsVisible = (Boolean)obj;
        }               
        
        obj = GisManager.getDefaultSetting("tile.grid.visible");
        if (obj instanceof Boolean) {
            gridVisible = (Boolean)obj;
        }               

        obj = GisManager.getDefaultSetting("tile.grid.tiletips.color");
        if (obj instanceof Color) {
            tipsColor = (Color)obj;
        }               
        
    }

    @Override
    public void setLayerBounds(double minX, double minY, double maxX, double maxY) {
        // Rebuilding through setBounds also recomputes the tile bounds for every zoom.
        GridBbox bbox = new GridBbox(minX, minY, maxX, maxY);
        this.setBounds(bbox);
    }
   
    @Override
    public Rectangle2D getLayerBounds() {
        // Converts the corner and size form to x, y, width, height; it needs bounds to have been
        // set first.
        return new Rectangle2D.Double(layerBounds.getMinx(), layerBounds.getMiny(), layerBounds.getWidth(), layerBounds.getHeight());
    }

    @Override
    public String toJson() {
        StringBuffer buf = new StringBuffer();
        buf.append("[\n");


        MapTile originTile = tileSource.tileFor(zoom, center);
        originTile.setBbox(tileSource.tileBbox(zoom, originTile.getColumn(), originTile.getRow()));

        // 计算中心点放置为像素
        double xPixel = viewport.getWidth()/2.0D;
        double yPixel = viewport.getHeight()/2.0D;
        tileSource.placeTile(originTile, center, xPixel, yPixel);

        int[] shownRange = tileSource.tileRangeFor(viewport.getBounds(), originTile);
        if (shownRange != null) {
            int firstRow = shownRange[1];
            for (int i = firstRow; i <= shownRange[3]; ++i) {
                int firstColumn = shownRange[0];
                for (int j = firstColumn; j <= shownRange[2]; ++j) {
                    MapTile tile = new MapTile(zoom, i, j);
                    tile.setBbox(tileSource.tileBbox(zoom, j, i));
                    if (!isTileVisible(tile, zoom)) {
                        continue;
                    }

                    tileSource.alignTile(tile, originTile);

                    // a comma before every tile but the first; "[\n" holds 2 chars
                    if (buf.length() > 2) {
                        buf.append(",");
                    }
                    buf.append("{\"tile\":{");
                    buf.append("\"url\":\"").append(tileSource.resolveTileUrl(tile)).append("\",");
                    buf.append("\"location\":[").append(tile.getPixelX()).append(",").append(tile.getPixelY()).append("]");
                    buf.append("}}\n");
                }
            }

        }

        buf.append("]\n");
        return buf.toString();
    }

    private void drawTileInfo(Graphics g, MapTile tile) {
        // Tiles are taken to be 256 pixels square. The grid is drawn as two outlines one pixel
        // apart, one in the grid color and one in white, and the tip text (column, row and tile
        // key) sits 10 pixels right and 30 pixels down from the tile corner.
        int xPos = (int) tile.getPixelX();
        int yPos = (int) tile.getPixelY();
        if (gridVisible) {
            g.setColor(gridColor);
            g.drawRect(xPos, yPos, 256, 256);
            g.setColor(Color.white);
            g.drawRect(xPos+1, yPos+1, 256, 256);
        }
                           
        if (tipsVisible) {
            g.setColor(tipsColor);
            g.drawString(tile.getColumn() + "," + tile.getRow() + ", " + tile.getTileKey(), xPos + 10, yPos + 30);
        }
    }
    
    private void paintTileGrid(Graphics g) {
        int i, j, firstRow, firstColumn;
        MapTile tile;
        Graphics2D g2;
        // return if no tiles are defined.
        if (tileRange == null || tiles.size() <= 0) {
            return;
        }
        // render one tile at a time
        firstRow = tileRange[1];
        // Walks rows tileRange[1] to tileRange[3] and columns tileRange[0] to tileRange[2],
        // looking each tile up in the cached map.
        for (i = firstRow; i <= tileRange[3]; ++i) {
            firstColumn = tileRange[0];
            for (j = firstColumn; j <= tileRange[2]; ++j) {

                tile = getTile(j, i);

                g2 = (Graphics2D) g;

                if (!isTileVisible(tile, this.getZoom())) {
                    continue;
                }
                ImageIcon icon = tileSource.getTileIcon(tile);
                if (icon != null) {
                    // The translation is undone right after drawing, so later drawing on g keeps
                    // its original origin.
                    g2.translate(tile.getPixelX(), tile.getPixelY());
                    g2.drawImage(icon.getImage(), null, null);
                    g2.translate(-tile.getPixelX(), -tile.getPixelY());
                    drawTileInfo(g, tile);
                }
            }
        }
    }

    /**
     * For a WMS image provider, x and y are ignored and the cell of the tile under the current
     * center is looked up every time. A tile that is not in the map comes back as null, and
     * isTileVisible then rejects it.
     */
    private MapTile getTile(int x, int y) {
        TileCell cell = null;
        if (tileSource instanceof WmsImageProvider) {
            MapTile tile = tileSource.tileFor(getZoom(), getCenter());
            cell = tile.getCell();
        } else {
            cell = new TileCell(x, y);
        }
        return (MapTile) tiles.get(cell);
    }    
    
    @Override
    public boolean equals(Object obj) {
        // Two layers are equal when their URL, name (null for the types without a CRS) and
        // provider base URL (each null when not given) all match.
        if (obj instanceof DefaultTileLayer) {
            DefaultTileLayer tl = (DefaultTileLayer) obj;
            return Objects.equals(this.getUrl(), tl.getUrl()) && 
                   Objects.equals(this.getName(), tl.getName()) &&
                   Objects.equals(this.tileSource.getBaseUrl(), tl.tileSource.getBaseUrl());
                   
        }
        return false;
    }

    /**
     * Bounds are inclusive; for example, with columns 2 to 5 and rows 1 to 3 at this zoom, the
     * tile at column 5, row 3 is visible, while column 6 is not.
     */
    private boolean isTileVisible(MapTile tile, int zoom) {
        if (tile == null) {
            return false;
        }
        
        if (tileSource instanceof WmsImageProvider) {
            return true;
        }

        GridBbox bounds = getBoundsForZoom(zoom);
        if (tile.getColumn() >= bounds.getMinx() && tile.getRow() >= bounds.getMiny() &&
                tile.getColumn() <= bounds.getMaxx() && tile.getRow() <= bounds.getMaxy()) {
            return true;
        }
        return false;
    }
    
}
