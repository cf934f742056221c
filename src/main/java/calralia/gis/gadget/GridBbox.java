/*
 * A mutable box of four doubles whose width and height are derived as maximum minus minimum.
 * Nothing keeps a minimum below its maximum, so a reversed box yields negative sizes.
 */
package calralia.gis.gadget;

/**
 * A box given by its minimum and maximum x and y. Depending on its user it holds degrees or tile
 * indices. Two boxes are equal when all four values are equal.
 */
public class GridBbox {

    private double minx;
    private double miny;
    private double maxx;
    private double maxy;

    /**
     * The default box has all four values 0, so its width and height are 0.
     */
    public GridBbox() {
    }

    public GridBbox(double minx, double miny, double maxx, double maxy) {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
    }

    public double getMinx() {
        return minx;
    }

    public void setMinx(double minx) {
        this.minx = minx;
    }

    public double getMiny() {
        return miny;
    }

    public void setMiny(double miny) {
        this.miny = miny;
    }

    public double getMaxx() {
        return maxx;
    }

    public void setMaxx(double maxx) {
        this.maxx = maxx;
    }

    public double getMaxy() {
        return maxy;
    }

    public void setMaxy(double maxy) {
        this.maxy = maxy;
    }

    /**
     * For the box (2, 3, 10, 7), width is 10 - 2 = 8 and height is 7 - 3 = 4.
     */
    public double getWidth() {
        return maxx - minx;
    }

    public double getHeight() {
        return maxy - miny;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GridBbox) {
            GridBbox o = (GridBbox) obj;
            // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0.
            return Double.compare(minx, o.minx) == 0 && Double.compare(miny, o.miny) == 0
                    && Double.compare(maxx, o.maxx) == 0 && Double.compare(maxy, o.maxy) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Every setter changes this hash, so a box must not be changed while it is a key in a
        // hash-based collection.
        return ((Double.hashCode(minx) * 31 + Double.hashCode(miny)) * 31 + Double.hashCode(maxx)) * 31 + Double.hashCode(maxy);
    }

    @Override
    public String toString() {
        // Gives the order minx, miny, maxx, maxy, e.g. "2.0,3.0,10.0,7.0".
        return minx + "," + miny + "," + maxx + "," + maxy;
    }
}
