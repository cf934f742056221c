package calralia.tile.source;

import calralia.map.layer.DefaultTileLayer;

/**
 * Google's road map tiles, by the layer's {z} {x} {y} URL template.
 */
public class GoogleMapTileProvider extends MercatorTileProvider {

    public GoogleMapTileProvider(DefaultTileLayer layer) {
        super(layer);
    }
}
