package calralia.gis.tile;

import java.awt.geom.Rectangle2D;

import calralia.gis.gadget.GridBbox;

/**
 * One tile of a tiling: its zoom, row and column, its size in pixels, its lon/lat box, its world
 * pixel bounds and the screen location it is drawn at.
 */
public class MapTile {

    private int zoom;
    private int row;
    private int column;
    private int width;
    private int height;
    private GridBbox bbox;
    private Rectangle2D bounds;
    private double x;
    private double y;
    private boolean placed;
    private String format = "png";

    public MapTile(int zoom, int row, int column) {
        this(zoom, row, column, 256, 256);
    }

    public MapTile(int zoom, int row, int column, int width, int height) {
        this.zoom = zoom;
        this.row = row;
        this.column = column;
        this.width = width;
        this.height = height;
    }

    public int getZoom() {
        return zoom;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public GridBbox getBbox() {
        return bbox;
    }

    public void setBbox(GridBbox bbox) {
        this.bbox = bbox;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle2D bounds) {
        this.bounds = bounds;
    }

    /**
     * The screen location of the tile's top-left corner.
     */
    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getPixelX() {
        return x;
    }

    public double getPixelY() {
        return y;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
    }

    public String getFormat() {
        return format;
    }

    /**
     * "zoom/column/row", as the tile is saved.
     */
    public String getTileKey() {
        return zoom + "/" + column + "/" + row;
    }

    public TileCell getCell() {
        return new TileCell(column, row);
    }
}
