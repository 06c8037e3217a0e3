package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose drawable takes a tint (e.g. a selected or disabled state color).
 */
public class FLChameleonImageView extends ImageView {

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
