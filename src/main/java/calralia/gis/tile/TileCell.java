package calralia.gis.tile;

/**
 * The column and row of a tile, used as a map key.
 */
public class TileCell {

    private int x;
    private int y;

    public TileCell(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TileCell) {
            TileCell o = (TileCell) obj;
            return x == o.x && y == o.y;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }
}
