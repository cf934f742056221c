package calralia.gis.event;

import java.util.EventObject;

/**
 * A change of a map. The event type tells what changed; the old and new values are set only by
 * the events that carry them.
 */
public class MapEvent extends EventObject {

    private int eventType;
    private Object oldValue;
    private Object newValue;

    public MapEvent(Object source, int eventType) {
        this(source, eventType, null, null);
    }

    public MapEvent(Object source, int eventType, Object oldValue, Object newValue) {
        super(source);
        this.eventType = eventType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getEventType() {
        return eventType;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
