/*
 * Zooms a tile map with the mouse wheel while keeping the geographic point under the cursor at the
 * same screen pixel. It does nothing unless the global "enable.wheel.zoom" setting and the map's
 * own wheel-zoom flag are both on. It sets the map mode by zoom direction for the zoom itself and
 * restores the earlier mode afterwards.
 */
package calralia.map.listener2;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;
import calralia.gis.GisManager;
import calralia.gis.tile.WebMercatorUtil;
import calralia.gis.map.TilePainter;

public class MapWheelZoomListener implements MouseWheelListener {
    private GeographyMap map;

    public MapWheelZoomListener(GeographyMap map) {
        this.map = map;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (!GisManager.getBoolean("enable.wheel.zoom")) {
            return;
        }

        int modeBackup = map.getMapMode();
        if (map instanceof TilePainter) {
            TilePainter tp = (TilePainter) map;
            if (!tp.isEnableMouseWheelZoom()) {
                return;
            }
            int currentZoom = tp.getZoom();
            // A negative rotation raises the zoom; for example, zoom 10 with rotation -1 becomes
            // 11, and with rotation 2 becomes 8.
            int newZoom = currentZoom - e.getWheelRotation();

            if (newZoom <= currentZoom) {
                map.setMapMode(1);
            } else {
                map.setMapMode(0);
            }

            zoomAt(e.getPoint(), newZoom);
        }
        map.setMapMode(modeBackup);
    }

    private GeoCoordinate toCoordinate(Point2D p) {
        return WebMercatorUtil.rectPixelToCoordinate(p.getX(), p.getY(), map.getViewportBounds(), map.getZoom(), map.getProjectionType());
    }

    /**
     * The cursor's coordinate is read at the old zoom, before setZoom, and its pixel offset from
     * the viewport middle is kept. After the zoom, that coordinate is projected at the new zoom,
     * shifted by the offset, and made the new center. For example, an 800x600 viewport with the
     * cursor at (500,200) gives offsets -100 and 100. The y offset is flipped for any projection
     * type other than 0, and an undo entry is added only when setZoom reports success.
     */
    private void zoomAt(Point2D focus, int newZoom) {
        int projType = map.getProjectionType();
        GeoCoordinate pc = toCoordinate(focus);
        Point2D center = new Point2D.Double(
            map.getViewport().getWidth() / 2.0D,
            map.getViewport().getHeight() / 2.0D);

        double xDiff = center.getX() - focus.getX();
        double yDiff = center.getY() - focus.getY();
        if (map.setZoom(newZoom)) {
            Point2D loc = WebMercatorUtil.coordinateToPixelZoom(pc, newZoom, projType);
            int sign = (projType == 0) ? 1 : -1;
            map.setCenterPoint(WebMercatorUtil.pixelToCoordinateZoom(loc.getX() + xDiff, loc.getY() + sign * yDiff, newZoom, projType));
            //新增未撤销事件..
            map.addBackAndForwardTask();
        }
    }
}
