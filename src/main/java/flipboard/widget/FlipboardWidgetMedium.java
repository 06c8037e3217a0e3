/*
 * Medium widget: the small widget's behaviour with the appwidget_medium layout.
 */
package flipboard.widget;

import flipboard.app.R;

/**
 * The medium home-screen widget.
 */
public class FlipboardWidgetMedium extends FlipboardWidgetSmall {

    public FlipboardWidgetMedium() {
        super(R.layout.appwidget_medium);
    }
}
