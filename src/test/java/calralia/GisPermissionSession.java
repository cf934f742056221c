package calralia;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Tests begin behind the GIS licence check: once, before any test runs, the licence query answers
 * yes while the two gated classes load, and the answer ends with this block.
 */
public class GisPermissionSession implements LauncherSessionListener {

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try (MockedStatic<CalraLiaUtil> licence = Mockito.mockStatic(CalraLiaUtil.class)) {
            licence.when(CalraLiaUtil::isPermissionGIS).thenReturn(true);
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class.forName("calralia.gis.map.WMSMap", true, loader);
            Class.forName("calralia.gis.tile.WebMercatorUtil", true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
