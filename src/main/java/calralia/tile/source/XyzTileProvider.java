package calralia.tile.source;

import calralia.map.layer.DefaultTileLayer;

/**
 * An XYZ tile server; the layer's URL is its {z}/{x}/{y} template.
 */
public class XyzTileProvider extends MercatorTileProvider {

    public XyzTileProvider(DefaultTileLayer layer) {
        super(layer);
    }
}
