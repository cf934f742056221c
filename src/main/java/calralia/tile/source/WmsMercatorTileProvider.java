package calralia.tile.source;

import calralia.gis.gadget.GridBbox;
import calralia.gis.tile.MapTile;
import calralia.map.layer.DefaultTileLayer;

/**
 * A WMS service tiled in Web Mercator (EPSG:900913): each tile's GetMap box is in metres.
 */
public class WmsMercatorTileProvider extends WmsTileProvider {

    private static final double HALF_WORLD = Math.PI * 6378137;

    public WmsMercatorTileProvider(DefaultTileLayer layer) {
        super(layer, 0);
    }

    @Override
    protected GridBbox requestBox(MapTile tile) {
        double size = 2 * HALF_WORLD / Math.pow(2, tile.getZoom());
        double minx = tile.getColumn() * size - HALF_WORLD;
        double maxy = HALF_WORLD - tile.getRow() * size;
        return new GridBbox(minx, maxy - size, minx + size, maxy);
    }
}
