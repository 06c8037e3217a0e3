/*
 * Shows a scrollable row of tab titles with an indicator drawn under the selected tab.
 * setViewPager creates one title view per adapter page and registers a page change listener. The
 * listener passes the page index and scroll offset to the inner strip and scrolls the row to keep
 * the moving tab in view. The strip draws the indicator between the selected tab and the next one
 * in proportion to the offset, and picks its color by tab index from the configured colors.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab titles over a ViewPager, with an indicator under the selected tab that follows
 * the pager's scrolling. Tapping a title selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Mode where every tab gets an equal share of the width. */
    public static final int MODE_FIXED = 1;

    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport lets tabs in fixed mode stretch across the full width when they need less
        // room than the view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Existing tabs are cleared first. A null pager leaves the row empty and never touches the
     * adapter.
     */
    public void setViewPager(int mode, ViewPager pager, PagerAdapter adapter) {
        viewPager = pager;
        tabStrip.removeAllViews();
        if (pager == null) {
            return;
        }
        // Tabs get 16dp of horizontal and 8dp of vertical padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Fixed mode gives each tab width 0 and weight 1, so the tabs share the width equally;
            // otherwise each tab wraps its title.
            LinearLayout.LayoutParams lp = mode == MODE_FIXED
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, lp);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabStrip.onScrolled(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // The row scrolls to the tab's left edge plus the scrolled fraction of its
                    // width: a tab at 200 pixels, 100 pixels wide, at offset 0.5 scrolls to x 250.
                    scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Once a page is selected, the offset resets to 0, so the indicator settles under
                // that tab alone.
                tabStrip.onScrolled(position, 0f);
            }
        });
        // This call syncs the indicator with the pager's current page before any scrolling
        // happens.
        tabStrip.onScrolled(pager.getCurrentItem(), 0f);
    }

    private static class TabStrip extends LinearLayout {
        int[] indicatorColors = {Color.BLACK};
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        private int selected;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, and the indicator is drawn there.
            setWillNotDraw(false);
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onScrolled(int position, float positionOffset) {
            selected = position;
            offset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                // Only the tab at the given position is marked selected, so its title can use a
                // selected-state style.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            // An empty color array is skipped here, which also keeps the modulo below from
            // dividing by zero.
            if (tab == null || indicatorColors.length == 0) {
                return;
            }
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(selected + 1);
            if (offset > 0f && next != null) {
                // The edges move linearly toward the next tab. With the tab at 0–100, the next at
                // 100–220 and an offset of 0.25, the indicator spans 25–130.
                left = (int) (offset * next.getLeft() + (1f - offset) * left);
                right = (int) (offset * next.getRight() + (1f - offset) * right);
            }
            // Colors repeat by tab index: with 3 colors, tab 4 uses color 1.
            paint.setColor(indicatorColors[selected % indicatorColors.length]);
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
        }
    }
}
