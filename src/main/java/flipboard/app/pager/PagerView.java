/*
 * Stacks every page at full size and shows only the current one. onInterceptTouchEvent starts a
 * drag once the finger passes the touch slop along the paging axis; onTouchEvent then shifts the
 * current page, and on release endDrag picks the neighbour when the drag went past a quarter of
 * the size, after which setCurrentViewIndex resets translations and visibility. FlipMonitor
 * receives FLIP_STARTED when a drag begins, FLIP_WILL_COMPLETE only when the page changes, and
 * FLIPS_IDLE after every settle. PageTimerTask and PageTimerRunnable let a timer advance one page
 * at a time.
 */
package flipboard.app.pager;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import flipboard.app.flipping.FlipMonitor;
import flipboard.gui.FlipSettings;
import flipboard.service.FlipboardManager;

/**
 * Shows one page at a time; a drag past a quarter of the view moves to the next or previous page.
 * Pages run vertically on phones, horizontally otherwise.
 */
public class PagerView extends ViewGroup {

    public static class Page {
        public final View view;
        public boolean pinned;

        Page(View view) {
            this.view = view;
        }
    }

    protected final FlipSettings settings;
    protected final List<Page> pages = new ArrayList<>();
    /**
     * When false, a drag past the first or last page is held at zero; when true it moves at a
     * third of the finger's distance.
     */
    protected boolean overflipEnabled = true;
    /**
     * Set in onSizeChanged and zero before the first layout, which endDrag treats as no page
     * change.
     */
    protected int viewWidth;
    protected int viewHeight;
    protected float dragStart;
    protected float dragOffset;
    /**
     * Always a valid index into pages, or 0 when there are none.
     */
    protected int currentIndex;

    private final int touchSlop;
    private final boolean vertical;
    private boolean dragging;
    private float downPosition;

    public PagerView(Context context, FlipSettings settings) {
        super(context);
        this.settings = settings;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The axis is fixed when the view is built.
        vertical = FlipboardManager.getInstance().isPhone();
    }

    public boolean isVertical() {
        return vertical;
    }

    public Page addPage(View view) {
        Page page = new Page(view);
        pages.add(page);
        addView(view);
        // Only a page added at the current index is visible, so the first page added starts
        // visible.
        view.setVisibility(pages.size() - 1 == currentIndex ? VISIBLE : INVISIBLE);
        return page;
    }

    public int getPageCount() {
        return pages.size();
    }

    public int getCurrentViewIndex() {
        return currentIndex;
    }

    public void setCurrentViewIndex(int index) {
        if (pages.isEmpty()) {
            return;
        }
        // Clamped into range: with 5 pages, 7 becomes 4 and -2 becomes 0.
        int target = Math.max(0, Math.min(index, pages.size() - 1));
        boolean changed = target != currentIndex;
        currentIndex = target;
        for (int i = 0; i < pages.size(); i++) {
            View view = pages.get(i).view;
            // Clears any offset left over from a drag.
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setVisibility(i == currentIndex ? VISIBLE : INVISIBLE);
        }
        if (changed) {
            onPageChanged();
        }
        // Posted even when the index did not change, for example after a drag released short.
        FlipMonitor.post(new FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIPS_IDLE, currentIndex));
    }

    protected void onPageChanged() {
    }

    public void release() {
        // Resets to an empty pager without calling onPageChanged.
        removeAllViews();
        pages.clear();
        currentIndex = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every child is measured at exactly the pager's own size.
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child fills the pager from its top-left corner, so the pages overlap and
            // visibility decides which one shows.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    private float position(MotionEvent event) {
        return vertical ? event.getY() : event.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only records where the touch began; children keep the gesture until a drag
                // starts.
                downPosition = position(event);
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only after moving past the slop, and only with two or more pages;
                // for example, with a slop of 16 px a 20 px move starts it. Returning true then
                // takes the rest of the gesture from the child.
                if (!dragging && Math.abs(position(event) - downPosition) > touchSlop && pages.size() > 1) {
                    startDrag();
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down reaching here was not taken by any child; returning true keeps the rest
                // of the gesture coming here.
                downPosition = position(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // There is no slop check here: any move on the pager itself starts a drag.
                if (!dragging && pages.size() > 1) {
                    startDrag();
                }
                if (dragging) {
                    drag(position(event) - downPosition);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Only ACTION_UP may change the page; a cancel snaps back.
                    endDrag(event.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag() {
        dragging = true;
        dragStart = downPosition;
        // Stops parents from intercepting the rest of the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        FlipMonitor.post(new FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIP_STARTED, currentIndex));
    }

    private void drag(float offset) {
        // A positive offset means the finger moved down or right, toward the previous page;
        // atStart and atEnd mark drags off either end.
        boolean atStart = currentIndex == 0 && offset > 0;
        boolean atEnd = currentIndex == pages.size() - 1 && offset < 0;
        if ((atStart || atEnd) && !overflipEnabled) {
            offset = 0;
        } else if (atStart || atEnd) {
            // Damped at the ends: a 90 px drag past the last page shows 30 px.
            offset /= 3;
        }
        dragOffset = offset;
        View current = pages.get(currentIndex).view;
        if (vertical) {
            current.setTranslationY(offset);
        } else {
            current.setTranslationX(offset);
        }
    }

    private void endDrag(boolean released) {
        dragging = false;
        float size = vertical ? viewHeight : viewWidth;
        int target = currentIndex;
        // With a width of 1000, an offset of -260 passes the 250 threshold and moves to the next
        // page, while -240 snaps back; a positive offset moves to the previous page.
        if (released && size > 0 && Math.abs(dragOffset) > size / 4) {
            target = dragOffset < 0 ? currentIndex + 1 : currentIndex - 1;
        }
        // Clamping turns a released overflip at either end into staying on the same page.
        target = Math.max(0, Math.min(target, pages.size() - 1));
        if (target != currentIndex) {
            FlipMonitor.post(new FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIP_WILL_COMPLETE, target));
        }
        dragOffset = 0;
        setCurrentViewIndex(target);
    }

    /**
     * Runs on a timer; stop() cancels it.
     */
    public abstract static class PageTimerTask extends TimerTask {
        /**
         * Written by stop and read by PageTimerRunnable on the main thread; volatile makes the
         * write visible across threads.
         */
        volatile boolean stopped;

        public void stop() {
            stopped = true;
            // cancel stops later runs; the flag also covers a runnable already posted before stop.
            cancel();
        }
    }

    /**
     * Posted to the main thread by a PageTimerTask: moves to the next page unless the task was stopped.
     */
    public class PageTimerRunnable implements Runnable {
        private final PageTimerTask task;

        public PageTimerRunnable(PageTimerTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Stops at the last page rather than wrapping to the first.
            if (!task.stopped && currentIndex + 1 < pages.size()) {
                setCurrentViewIndex(currentIndex + 1);
            }
        }
    }
}
