package calralia.tile.source;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import calralia.GeoCoordinate;
import calralia.gis.tile.MapTile;
import calralia.gis.tile.WebMercatorUtil;
import calralia.map.layer.DefaultTileLayer;

/**
 * A WMS service drawn as one GetMap image of the whole viewport rather than as tiles.
 */
public class WmsImageProvider extends WmsTileProvider {

    public WmsImageProvider(DefaultTileLayer layer) {
        super(layer);
    }

    /**
     * The one tile under the center, clipped to the viewport and drawn at its top-left corner.
     */
    @Override
    public Map computeTiles(Rectangle2D viewport, GeoCoordinate center, int zoom) {
        Map tiles = new HashMap();
        if (viewport == null || center == null) {
            return tiles;
        }
        MapTile tile = tileFor(zoom, center);
        WebMercatorUtil.clipTileToRect(tile, viewport, center);
        tile.setPlaced(true);
        tiles.put(tile.getCell(), tile);
        layer.setTileRange(new int[]{tile.getColumn(), tile.getRow(), tile.getColumn(), tile.getRow()});
        return tiles;
    }

    /**
     * The GetMap request for the tile's clipped box and size.
     */
    @Override
    public String resolveTileUrl(MapTile tile) {
        return tile.getBbox() == null ? super.resolveTileUrl(tile) : getMapUrl(tile.getBbox(), tile.getWidth(), tile.getHeight());
    }
}
