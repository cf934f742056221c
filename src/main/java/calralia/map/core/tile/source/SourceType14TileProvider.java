package calralia.map.core.tile.source;

import calralia.map.layer.DefaultTileLayer;
import calralia.tile.source.MercatorTileProvider;

/**
 * The Web Mercator tiles of source type 14, by the layer's {z} {x} {y} URL template.
 */
public class SourceType14TileProvider extends MercatorTileProvider {

    public SourceType14TileProvider(DefaultTileLayer layer) {
        super(layer);
    }
}
