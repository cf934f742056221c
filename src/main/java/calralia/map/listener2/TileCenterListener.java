/*
 * On map events of type 2 from a WMSMap, copies the map's center point into every layer. The cast
 * requires every layer to be a TileLayer, and each layer rebuilds its tiles only if the center
 * differs.
 */
package calralia.map.listener2;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.map.layer.TileLayer;
import calralia.gis.map.WMSMap;

public class TileCenterListener implements MapListener {

    /**
     * Sent when the Map Panel scrolls.
     * 
     * @see MapEvent
     * @see MapListener
     * @param e
     *            MapEvent
     */
    @Override
    public void mapChanged(MapEvent e) {
        Object obj = e.getSource();
        if (obj instanceof WMSMap && 2 == e.getEventType()) {
            WMSMap map = (WMSMap) obj;

            Object[] layers = map.getLayersArray();
            for (int i = 0; i < layers.length; i++) {
                TileLayer layer = (TileLayer) layers[i];
                layer.setCenter(map.getCenterPoint());
            }
        }
    }
}
