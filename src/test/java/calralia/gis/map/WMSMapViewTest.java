/*
 * Checks the view geometry of a WMSMap with no layers, which uses the lon/lat tiling: converting
 * coordinates, the map area, panning, zoom limits and levels, pan filters, distance, wheel zoom
 * with back and forward, and the change of projection when an XYZ layer is added.
 */
package calralia.gis.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.gis.event.MapEvent;
import calralia.gis.filter.PanActionFilter;
import calralia.gis.gadget.GridBbox;
import calralia.map.listener2.MapWheelZoomListener;

class WMSMapViewTest {

    @Test
    void viewportCentreAndZoomPlaceCoordinatesAndTellListeners() {
        WMSMap map = new WMSMap();
        List<MapEvent> events = new ArrayList<MapEvent>();
        map.addMapListener(events::add);
        map.setViewport(new Rectangle(0, 0, 400, 200));
        map.setCenterPoint(10, 20);
        // true when the zoom changes, false when it is already 3.
        assertTrue(map.setZoom(3));
        assertFalse(map.setZoom(3));

        // The centre point maps to the viewport centre (200, 100), and back again.
        assertArrayEquals(new double[]{200, 100}, map.getXY(10, 20), 1e-9);
        assertArrayEquals(new double[]{10, 20}, map.getLL(200, 100), 1e-9);
        // zoom 3 of the lon/lat tiling: 22.5 degrees a 256 px tile
        Rectangle2D area = map.getMapArea();
        // Width is 400 px at 22.5/256 degrees per pixel, about 35.16 degrees.
        assertEquals(400 * 22.5 / 256, area.getWidth(), 1e-9);
        assertEquals(200 * 22.5 / 256, area.getHeight(), 1e-9);
        assertEquals(area, map.getWindow());

        // Panning by 256 px, one tile, moves the centre 22.5 degrees west.
        map.panBy(256, 0);
        assertEquals(10 - 22.5, map.getCenterPoint().getLongitude(), 1e-9);
        assertEquals(20, map.getCenterPoint().getLatitude(), 1e-9);

        int[] types = events.stream().mapToInt(MapEvent::getEventType).toArray();
        // Event types: 1 viewport, 2 centre, 3 zoom, 2 pan; the second setZoom(3) fires nothing.
        assertArrayEquals(new int[]{1, 2, 3, 2}, types);
        assertEquals(0, events.get(2).getOldValue());
        assertEquals(3, events.get(2).getNewValue());

        map.setExtent(new GridBbox(0, 0, 40, 10));
        map.setZoomLowLimit(2);
        // reset centres on the middle of the extent, (20, 5), and zooms to the low limit 2.
        map.reset();
        assertEquals(new GeoCoordinate(20, 5), map.getCenterPoint());
        assertEquals(2, map.getZoom());
    }

    @Test
    void zoomStaysWithinItsLimitsAndSnapsToZoomLevelsInTheDirectionOfTravel() {
        WMSMap map = new WMSMap();
        map.setViewport(new Rectangle(0, 0, 100, 100));
        map.setCenterPoint(0, 0);
        // 21 is refused, 0 changes nothing, and 20 is accepted.
        assertFalse(map.setZoom(21));
        assertFalse(map.setZoom(0));
        assertTrue(map.setZoom(20));

        int[] levels = {8, 3, 5};
        // setZoomLevels sorts the given array in place and takes its first and last values as the
        // limits.
        map.setZoomLevels(levels);
        assertArrayEquals(new int[]{3, 5, 8}, levels);
        assertEquals(3, map.getZoomLowLimit());
        assertEquals(8, map.getZoomUpLimit());
        assertTrue(map.setZoom(5));
        // 6 is not a level, so going up from 5 it snaps to 8; 4 going down from 8 snaps to 3.
        assertTrue(map.setZoom(6));
        assertEquals(8, map.getZoom());
        assertTrue(map.setZoom(4));
        assertEquals(3, map.getZoom());
        // 9 is above the new upper limit 8.
        assertFalse(map.setZoom(9));
    }

    @Test
    void panFiltersVetoPansAndPolylineLengthSumsItsSegments() {
        WMSMap map = new WMSMap();
        assertTrue(map.canPan());
        int[] asked = new int[1];
        boolean[] allow = {true};
        PanActionFilter filter = m -> {
            asked[0]++;
            return allow[0];
        };
        map.addPanActionFilter(filter);
        // A filter added twice and a null filter are ignored, so canPan asks the filter once.
        map.addPanActionFilter(filter);
        map.addPanActionFilter(null);
        assertTrue(map.canPan());
        assertEquals(1, asked[0]);
        allow[0] = false;
        assertFalse(map.canPan());

        ArrayList points = new ArrayList(Arrays.asList(new Point2D.Double(0, 0), new Point2D.Double(1, 0), new Point2D.Double(1, 1)));
        // Two one-degree segments, along the equator and along a meridian, each 111319.49 m, one
        // degree of a 6378137 m radius.
        assertEquals(2 * 111319.49, map.getDistance(points), 0.1);
    }

    @Test
    void wheelZoomKeepsThePointUnderThePointerAndBackAndForwardReturnToEachSide() {
        WMSMap map = new WMSMap();
        map.setViewport(new Rectangle(0, 0, 400, 200));
        map.setCenterPoint(10, 20);
        map.setZoom(5);
        GeoCoordinate before = map.getCenterPoint();
        double[] underPointer = map.getLL(100, 50);

        JPanel component = new JPanel();
        // Wheel rotation -1 at (100, 50) zooms in one level, about that point.
        new MapWheelZoomListener(map).mouseWheelMoved(new MouseWheelEvent(component, MouseWheelEvent.MOUSE_WHEEL,
                0, 0, 100, 50, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
        assertEquals(6, map.getZoom());
        // Tolerance of one pixel at zoom 6: 360 degrees over 2 × 64 tiles of 256 px, 360/32768.
        assertArrayEquals(underPointer, map.getLL(100, 50), 360.0 / (512 * 64));
        GeoCoordinate after = map.getCenterPoint();

        assertTrue(map.canGoBack());
        // goBack returns to zoom 5 and the old centre; goForward then restores zoom 6 and the
        // centre after the wheel zoom.
        map.goBack();
        assertEquals(5, map.getZoom());
        assertEquals(before, map.getCenterPoint());
        map.goForward();
        assertEquals(6, map.getZoom());
        assertEquals(after, map.getCenterPoint());
    }

    @Test
    void addingALayerOfAnotherProjectionRefreshesTheViewportBounds() {
        WMSMap map = new WMSMap();
        map.setViewport(new Rectangle(0, 0, 400, 200));
        map.setCenterPoint(0, 0);
        map.setZoom(2);
        // A type 9 layer switches the map to projection 0, and the bounds are recomputed, so the
        // centre (0, 0) stays at the viewport centre.
        map.addLayer("http://127.0.0.1:1/{z}/{x}/{y}.png", 9, "xyz");
        assertEquals(0, map.getProjectionType());
        assertArrayEquals(new double[]{200, 100}, map.getXY(0, 0), 1e-9);
    }
}
