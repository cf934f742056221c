package calralia.gis.filter;

import calralia.gis.GeographyMap;

/**
 * Asked before a map is panned; returning false forbids the pan.
 */
public interface PanActionFilter {
    boolean shouldPan(GeographyMap map);
}
