/*
 * Two pure static helpers: clamping a float to a range and a null-or-empty check.
 */
package flipboard.toolbox;

/**
 * Small numeric helpers.
 */
public class MathUtil {
    public static float clamp(float value, float min, float max) {
        // If min exceeds max the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
