/*
 * A horizontal, centred, clickable row holding a hidden small indeterminate spinner and a label
 * whose starting text comes from android:text in the layout. showProgress swaps the label for
 * progress text and shows the spinner. hideProgress hides the spinner and puts the saved label
 * back.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A button with a label that can switch to a spinner plus progress text while work runs.
 */
public class IconButton extends LinearLayout {

    private final ProgressBar progressBar;
    private final TextView label;
    /**
     * Holds the label from before progress started; null means no progress text is showing.
     */
    private CharSequence normalText;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            label.setText(a.getText(0));
            a.recycle();
        }
    }

    public void showProgress(String progressText) {
        // Saved only on the first call, so calling showProgress twice in a row still restores the
        // original label rather than the first progress text.
        if (normalText == null) {
            normalText = label.getText();
        }
        label.setText(progressText);
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
        if (normalText != null) {
            label.setText(normalText);
            normalText = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        // Disabled buttons are also drawn at half opacity, in addition to disabling the label.
        setAlpha(enabled ? 1f : 0.5f);
    }
}
