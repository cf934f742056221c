package calralia.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host application's toolbar factory, which is not part of this project. It
 * records the registered button classes by key and the toolbars by name.
 */
public class NetworkToolBarFactory {

    private static final Map<String, Class> buttons = new HashMap<String, Class>();
    private static final Map<String, String[]> toolbars = new HashMap<String, String[]>();

    public static void registerButton(String key, Class buttonClass) {
        buttons.put(key, buttonClass);
    }

    public static void registerToolbar(String name, String[] buttonKeys) {
        toolbars.put(name, buttonKeys);
    }

    public static Class getButton(String key) {
        return buttons.get(key);
    }

    public static String[] getToolbar(String name) {
        return toolbars.get(name);
    }
}
