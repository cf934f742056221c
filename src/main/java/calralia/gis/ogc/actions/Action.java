package calralia.gis.ogc.actions;

/**
 * One action of a WFS transaction, such as an update or a delete, written by the caller.
 */
public interface Action {

    /**
     * The action's XML, placed as it is inside the transaction.
     */
    String getActionWFS();
}
