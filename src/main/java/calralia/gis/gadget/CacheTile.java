package calralia.gis.gadget;

/**
 * One entry of a tile export: a box and the zooms, both inclusive, whose tiles are saved.
 */
public class CacheTile {

    private GridBbox bbox;
    private int fromZoom;
    private int toZoom;

    public CacheTile(GridBbox bbox, int fromZoom, int toZoom) {
        this.bbox = bbox;
        this.fromZoom = fromZoom;
        this.toZoom = toZoom;
    }

    public GridBbox getBbox() {
        return bbox;
    }

    public int getFromZoom() {
        return fromZoom;
    }

    public int getToZoom() {
        return toZoom;
    }
}
