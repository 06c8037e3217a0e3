package flipboard.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable text span that hands the click to a listener.
 */
public class ClickSpan extends ClickableSpan {

    private final View.OnClickListener listener;

    public ClickSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick(widget);
    }
}
