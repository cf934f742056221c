package calralia.map;

import java.awt.geom.Rectangle2D;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;
import calralia.gis.map.TilePainter;

/**
 * Snapshots the centre and zoom of the map when constructed. Both undo and redo return the map to
 * this one snapshot.
 */
public class MapViewUndoEdit extends AbstractUndoableEdit {

    private GeographyMap map;
    private Rectangle2D bounds;
    private GeoCoordinate center;
    private int zoom;

    /**
     * map must also be a TilePainter, or these casts throw ClassCastException.
     */
    public MapViewUndoEdit(GeographyMap map) {
        this.map = map;
        center = ((TilePainter)map).getCenterPoint();
        zoom = ((TilePainter)map).getZoom();
    }

    @Override
    public void redo() throws CannotRedoException {
        // super checks canRedo/canUndo first and throws before the view is touched.
        super.redo();
        restoreView();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        restoreView();
    }

    private void restoreView() {
        ((TilePainter)map).setCenterPoint(center);
        ((TilePainter)map).setZoom(zoom);
    }
}
