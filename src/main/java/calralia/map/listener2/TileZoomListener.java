/*
 * On map events of type 3 from a WMSMap, calls TileIcons.clear() first and then sets the map's
 * zoom on every layer, each cast to TileLayer; a layer whose zoom is unchanged does nothing.
 */
package calralia.map.listener2;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;
import calralia.map.impl.tile.icon.TileIcons;
import calralia.map.layer.TileLayer;
import calralia.gis.map.WMSMap;

/**
 * 更新图片缩放等级变化时,重新计算显示位置
 * 
 */

public class TileZoomListener implements MapListener {
    @Override
    public void mapChanged(MapEvent e) {
        Object obj = e.getSource();
        if (obj instanceof WMSMap && 3 == e.getEventType()) {
            WMSMap map = (WMSMap) obj;
            TileIcons.clear();
            Object[] layers = map.getLayersArray();
            for (int i = 0; i < layers.length; i++) {
                TileLayer layer = (TileLayer) layers[i];
                layer.setZoom(map.getZoom());
            }
        }
    }
}
