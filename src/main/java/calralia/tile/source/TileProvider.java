package calralia.tile.source;

import calralia.gis.gadget.GridBbox;
import calralia.gis.tile.MapTile;

/**
 * A source of map tiles and the tiling it uses.
 */
public interface TileProvider {

    /**
     * The corner tile indices count from: 0 the north-west of a Web Mercator world, 1 the
     * south-west of a lon/lat world twice as wide as high.
     */
    int getOriginCorner();

    /**
     * [min column, min row, max column, max row] of the tiles covering the box at the zoom, the
     * whole world for a null box.
     */
    int[] computeTileRange(int zoom, GridBbox bbox);

    /**
     * [zoom, column, row]: the folders and file a tile is saved under.
     */
    int[] tileIndices(MapTile tile);
}
