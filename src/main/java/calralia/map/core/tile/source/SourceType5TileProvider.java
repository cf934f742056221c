package calralia.map.core.tile.source;

import calralia.map.layer.DefaultTileLayer;
import calralia.tile.source.MercatorTileProvider;

/**
 * The Web Mercator tiles of source type 5, by the layer's {z} {x} {y} URL template.
 */
public class SourceType5TileProvider extends MercatorTileProvider {

    public SourceType5TileProvider(DefaultTileLayer layer) {
        super(layer);
    }
}
