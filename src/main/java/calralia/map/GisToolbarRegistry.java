/*
 * Configures the GIS client when the class is first initialised: it marks two property groups as
 * copied, turns off logging for a set of GeoTools packages, registers the GIS button classes under
 * string keys and lists them in order as a named toolbar, then sets the zoom-out step. The empty
 * init method lets callers force that static block to run, since invoking a static method
 * initialises the class. Everything done here is global and happens once per class loader.
 */
package calralia.map;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import calralia.TUIManager;
import calralia.gis.CalraLiaGisConst;
import calralia.gis.gadget.actionbuttons.GisDistanceButton;
import calralia.gis.gadget.actionbuttons.GisMagnifierButton;
import calralia.gis.gadget.actionbuttons.GisNetworkDefaultButton;
import calralia.gis.gadget.actionbuttons.GisNetworkPanButton;
import calralia.gis.gadget.actionbuttons.GisNetworkZoomBackButton;
import calralia.gis.gadget.actionbuttons.GisNetworkZoomInButton;
import calralia.gis.gadget.actionbuttons.GisNetworkZoomOutButton;
import calralia.gis.gadget.actionbuttons.GisNetworkZoomResetButton;
import calralia.gis.gadget.actionbuttons.GisOverviewButton;
import calralia.network.NetworkToolBarFactory;

public class GisToolbarRegistry {

    /**
     * Logger names whose level the static block sets to OFF.
     */
    private static String[] geotoolsPackages = {
        "org.geotools.renderer.lite.RendererUtilities",
        "org.geotools.referencing.factory",
        "org.geotools.core",
        "org.geotools.data.shapefile",
        "org.geotools.resources",
        "org.geotools.data",
        "org.geotools.renderer.lite.StyledShapePainter",
        "org.geotools.util",
        "org.geotools.styling",
        "org.geotools.data.data",
        "org.geotools.map",
        "org.geotools.metadata",
        "org.geotools.filter.function",
        "org.geotools.rendering",
        "org.geotools.factory",
        "org.geotools.filter"
    };

    /**
     * LogManager holds loggers weakly and a collected logger loses its level, so the silenced
     * ones are kept here.
     */
    private static final List<Logger> silencedLoggers = new ArrayList<Logger>();

    static {
        TUIManager.registerPredefinedPropertyCopied("all.clientproperties", true);
        TUIManager.registerPredefinedPropertyCopied("all.userproperties", true);

        // set geotools packages log level to OFF.
        for (int i = 0; i < geotoolsPackages.length; ++i) {
            // The logger is put in the list before its level is changed, so the second getLogger
            // call returns the same held instance.
            silencedLoggers.add(Logger.getLogger(geotoolsPackages[i]));
            Logger.getLogger(geotoolsPackages[i]).setLevel(Level.OFF);
        }

        // registry network toolbar buttons to network toolbar factory
        NetworkToolBarFactory.registerButton("GisDefault", GisNetworkDefaultButton.class);
        NetworkToolBarFactory.registerButton("GisPan", GisNetworkPanButton.class);
        NetworkToolBarFactory.registerButton("GisZoomin", GisNetworkZoomInButton.class);
        NetworkToolBarFactory.registerButton("GisZoomout", GisNetworkZoomOutButton.class);
        NetworkToolBarFactory.registerButton("GisReset", GisNetworkZoomResetButton.class);
        NetworkToolBarFactory.registerButton("GisZoomback", GisNetworkZoomBackButton.class);
        NetworkToolBarFactory.registerButton("GisDistanceButton", GisDistanceButton.class);
        NetworkToolBarFactory.registerButton("GisZoomback", GisNetworkZoomBackButton.class);
        NetworkToolBarFactory.registerButton("GisOverview", GisOverviewButton.class);
        NetworkToolBarFactory.registerButton("LOUPE", GisMagnifierButton.class);

        // The array order is the button order of the TileGisClientToolbar; each entry is a key
        // looked up in the factory, and Print, PrintPreview and ExportImage are not registered in
        // this block.
        NetworkToolBarFactory.registerToolbar("TileGisClientToolbar",
                new String[]{
                    "GisDefault",
                    "GisZoomin",
                    "GisZoomout",
                    "GisReset",
                    "GisZoomback",
                    "GisPan",
                    "GisOverview",
                    "Print",
                    "PrintPreview",
                    "ExportImage",
                    "LOUPE",
                    "GisDistanceButton"
                });

        // Assigned to a shared field on class load, so it replaces any earlier value.
        CalraLiaGisConst.ZOOMOUT_STEP_SCALE = 5.0;
    }

    /**
     * Init geographic network toolbar buttons.
     */
    public static void init() {
    }
}
