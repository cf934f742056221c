/*
 * Receives a MapEvent carrying the change type and optional values.
 */
package calralia.gis.event;

public interface MapListener {
    void mapChanged(MapEvent e);
}
