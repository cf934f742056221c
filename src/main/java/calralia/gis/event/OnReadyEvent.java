package calralia.gis.event;

import java.util.EventObject;

/**
 * Posted when a tile has been fetched: code 0 when it loaded, 1 when it failed.
 */
public class OnReadyEvent extends EventObject {

    private int code;

    public OnReadyEvent(Object source, int code) {
        super(source);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
