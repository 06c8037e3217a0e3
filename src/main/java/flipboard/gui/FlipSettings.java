package flipboard.gui;

/**
 * How a pager flips: direction and animation length.
 */
public class FlipSettings {

    public final boolean vertical;
    public final int flipDurationMs;

    public FlipSettings(boolean vertical, int flipDurationMs) {
        this.vertical = vertical;
        this.flipDurationMs = flipDurationMs;
    }

    public static FlipSettings getDefault() {
        return new FlipSettings(false, 300);
    }
}
