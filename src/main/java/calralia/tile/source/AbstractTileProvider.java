package calralia.tile.source;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import calralia.GeoCoordinate;
import calralia.gis.gadget.GridBbox;
import calralia.gis.tile.MapTile;
import calralia.gis.tile.WebMercatorUtil;
import calralia.map.cache.tile.GridTile;
import calralia.map.impl.tile.icon.TileIcons;
import calralia.map.layer.DefaultTileLayer;

/**
 * The tiling of a layer's source through WebMercatorUtil, for its origin corner, and the URL of
 * each tile. By default the layer's URL is a template whose {z}, {x} and {y} are the tile's zoom,
 * column and row.
 */
public abstract class AbstractTileProvider implements TileProvider {

    private static final double MERCATOR_MAX_LAT = 85.05112878;

    protected DefaultTileLayer layer;
    private int originCorner;
    private String baseUrl;
    private String fallbackUrl;

    protected AbstractTileProvider(DefaultTileLayer layer, int originCorner) {
        this.layer = layer;
        this.originCorner = originCorner;
    }

    @Override
    public int getOriginCorner() {
        return originCorner;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public int[] computeTileRange(int zoom, GridBbox bbox) {
        int[] range = bbox == null ? new int[]{0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE}
                : WebMercatorUtil.getTileRangeTyped(bbox, originCorner, zoom);
        return clampToWorld(range, zoom);
    }

    private int[] clampToWorld(int[] range, int zoom) {
        Dimension tiles = WebMercatorUtil.mapSizeForProjection(zoom, originCorner);
        for (int i = 0; i < 4; i++) {
            int max = (i % 2 == 0 ? tiles.width : tiles.height) - 1;
            range[i] = Math.max(0, Math.min(range[i], max));
        }
        return range;
    }

    @Override
    public int[] tileIndices(MapTile tile) {
        return new int[]{tile.getZoom(), tile.getColumn(), tile.getRow()};
    }

    public MapTile tileFor(int zoom, GeoCoordinate center) {
        return WebMercatorUtil.getTile(center, zoom, originCorner);
    }

    /**
     * The lon/lat box of a tile.
     */
    public GridBbox tileBbox(int zoom, int column, int row) {
        if (originCorner == 1) {
            return WebMercatorUtil.getGridBbox(1, zoom, column, row);
        }
        double tiles = Math.pow(2, zoom);
        return new GridBbox(WebMercatorUtil.tileToLongitude(column, zoom), mercatorLatitude((row + 1) / tiles),
                WebMercatorUtil.tileToLongitude(column + 1, zoom), mercatorLatitude(row / tiles));
    }

    /**
     * The latitude at a share of the Mercator world's height, 0 at the top.
     */
    private static double mercatorLatitude(double share) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * share))));
        return Math.max(-MERCATOR_MAX_LAT, Math.min(MERCATOR_MAX_LAT, latitude));
    }

    /**
     * Places the tile on screen so that the center lands at (xPixel, yPixel).
     */
    public void placeTile(MapTile tile, GeoCoordinate center, double xPixel, double yPixel) {
        Point2D c = WebMercatorUtil.coordinateToPixelZoom(center, tile.getZoom(), originCorner);
        Rectangle2D b = WebMercatorUtil.getTileBounds(tile, originCorner);
        // lon/lat pixels grow northwards and the bounds' y is the tile's north edge
        double y = originCorner == 1 ? yPixel - (b.getY() - c.getY()) : yPixel - (c.getY() - b.getY());
        tile.setLocation(xPixel - (c.getX() - b.getX()), y);
    }

    /**
     * [min column, min row, max column, max row] of the tiles covering the viewport around the
     * placed origin tile, within the world.
     */
    public int[] tileRangeFor(Rectangle viewport, MapTile origin) {
        int w = origin.getWidth();
        int h = origin.getHeight();
        int left = (int) Math.ceil((origin.getX() - viewport.getMinX()) / w);
        int right = (int) Math.ceil((viewport.getMaxX() - origin.getX() - w) / w);
        int above = (int) Math.ceil((origin.getY() - viewport.getMinY()) / h);
        int below = (int) Math.ceil((viewport.getMaxY() - origin.getY() - h) / h);
        int column = origin.getColumn();
        int row = origin.getRow();
        if (originCorner == 1) {
            return clampToWorld(new int[]{column - left, row - below, column + right, row + above}, origin.getZoom());
        }
        return clampToWorld(new int[]{column - left, row - above, column + right, row + below}, origin.getZoom());
    }

    public void alignTile(MapTile tile, MapTile origin) {
        WebMercatorUtil.shiftTile(originCorner, tile, origin, origin.getWidth(), origin.getHeight());
    }

    /**
     * The placed tiles covering the viewport by cell; their range goes to the layer to paint.
     */
    public Map computeTiles(Rectangle2D viewport, GeoCoordinate center, int zoom) {
        Map tiles = new HashMap();
        if (viewport == null || center == null) {
            return tiles;
        }
        MapTile origin = tileFor(zoom, center);
        placeTile(origin, center, viewport.getWidth() / 2.0D, viewport.getHeight() / 2.0D);
        int[] range = tileRangeFor(viewport.getBounds(), origin);
        for (int row = range[1]; row <= range[3]; row++) {
            for (int column = range[0]; column <= range[2]; column++) {
                MapTile tile = new MapTile(zoom, row, column);
                tile.setBbox(tileBbox(zoom, column, row));
                alignTile(tile, origin);
                tile.setPlaced(true);
                tiles.put(tile.getCell(), tile);
            }
        }
        layer.setTileRange(range);
        return tiles;
    }

    /**
     * The tile range of the layer's limited area at its zoom, or null when it has none.
     */
    public int[] getTileBounds() {
        GridBbox clip = layer.getClipBounds();
        return clip == null ? null : computeTileRange(layer.getZoom(), clip);
    }

    /**
     * The tile's icon once loaded; the first ask hands the tile to the load queue.
     */
    public ImageIcon getTileIcon(MapTile tile) {
        String url = resolveTileUrl(tile);
        if (TileIcons.request(url)) {
            new GridTile(this, tile).lock();
        }
        return TileIcons.getIcon(url);
    }

    public void cacheIcon(String url, ImageIcon icon) {
        TileIcons.cacheIcon(url, icon);
    }

    public String resolveTileUrl(MapTile tile) {
        return layer.getUrl().replace("{z}", String.valueOf(tile.getZoom()))
                .replace("{x}", String.valueOf(tile.getColumn()))
                .replace("{y}", String.valueOf(tile.getRow()));
    }
}
