/*
 * Per-instance list of MapLayerListeners. Adding skips null and duplicates by equals.
 * fireLayerChanged passes the event to each listener in registration order while holding the list
 * lock, and getListeners returns an array snapshot.
 */
package calralia.map.listener;

import java.util.ArrayList;
import java.util.List;

import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;

public class MapLayerListenerList {

    private List<MapLayerListener> listeners = new ArrayList<MapLayerListener>();

    public MapLayerListenerList() {
    }

    public void addListener(MapLayerListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MapLayerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void fireLayerChanged(MapLayerChangedEvent e) {
        synchronized (listeners) {
            // The size is read once before the loop. A listener that removes entries during
            // layerChanged can make get run past the end of the list.
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                MapLayerListener listener = listeners.get(i);
                listener.layerChanged(e);
            }
        }
    }

    public Object[] getListeners() {
        synchronized (listeners) {
            return listeners.toArray();
        }
    }
}
