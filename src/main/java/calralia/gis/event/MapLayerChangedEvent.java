package calralia.gis.event;

/**
 * A change of a map's layers: one layer named by its URL, or several named together.
 */
public class MapLayerChangedEvent {

    private String layerName;
    private String[] layerNames;
    private int eventType;

    public MapLayerChangedEvent(String layerName, int eventType) {
        this.layerName = layerName;
        this.eventType = eventType;
    }

    public MapLayerChangedEvent(String[] layerNames, int eventType) {
        this.layerNames = layerNames;
        this.eventType = eventType;
    }

    public String getLayerName() {
        return layerName;
    }

    public String[] getLayerNames() {
        return layerNames;
    }

    public int getEventType() {
        return eventType;
    }
}
