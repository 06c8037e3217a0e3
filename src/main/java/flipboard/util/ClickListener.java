package flipboard.util;

import android.view.View;

/**
 * Makes a whole view fire a ClickSpan.
 */
public class ClickListener implements View.OnClickListener {

    private final ClickSpan span;

    public ClickListener(ClickSpan span) {
        this.span = span;
    }

    @Override
    public void onClick(View view) {
        span.onClick(view);
    }
}
