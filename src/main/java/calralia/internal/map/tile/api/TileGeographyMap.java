package calralia.internal.map.tile.api;

import calralia.gis.GeographyMap;

/**
 * A map drawn from tile layers.
 */
public interface TileGeographyMap extends GeographyMap {
}
