package calralia.gis.gadget.actionbuttons;

import javax.swing.JButton;

/**
 * A GIS toolbar button; the host's toolbar factory creates it from its registered class.
 */
public class GisNetworkZoomBackButton extends JButton {
}
