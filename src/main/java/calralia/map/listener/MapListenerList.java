/*
 * Per-instance list of MapListeners with the same add, remove and snapshot rules, delivering each
 * MapEvent in registration order under the list lock.
 */
package calralia.map.listener;

import java.util.ArrayList;
import java.util.List;

import calralia.gis.event.MapEvent;
import calralia.gis.event.MapListener;

public class MapListenerList {

    private List<MapListener> listeners = new ArrayList<MapListener>();

    public MapListenerList() {
    }

    public void fireMapChanged(MapEvent e) {
        synchronized (listeners) {
            // The for-each iterator means a listener that adds or removes listeners inside
            // mapChanged triggers ConcurrentModificationException.
            for (MapListener l : listeners) {
                l.mapChanged(e);
            }
        }
    }

    public void addListener(MapListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MapListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public Object[] getListeners() {
        synchronized (listeners) {
            return listeners.toArray();
        }
    }
}
