package flipboard.gui;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.util.StringUtils;

/**
 * A text view whose text can flow around a box placed at its top start corner.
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
        rawText = text == null ? "" : text;
        super.setText(applyWrap(rawText), type);
    }

    public void setWrapArea(Alignment alignment, int width, int height) {
        wrapAlignment = alignment;
        wrapWidth = width;
        wrapHeight = height;
        super.setText(applyWrap(rawText == null ? "" : rawText), BufferType.SPANNABLE);
    }

    private CharSequence applyWrap(CharSequence text) {
        if (text == null || wrapAlignment == null || wrapWidth <= 0 || wrapHeight <= 0 || text.length() == 0) {
            return text;
        }
        final int lineHeight = Math.max(1, getLineHeight());
        final int lines = (wrapHeight + lineHeight - 1) / lineHeight;
        final int margin = wrapWidth;
        final boolean left = wrapAlignment == Alignment.LEFT;
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new LeadingMarginSpan.LeadingMarginSpan2() {
            @Override
            public int getLeadingMarginLineCount() {
                return lines;
            }

            @Override
            public int getLeadingMargin(boolean first) {
                return first && left ? margin : 0;
            }

            @Override
            public void drawLeadingMargin(android.graphics.Canvas c, android.graphics.Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence t, int start, int end, boolean first, Layout layout) {
            }
        }, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }
}
