package calralia.map.core.tile.source;

import calralia.gis.tile.MapTile;
import calralia.gis.tile.WebMercatorUtil;
import calralia.map.layer.DefaultTileLayer;
import calralia.tile.source.MercatorTileProvider;

/**
 * Bing map tiles (source type 13), named by quad key: the layer's URL is a template whose
 * {quadkey} is the tile's key; without one the tiles come from the base URL's /tiles/r{quadkey}.png.
 */
public class AzureMapTileProvider extends MercatorTileProvider {

    public AzureMapTileProvider(DefaultTileLayer layer) {
        super(layer);
    }

    @Override
    public String resolveTileUrl(MapTile tile) {
        String template = layer.getUrl() != null ? layer.getUrl() : getBaseUrl() + "/tiles/r{quadkey}.png";
        return template.replace("{quadkey}", WebMercatorUtil.quadKey(tile.getColumn(), tile.getRow(), tile.getZoom()));
    }
}
