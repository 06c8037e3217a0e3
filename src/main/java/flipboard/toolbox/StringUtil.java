/*
 * Formats with the device's default locale, so digits and decimal separators follow it.
 */
package flipboard.toolbox;

import java.util.Locale;

/**
 * String formatting helpers.
 */
public class StringUtil {
    public static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }
}
