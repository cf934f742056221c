package calralia.tile.source;

import calralia.map.layer.DefaultTileLayer;

/**
 * Google's terrain tiles, by the layer's {z} {x} {y} URL template.
 */
public class GoogleTerrainTileProvider extends MercatorTileProvider {

    public GoogleTerrainTileProvider(DefaultTileLayer layer) {
        super(layer);
    }
}
