package calralia.tile.source;

import calralia.gis.gadget.GridBbox;
import calralia.map.layer.DefaultTileLayer;

/**
 * A source tiled in Web Mercator from the north-west corner.
 */
public class MercatorTileProvider extends AbstractTileProvider {

    /**
     * The lon/lat box of the Web Mercator world.
     */
    public static final GridBbox WORLD_BOUNDS = new GridBbox(-180, -85.05112878, 180, 85.05112878);

    public MercatorTileProvider(DefaultTileLayer layer) {
        super(layer, 0);
    }
}
