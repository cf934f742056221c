package calralia.map;

import java.awt.geom.Rectangle2D;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;
import calralia.gis.map.TilePainter;

/**
 * Holds the centre and zoom of the map before a change and snapshots them after it when
 * constructed. Undo returns the map to the view before, redo to the view after.
 */
public class MapViewUndoEdit extends AbstractUndoableEdit {

    private GeographyMap map;
    private Rectangle2D bounds;
    private GeoCoordinate center;
    private int zoom;
    private GeoCoordinate centerBefore;
    private int zoomBefore;

    /**
     * map must also be a TilePainter, or these casts throw ClassCastException.
     */
    public MapViewUndoEdit(GeographyMap map, GeoCoordinate centerBefore, int zoomBefore) {
        this.map = map;
        this.centerBefore = centerBefore;
        this.zoomBefore = zoomBefore;
        center = ((TilePainter)map).getCenterPoint();
        zoom = ((TilePainter)map).getZoom();
    }

    @Override
    public void redo() throws CannotRedoException {
        // super checks canRedo/canUndo first and throws before the view is touched.
        super.redo();
        restoreView(center, zoom);
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        restoreView(centerBefore, zoomBefore);
    }

    private void restoreView(GeoCoordinate center, int zoom) {
        ((TilePainter)map).setCenterPoint(center);
        ((TilePainter)map).setZoom(zoom);
    }
}
