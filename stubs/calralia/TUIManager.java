package calralia;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host application's UI manager, which is not part of this project. It records
 * which predefined properties are to be copied.
 */
public class TUIManager {

    private static final Map<String, Boolean> copiedProperties = new HashMap<String, Boolean>();

    public static void registerPredefinedPropertyCopied(String property, boolean copied) {
        copiedProperties.put(property, Boolean.valueOf(copied));
    }

    public static boolean isPredefinedPropertyCopied(String property) {
        return Boolean.TRUE.equals(copiedProperties.get(property));
    }
}
