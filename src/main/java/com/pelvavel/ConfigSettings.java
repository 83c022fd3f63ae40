/*
 * Server settings as ReadSettings returns them and SaveSettings takes them: each key with its list
 * of values. A key saved with getNoKeyElement() is removed from the server's configuration.
 */
package com.pelvavel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigSettings extends HashMap<String, List<String>> {

    /**
     * The usage detail levels shown in the Pay per use tab, to the values saved as USAGE_LEVEL.
     */
    public static final Map<String, String> USAGE_FORMAT_TYPE_SAVED_PARAM_MAP = Map.of("Normal", "normal", "Extended", "extended");

    public boolean isKeyPresent(String key) {
        return get(key) != null && !get(key).isEmpty();
    }

    public String getSingleResult(String key) {
        return get(key).get(0);
    }

    public static List<String> getNoKeyElement() {
        return Collections.emptyList();
    }

    /**
     * A saved USAGE_LEVEL value back to its detail level; an unknown value is returned as it is.
     */
    public static String translateSavedValueToUsageFormat(String savedValue) {
        for (Map.Entry<String, String> usageFormat : USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.entrySet()) {
            if (usageFormat.getValue().equalsIgnoreCase(savedValue)) {
                return usageFormat.getKey();
            }
        }
        return savedValue;
    }
}
