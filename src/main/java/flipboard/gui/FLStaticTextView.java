/*
 * Keeps the unwrapped text and, when a LEFT wrap area of positive size is set, inserts line breaks
 * so the lines beside that area fit its width. Every text change and every setWrapArea call
 * rebuilds the shown text from the stored raw text.
 */
package flipboard.gui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.util.StringUtils;

/**
 * A text view whose text can flow around a box placed at its top end corner.
 */
public class FLStaticTextView extends TextView {

    public enum Alignment { LEFT, RIGHT }

    private CharSequence rawText;
    private Alignment wrapAlignment;
    private int wrapWidth;
    private int wrapHeight;

    public FLStaticTextView(Context context) {
        super(context);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text, String language) {
        int direction = StringUtils.getTextDirection(language);
        setTextDirection(direction == View.LAYOUT_DIRECTION_RTL ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        setLayoutDirection(direction);
        setText(text);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Saved unwrapped so that a later setWrapArea starts from the original text, not from text
        // with breaks already added.
        rawText = text == null ? "" : text;
        super.setText(applyWrap(rawText), type);
    }

    public void setWrapArea(Alignment alignment, int width, int height) {
        wrapAlignment = alignment;
        wrapWidth = width;
        wrapHeight = height;
        // Calls super directly so that rawText stays the unwrapped version.
        super.setText(applyWrap(rawText == null ? "" : rawText), BufferType.SPANNABLE);
    }

    private CharSequence applyWrap(CharSequence text) {
        if (text == null || wrapAlignment != Alignment.LEFT || wrapWidth <= 0 || wrapHeight <= 0 || text.length() == 0) {
            return text;
        }
        final int lineHeight = Math.max(1, getLineHeight());
        // Counts the lines beside the box, rounded up: a height of 100 with a line height of 40
        // gives 3.
        final int lines = (wrapHeight + lineHeight - 1) / lineHeight;
        // The lines beside the box keep to the wrap width: they end where a layout that wide breaks
        // them, and the lines below take the full width.
        StaticLayout beside = StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), wrapWidth).build();
        SpannableStringBuilder wrapped = new SpannableStringBuilder(text);
        for (int line = Math.min(lines, beside.getLineCount() - 1) - 1; line >= 0; line--) {
            // Lines that already end in a newline need no break added.
            if (text.charAt(beside.getLineEnd(line) - 1) != '\n') {
                wrapped.insert(beside.getLineEnd(line), "\n");
            }
        }
        return wrapped;
    }
}
