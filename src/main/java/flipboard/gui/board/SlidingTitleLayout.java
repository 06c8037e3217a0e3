/*
 * SlidingTitleLayout is a horizontally scrolling strip of tab titles that follows a ViewPager.
 * setPager registers a page-change listener, and setElements builds one tab view per TabProvider
 * position, reusing pooled views. Page scroll events call updateIndicators, which scrolls the
 * strip between two tab positions and fades text and indicator colours by the scroll fraction.
 * applyTransform moves, scales and hides the whole strip for an outer animation. onLayout replays
 * the last indicator state and the last transform, because both depend on the measured positions
 * and width.
 */
package flipboard.gui.board;

import android.animation.FloatEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.toolbox.ObjectPool;
import flipboard.toolbox.ToolboxUtils;

public class SlidingTitleLayout extends HorizontalScrollView {
    private final FloatEvaluator evaluator = new FloatEvaluator();
    /**
     * Holds tab views that setElements removed, under the View.class key, so the next setElements
     * can reuse them before inflating new ones.
     */
    private final ObjectPool<Class> viewPool = new ObjectPool<Class>(1, 10);
    /**
     * Mirrors the children of tabContainer in the same order. setElements fills both lists
     * together, so an index here is also a child index and a pager page index.
     */
    private final List<View> tabViews = new ArrayList<View>();
    private final LinearLayout tabContainer;
    private ViewPager pager;
    private TabProvider adapter;
    /**
     * This field and the four below store the last arguments to updateIndicators and
     * applyTransform so onLayout can apply them again.
     */
    private int currentPosition;
    private float positionOffset;
    private float animOffset;
    private float animScale;
    private float animTranslation;
    int itemLayoutId = R.layout.sliding_title;
    int itemMargin = getResources().getDimensionPixelSize(R.dimen.item_space_more);
    int borderInset = getResources().getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside);
    int selectedTextColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black);
    int unselectedTextColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray_light);
    int selectedIndicatorColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.brand_red);
    int unselectedIndicatorColor = Color.TRANSPARENT;
    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // The last state reported by the pager. onPageSelected reads it to tell a settled
        // selection from one made during a scroll.
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabContainer.getChildCount();
            // Events can arrive before setElements has added tabs, or for a page with no matching
            // tab. Such events are ignored.
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }

            updateIndicators(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // Moves the indicators only when no scroll is in progress. While the pager scrolls,
            // onPageScrolled already drives the indicators.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                updateIndicators(position, 0);
            }
        }
    };
    final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finds the clicked tab's index by comparing it with each child by identity. The pager
            // is moved only if that page is not already current.
            for (int i = 0, size = tabContainer.getChildCount(); i < size; i++) {
                if (view == tabContainer.getChildAt(i)) {
                    if (pager.getCurrentItem() != i) {
                        pager.setCurrentItem(i);
                    }
                    break;
                }
            }
        }
    };

    public SlidingTitleLayout(Context context) {
        this(context, null, 0);
    }

    public SlidingTitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabContainer = new LinearLayout(context);
        // Forced left-to-right so the child at index i sits left of child i+1, which the scroll
        // interpolation in updateIndicators relies on.
        tabContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addView(tabContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Removes the listener from any previous pager so only one pager drives the strip. Call this
     * before setElements, which reads the current item from the pager.
     */
    public void setPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageChangeListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Builds the tab views from the adapter. For three tabs titled "A", "" and "C": tab 0 gets
     * left margin borderInset and right margin itemMargin, tab 1 gets right margin 0 because its
     * title is empty, and tab 2 gets 0 because it is last.
     */
    public void setElements(TabProvider adapter) {
        // put tab views back into viewPool
        int tabCount = tabContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            View tabView = tabContainer.getChildAt(i);
            viewPool.put(View.class, tabView);
        }
        tabContainer.removeAllViews();
        tabViews.clear();

        // recreate tab views for each title
        int position = pager.getCurrentItem();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            View tabView = viewPool.get(View.class, View.class);
            if (tabView == null) {
                // A fresh view gets the click listener here. A pooled view already received it
                // when it was first inflated.
                tabView = LayoutInflater.from(getContext()).inflate(itemLayoutId, tabContainer, false);
                tabView.setOnClickListener(tabClickListener);
            }
            TextView textView = (TextView) tabView.findViewById(R.id.sliding_title_text_view);
            View indicatorView = tabView.findViewById(R.id.sliding_title_indicator_line);

            CharSequence title = adapter.getTitle(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
            // A full-width tab spans the screen width minus borderInset. Because the first tab
            // also has a left margin of borderInset, a full-width first tab fills the screen
            // exactly.
            layoutParams.width = adapter.isFullWidth(i) ? (ToolboxUtils.getScreenWidth() - borderInset) : LayoutParams.WRAP_CONTENT;
            layoutParams.leftMargin = (i == 0) ? borderInset : 0;
            layoutParams.rightMargin = (TextUtils.isEmpty(title) || i == tabCount - 1) ? 0 : itemMargin;
            textView.setText(title);
            textView.setTextColor((i == position) ? selectedTextColor : unselectedTextColor);
            indicatorView.setBackgroundColor((i == position) ? selectedIndicatorColor : unselectedIndicatorColor);

            tabContainer.addView(tabView);
            tabViews.add(tabView);
        }
        // Assigned only after all tabs are built. updateIndicators calls adapter.getOffset
        // whenever any tabs exist.
        this.adapter = adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores scroll and colours for the pager's current page once the strip is shown again.
        if (pager != null) {
            int position = pager.getCurrentItem();
            updateIndicators(position, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tab left edges and the view width change on layout, so the stored scroll and transform
        // are applied again with the new values.
        updateIndicators(currentPosition, positionOffset);
        applyTransform(animOffset, animScale, animTranslation);
    }

    private void updateIndicators(int position, float positionOffset) {
        // Stored before the range check so that a later onLayout replays the latest request even
        // if this call returns early.
        currentPosition = position;
        this.positionOffset = positionOffset;

        int tabCount = tabContainer.getChildCount();
        if (tabCount == 0 || position < 0 || position >= tabCount) {
            return;
        }

        // scroll to title based on position and position offset
        {
            View view = tabContainer.getChildAt(position);
            // Aligns the tab with the scroll origin. The first tab's left edge equals borderInset,
            // so with an adapter offset of 0 it scrolls to 0.
            int scrollX = view.getLeft() - borderInset;
            scrollX -= adapter.getOffset(position);
            if (position + 1 < tabCount) {
                view = tabContainer.getChildAt(position + 1);
                int nextScrollX = view.getLeft() - borderInset;
                nextScrollX -= adapter.getOffset(position + 1);
                // FloatEvaluator returns start + fraction * (end - start). Targets 100 and 300 at
                // offset 0.25 give 150.
                scrollX = evaluator.evaluate(positionOffset, scrollX, nextScrollX).intValue();
            }
            scrollTo(scrollX, 0);
        }

        // change text and indicator color based on position and position offset
        for (int i = 0, size = tabViews.size(); i < size; i++) {
            View tabView = tabViews.get(i);
            TextView textView = (TextView) tabView.findViewById(R.id.sliding_title_text_view);
            View indicatorView = tabView.findViewById(R.id.sliding_title_indicator_line);
            // A disabled tab always shows the unselected colours, even when it is the current
            // page.
            if (adapter != null && adapter.isDisabled(i)) {
                textView.setTextColor(unselectedTextColor);
                indicatorView.setBackgroundColor(unselectedIndicatorColor);
            } else if (i == position) {
                // As positionOffset goes from 0 to 1, the current tab passes from the selected to
                // the unselected colours, and the next tab below does the reverse. At 0.5 both are
                // passed the same fraction.
                textView.setTextColor(ToolboxUtils.interpolateColor(selectedTextColor, unselectedTextColor, positionOffset));
                indicatorView.setBackgroundColor(ToolboxUtils.interpolateColor(selectedIndicatorColor, unselectedIndicatorColor, positionOffset));
            } else if (i == position + 1) {
                textView.setTextColor(ToolboxUtils.interpolateColor(unselectedTextColor, selectedTextColor, positionOffset));
                indicatorView.setBackgroundColor(ToolboxUtils.interpolateColor(unselectedIndicatorColor, selectedIndicatorColor, positionOffset));
            } else {
                textView.setTextColor(unselectedTextColor);
                indicatorView.setBackgroundColor(unselectedIndicatorColor);
            }
        }
    }

    /**
     * Offsets in [-1, 0] only slide the strip: offset -0.5 with width 400 gives translationX 200.
     * Offsets in (0, 1] scale from the left edge and shift it: offset 0.5 with scale 0.8 gives
     * scale 0.9 and translation 0.5 * translation. From offset 0.99 upward the strip is invisible.
     */
    public final void applyTransform(float offset, float scale, float translation) {
        animOffset = offset;
        animScale = scale;
        animTranslation = translation;

        int visibility;
        if (-1 <= offset && offset <= 0) {
            setScaleX(1);
            setScaleY(1);
            setTranslationX(-offset * getWidth());
            visibility = VISIBLE;
        } else if (0 < offset && offset <= 1) {
            float s = evaluator.evaluate(offset, 1, scale);
            setPivotX(0);
            setScaleX(s);
            setScaleY(s);
            setTranslationX(offset * translation);
            visibility = (offset < 0.99F) ? VISIBLE : INVISIBLE;
        } else {
            // Outside [-1, 1] the view is left unchanged, though the arguments are still stored
            // for onLayout to replay.
            return;
        }
        setVisibility(visibility);
    }
}
