package calralia.tile.source;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import calralia.gis.gadget.GridBbox;
import calralia.gis.tile.MapTile;
import calralia.map.layer.DefaultTileLayer;

/**
 * A WMS service tiled in lon/lat (EPSG:4326) from the south-west corner. Each tile is a GetMap
 * request to the layer's URL for the tile's box; the layer name is the base URL and the SRS the
 * fallback URL.
 */
public class WmsTileProvider extends AbstractTileProvider {

    public WmsTileProvider(DefaultTileLayer layer) {
        this(layer, 1);
    }

    protected WmsTileProvider(DefaultTileLayer layer, int originCorner) {
        super(layer, originCorner);
    }

    @Override
    public String resolveTileUrl(MapTile tile) {
        return getMapUrl(requestBox(tile), tile.getWidth(), tile.getHeight());
    }

    /**
     * The tile's box in the SRS of the request.
     */
    protected GridBbox requestBox(MapTile tile) {
        return tileBbox(tile.getZoom(), tile.getColumn(), tile.getRow());
    }

    protected String getMapUrl(GridBbox box, int width, int height) {
        String url = layer.getUrl();
        return url + (url.indexOf('?') < 0 ? "?" : "&")
                + "SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&FORMAT=image/png&TRANSPARENT=TRUE"
                + "&LAYERS=" + URLEncoder.encode(String.valueOf(getBaseUrl()), StandardCharsets.UTF_8)
                + "&SRS=" + getFallbackUrl()
                + "&BBOX=" + box.getMinx() + "," + box.getMiny() + "," + box.getMaxx() + "," + box.getMaxy()
                + "&WIDTH=" + width + "&HEIGHT=" + height;
    }
}
