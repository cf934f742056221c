package calralia.gis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * The GIS settings of the process, each a typed value with a default. getDefaultSetting gives the
 * raw value; the typed readers give false, 0 or null when the value is missing or of another type.
 */
public class GisManager {

    private static final Map<String, Object> settings = new HashMap<String, Object>();

    static {
        settings.put("export.cache.failure.info", Boolean.FALSE);
        settings.put("export.all.cache.info", Boolean.FALSE);
        // CacheExportThread divides the delay by up to 9, so 9 ms or more keeps a pause.
        settings.put("vampire.delay", Integer.valueOf(10));
        settings.put("cache.times", Integer.valueOf(3));
        settings.put("enable.wheel.zoom", Boolean.TRUE);
        settings.put("bingmap.locale", "en");
        settings.put("tile.grid.visible", Boolean.FALSE);
        settings.put("tile.grid.color", Color.GRAY);
        settings.put("tile.grid.tiletips.visible", Boolean.FALSE);
        settings.put("tile.grid.tiletips.color", Color.RED);
        settings.put("GeoServer.cached", "GeoServer cached layer");
        settings.put("grid.visible", Boolean.FALSE);
        settings.put("grid.color", Color.LIGHT_GRAY);
        settings.put("grid.stroke", new BasicStroke(0.5f));
        settings.put("grid.horizontal.num", Integer.valueOf(10));
        settings.put("grid.vertical.num", Integer.valueOf(10));
        settings.put("decimal.precision", Integer.valueOf(2));
        settings.put("wfs.url", null);
        settings.put("wfs.layername", null);
        settings.put("show.cache.progress", Boolean.TRUE);
        settings.put("map.backandforward.limit", Integer.valueOf(20));
    }

    public static Object getDefaultSetting(String key) {
        synchronized (settings) {
            return settings.get(key);
        }
    }

    public static void setDefaultSetting(String key, Object value) {
        synchronized (settings) {
            settings.put(key, value);
        }
    }

    public static boolean getBoolean(String key) {
        Object value = getDefaultSetting(key);
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    public static int getInt(String key) {
        Object value = getDefaultSetting(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static String getString(String key) {
        Object value = getDefaultSetting(key);
        return value instanceof String ? (String) value : null;
    }

    public static Color getColor(String key) {
        Object value = getDefaultSetting(key);
        return value instanceof Color ? (Color) value : null;
    }

    /**
     * How many views a map keeps for going back and forward.
     */
    public static int getRegisteredMapBackAndForwardLimit() {
        return getInt("map.backandforward.limit");
    }
}
