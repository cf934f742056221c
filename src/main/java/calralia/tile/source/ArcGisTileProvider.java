package calralia.tile.source;

import calralia.map.layer.DefaultTileLayer;

/**
 * An ArcGIS tile service, by the layer's URL template, e.g. .../tile/{z}/{y}/{x}.
 */
public class ArcGisTileProvider extends MercatorTileProvider {

    public ArcGisTileProvider(DefaultTileLayer layer) {
        super(layer);
    }
}
