package calralia.gis.gadget;

/**
 * What a service's capabilities tell of one layer: its name, its lat/lon box, its bounding box in
 * its own SRS, its style and its SRS.
 */
public class WMSLayerInfo {

    private String layerName;
    private GridBbox latlonBox;
    private GridBbox boundingBox;
    private String styleName;
    private String srs;

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public GridBbox getLatlonBox() {
        return latlonBox;
    }

    public void setLatlonBox(GridBbox latlonBox) {
        this.latlonBox = latlonBox;
    }

    public GridBbox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(GridBbox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getSrs() {
        return srs;
    }

    public void setSrs(String srs) {
        this.srs = srs;
    }
}
