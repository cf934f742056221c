/*
 * Base for map implementations that runs as a Thread and keeps two pieces of shared state: a list
 * of pan filters that can veto panning, and upper and lower zoom limits. Path length is built here
 * from the point-to-point getDistance overload, which this class leaves to subclasses.
 */
package calralia.map;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calralia.gis.GeographyMap;
import calralia.gis.filter.PanActionFilter;

public abstract class AbstractGeographyMap extends Thread implements GeographyMap {

    private int zoomUpLimit = 20;
    private int zoomLowLimit = 1;

    private List panFilters = new ArrayList();

    @Override
    public void addPanActionFilter(PanActionFilter panFilter) {
        synchronized (panFilters) {
            if (panFilter != null) {
                // Null and duplicate filters are ignored, so each filter is consulted once.
                if (!panFilters.contains(panFilter)) {
                    panFilters.add(panFilter);
                }
            }
        }
    }

    @Override
    public boolean canPan() {
        synchronized (panFilters) {
            for (Iterator iter = panFilters.iterator(); iter.hasNext();) {
                PanActionFilter panFilter = (PanActionFilter) iter.next();
                // Any single veto stops panning, and with no filters canPan is true; filters run
                // while the list lock is held.
                if (!panFilter.shouldPan(this)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public double getDistance(ArrayList geoPointCoords) {
        Object[] pointArrays = geoPointCoords.toArray();
        // An empty list throws here and a single point gives 0; for points A, B, C the result is
        // d(A,B) + d(B,C), so segments of 5 and 6 give 11.
        Point2D tempPoint = (Point2D) geoPointCoords.get(0);
        double pointX = tempPoint.getX(), prePointX;
        double pointY = tempPoint.getY(), prePointY;
        double delta;
        double distance = 0.0;
        int i = 1;
        while (i < pointArrays.length) {
            prePointX = pointX;
            prePointY = pointY;
            tempPoint = (Point2D) pointArrays[i];
            pointX = tempPoint.getX();
            pointY = tempPoint.getY();
            delta = getDistance(prePointX, prePointY, pointX, pointY);
            distance += delta;
            i++;
        }
        return distance;
    }

    @Override
    public void setZoomUpLimit(int zoomUpLimit) {
        this.zoomUpLimit = zoomUpLimit;
    }

    @Override
    public void setZoomLowLimit(int zoomLowLimit) {
        this.zoomLowLimit = zoomLowLimit;
    }

    @Override
    public int getZoomUpLimit() {
        return zoomUpLimit;
    }

    @Override
    public int getZoomLowLimit() {
        return zoomLowLimit;
    }
}
