/*
 * Process-wide static registry of ChangeHandlers. Adding ignores null and handlers already present
 * by equals. fireChanged calls each handler in registration order while holding the list's lock,
 * and getListeners returns an array snapshot.
 */
package calralia.map.listener;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {

    private static List<ChangeHandler> listeners = new ArrayList<ChangeHandler>();

    public static void addListener(ChangeHandler changeHandler) {
        synchronized (listeners) {
            if (changeHandler != null && !listeners.contains(changeHandler)) {
                listeners.add(changeHandler);
            }
        }
    }

    public static void removeListener(ChangeHandler changeHandler) {
        synchronized (listeners) {
            listeners.remove(changeHandler);
        }
    }

    public static void fireChanged(Counter counter) {
        synchronized (listeners) {
            int size = listeners.size();
            // The size is read once before the loop, so handlers must not remove listeners during
            // dispatch.
            for (int i = 0; i < size; i++) {
                ChangeHandler handler = listeners.get(i);
                handler.handle(counter);
            }
        }
    }

    public static Object[] getListeners() {
        synchronized (listeners) {
            return listeners.toArray();
        }
    }
}
