/*
 * Extends MaterialEditText with its three standard view constructors and adds no behaviour of its
 * own.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

public class FLEditText extends MaterialEditText {

    public FLEditText(Context context) {
        super(context);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }
}
