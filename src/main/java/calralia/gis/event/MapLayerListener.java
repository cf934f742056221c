/*
 * Receives a MapLayerChangedEvent naming one layer or several.
 */
package calralia.gis.event;

public interface MapLayerListener {
    void layerChanged(MapLayerChangedEvent e);
}
