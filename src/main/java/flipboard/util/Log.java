/*
 * Wraps android.util.Log with a per-logger tag and an on/off switch fixed at construction. Debug,
 * info and warning are dropped when the logger is disabled, while error writes regardless of the
 * switch. ErrorLogger is a static front for one enabled logger tagged "error".
 */
package flipboard.util;

import java.util.Locale;

/**
 * A named logger writing to the Android log; messages use String.format placeholders.
 */
public class Log {
    public static final boolean DEFAULT = true;
    public static final Log main = new Log("main", true);

    private final String name;
    private final boolean enabled;

    private Log(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public static Log getLog(String name) {
        return new Log(name, DEFAULT);
    }

    public static Log getLog(boolean enabled, String name) {
        return new Log(name, enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * With no arguments the format string is logged as is, so a stray '%' in a plain message
     * cannot make String.format throw, and a null fmt becomes "null". Locale.US keeps formatted
     * numbers the same whatever the device locale.
     */
    private static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(fmt) : String.format(Locale.US, fmt, args);
    }

    public void debug(String fmt, Object... args) {
        if (enabled) android.util.Log.d(name, format(fmt, args));
    }

    public void info(String fmt, Object... args) {
        if (enabled) android.util.Log.i(name, format(fmt, args));
    }

    public void warning(String fmt, Object... args) {
        if (enabled) android.util.Log.w(name, format(fmt, args));
    }

    public void error(Throwable t) {
        android.util.Log.e(name, String.valueOf(t.getMessage()), t);
    }

    /** Log for errors that are handled but worth noting. */
    public static class ErrorLogger {
        private static final Log log = new Log("error", true);

        public static void log(Throwable t) {
            log.error(t);
        }

        public static void warning(String fmt, Object... args) {
            log.warning(fmt, args);
        }
    }
}
