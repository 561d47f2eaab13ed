// Stands in for the host platform's API: the platform's localized messages.
package com.cydevia.platform.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the texts of message keys, read from the bundle com/cydevia/platform/i18n/messages.
 */
public final class Localization {

    private static final ResourceBundle messages = ResourceBundle.getBundle("com.cydevia.platform.i18n.messages");

    private Localization() {
    }

    /**
     * @return the text of the key, the key itself if it has no text
     */
    public static String getString(String key) {
        try {
            return messages.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * The arguments fill the {0}, {1}, ... places of the text.
     */
    public static String getString(String key, String[] args) {
        return MessageFormat.format(getString(key), (Object[]) args);
    }
}
