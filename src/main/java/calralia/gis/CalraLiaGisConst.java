package calralia.gis;

/**
 * Values shared by every GIS map in the JVM.
 */
public class CalraLiaGisConst {

    /**
     * The factor a zoom-out step scales the view by.
     */
    public static double ZOOMOUT_STEP_SCALE = 2.0;
}
