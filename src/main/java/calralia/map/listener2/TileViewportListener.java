/*
 * On map events of type 1 from a WMSMap, pushes the map's viewport into every layer, each cast to
 * TileLayer. A layer recomputes its tiles only when the rectangle differs from its current one.
 */
package calralia.map.listener2;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.map.layer.TileLayer;
import calralia.gis.map.WMSMap;

/**
 * This class implements the MapListener interface to listen for map resize
 * events.
 * 
 */

public class TileViewportListener implements MapListener {
    @Override
    public void mapChanged(MapEvent e) {
        Object obj = e.getSource();
        if (obj instanceof WMSMap && 1 == e.getEventType()) {
            WMSMap map = (WMSMap) obj;
            Object[] layers = map.getLayersArray();
            for (int i = 0; i < layers.length; i++) {
                TileLayer layer = (TileLayer) layers[i];
                layer.setViewport(map.getViewport());
            }
        }
    }
}
