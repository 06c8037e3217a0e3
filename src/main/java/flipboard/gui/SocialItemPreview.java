/*
 * Builds in code a horizontal row with a square, centre-cropped image on the left and a text
 * column on the right. The column holds a title of up to three lines above a single-line domain.
 * The views are public so callers can fill them.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Preview of the item a comment thread belongs to: image, title and source domain.
 */
public class SocialItemPreview extends LinearLayout {

    public final ImageView imageView;
    public final TextView titleView;
    public final TextView domainView;

    public SocialItemPreview(Context context) {
        this(context, null);
    }

    public SocialItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are given in dp and converted to pixels: at density 2.0 the image is 144 px square
        // and the gap is 24 px.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        int gap = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(gap, gap, gap, gap);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(gap, 0, 0, 0);
        titleView = new TextView(context);
        titleView.setMaxLines(3);
        domainView = new TextView(context);
        domainView.setSingleLine(true);
        texts.addView(titleView);
        texts.addView(domainView);
        // Zero width with weight 1 lets the text column take all the width left after the image
        // and padding.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }
}
