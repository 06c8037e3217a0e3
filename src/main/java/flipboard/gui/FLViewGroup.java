/*
 * Makes every child carry MarginLayoutParams and gives subclasses helpers to measure children with
 * their margins and to place one child at a time against a left, top or bottom edge. Each placing
 * helper returns the space the child took, margins included. A subclass can sum these returns to
 * step along a row or column; null and GONE children take 0.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup with margin-aware helpers for measuring and placing children by hand.
 */
public abstract class FLViewGroup extends ViewGroup {

    public FLViewGroup(Context context) {
        super(context);
    }

    public FLViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML read their margins into MarginLayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Existing margins are copied; plain params get zero margins.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other types makes the framework convert them through generateLayoutParams
        // before the child is added.
        return p instanceof MarginLayoutParams;
    }

    protected void measureChildView(View child, int widthMeasureSpec, int heightMeasureSpec) {
        // GONE children are not measured and keep their last measured size, which the width and
        // height helpers ignore by returning 0.
        if (child.getVisibility() != GONE) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    private static MarginLayoutParams margins(View child) {
        LayoutParams lp = child.getLayoutParams();
        // Falls back to zero margins for params of another type.
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : new MarginLayoutParams(0, 0);
    }

    public static int getMeasuredWidthWithMargins(View child) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        MarginLayoutParams lp = margins(child);
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    public static int getMeasuredHeightWithMargins(View child) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        MarginLayoutParams lp = margins(child);
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private int horizontalStart(View child, int left, int right, int gravity) {
        MarginLayoutParams lp = margins(child);
        // START and END are resolved against the layout direction before only the horizontal bits
        // are kept.
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (absolute) {
            case Gravity.CENTER_HORIZONTAL:
                // Centres the margin box. With left 0, right 300 and a 100 px child with 10 px
                // margins on each side: (300 − 120) / 2 + 10 = 100.
                return left + (right - left - getMeasuredWidthWithMargins(child)) / 2 + lp.leftMargin;
            case Gravity.RIGHT:
                // Right gravity puts the child's right margin against the right edge.
                return right - lp.rightMargin - child.getMeasuredWidth();
            default:
                return left + lp.leftMargin;
        }
    }

    /** Places the child at {@code left}, vertically by gravity inside [top, containerHeight]; returns the width used. */
    protected int layoutChildFromLeft(View child, int left, int top, int containerHeight, int gravity) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        MarginLayoutParams lp = margins(child);
        int childTop;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                // Bottom gravity aligns the child to containerHeight, not to top. Centre gravity
                // uses the span between top and containerHeight.
                childTop = containerHeight - lp.bottomMargin - child.getMeasuredHeight();
                break;
            case Gravity.CENTER_VERTICAL:
                // For example, with top 20, containerHeight 220 and an 80 px child with 10 px
                // margins: 20 + (220 − 20 − 100) / 2 + 10 = 80, so the child spans 80 to 160.
                childTop = top + (containerHeight - top - getMeasuredHeightWithMargins(child)) / 2 + lp.topMargin;
                break;
            default:
                childTop = top + lp.topMargin;
        }
        int childLeft = left + lp.leftMargin;
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        return getMeasuredWidthWithMargins(child);
    }

    /** Places the child below {@code top}, horizontally by gravity inside [left, right]; returns the height used. */
    protected int layoutChildFromTop(View child, int top, int left, int right, int gravity) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        MarginLayoutParams lp = margins(child);
        int childLeft = horizontalStart(child, left, right, gravity);
        int childTop = top + lp.topMargin;
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        return getMeasuredHeightWithMargins(child);
    }

    /** Places the child above {@code bottom}, horizontally by gravity inside [left, right]; returns the height used. */
    protected int layoutChildFromBottom(View child, int bottom, int left, int right, int gravity) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        MarginLayoutParams lp = margins(child);
        int childLeft = horizontalStart(child, left, right, gravity);
        // The child's bottom margin sits on the given bottom, so the returned height is what to
        // subtract to stack the next child above it.
        int childBottom = bottom - lp.bottomMargin;
        child.layout(childLeft, childBottom - child.getMeasuredHeight(), childLeft + child.getMeasuredWidth(), childBottom);
        return getMeasuredHeightWithMargins(child);
    }
}
