/*
 * Gives every visible text of the client, and the client's version, from the ApplicationResources
 * properties bundle beside this class.
 */
package com.pelvavel;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ApplicationResourcesBundle {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.pelvavel.ApplicationResources");

    public static String getText(String key) {
        return bundle.getString(key);
    }

    /**
     * The text is a MessageFormat pattern whose {0}, {1}, ... take the arguments.
     */
    public static String getText(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    public static String getVersion() {
        return bundle.getString("application.version");
    }
}
