/*
 * Keeps the map's extent covering each tile layer when a layer-change event of type 0 arrives. It
 * looks the layer up by name, gives it the map viewport, and then either takes the layer's bounds
 * as the extent or widens the extent to the union of both. Other event types and non-tile layers
 * are ignored.
 */
package calralia.map.listener2;

import calralia.GeoCoordinate;
import calralia.gis.GeographyLayer;
import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;
import calralia.gis.gadget.GridBbox;
import calralia.map.layer.TileLayer;
import calralia.gis.map.WMSMap;

public class LayerBoundsListener implements MapLayerListener {

    WMSMap map;

    public LayerBoundsListener(WMSMap m) {
        this.map = m;
    }

    @Override
    public void layerChanged(MapLayerChangedEvent e) {
        String layerName = e.getLayerName();
        GeographyLayer layer = map.getLayer(layerName);
        if (layer instanceof TileLayer) {
            TileLayer tileLayer = (TileLayer) layer;
            int eventType = e.getEventType();
            switch (eventType) {
                case 0:
                    GridBbox mapBounds = map.getExtent();
                    tileLayer.setViewport(map.getViewport());
                    GridBbox layerBounds = tileLayer.getBounds();
                    // A map with no extent yet simply takes the layer's bounds.
                    if (mapBounds == null && layerBounds != null) {
                        map.setExtent(layerBounds);
                    }
                    else if (mapBounds != null && layerBounds != null) {
                        // Takes the smaller minimum and larger maximum on each axis; for example,
                        // map (0,0,10,10) and layer (5,-2,12,8) give (0,-2,12,10).
                        GridBbox combinedBounds = new GridBbox();
                        combinedBounds.setMinx(mapBounds.getMinx() < layerBounds.getMinx() ? mapBounds.getMinx() : layerBounds.getMinx());
                        combinedBounds.setMiny(mapBounds.getMiny() < layerBounds.getMiny() ? mapBounds.getMiny() : layerBounds.getMiny());
                        combinedBounds.setMaxx(mapBounds.getMaxx() < layerBounds.getMaxx() ? layerBounds.getMaxx() : mapBounds.getMaxx());
                        combinedBounds.setMaxy(mapBounds.getMaxy() < layerBounds.getMaxy() ? layerBounds.getMaxy() : mapBounds.getMaxy());
                        // The union equals the map extent only when the layer lies inside it, in
                        // which case only the layer's center is synced and the extent stays.
                        if (combinedBounds.equals(mapBounds)) {
                            tileLayer.setCenter(map.getCenterPoint());
                        }
                        else {
                            // This is the middle of the union; in the example above, (6.0, 4.0).
                            // The layer is recentred only if this matches the map center, but the
                            // map extent is widened in either case.
                            GeoCoordinate layerCenter = new GeoCoordinate(
                                    (combinedBounds.getMinx() + combinedBounds.getMaxx()) / 2.0,
                                    (combinedBounds.getMiny() + combinedBounds.getMaxy()) / 2.0);
                            if (layerCenter.equals(map.getCenterPoint())) {
                                tileLayer.setCenter(layerCenter);
                            }
                            map.setExtent(combinedBounds);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
