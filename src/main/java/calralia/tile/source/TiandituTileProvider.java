package calralia.tile.source;

import calralia.map.layer.DefaultTileLayer;

/**
 * Tianditu's Web Mercator tiles, by the layer's {z} {x} {y} URL template.
 */
public class TiandituTileProvider extends MercatorTileProvider {

    public TiandituTileProvider(DefaultTileLayer layer) {
        super(layer);
    }
}
