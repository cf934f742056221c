package calralia.tile.source;

import calralia.map.layer.DefaultTileLayer;

/**
 * Google's satellite tiles, by the layer's {z} {x} {y} URL template.
 */
public class GoogleTileProvider extends MercatorTileProvider {

    public GoogleTileProvider(DefaultTileLayer layer) {
        super(layer);
    }
}
