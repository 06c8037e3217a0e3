// Stand-in for the bottomsheet library's layout (com.flipboard.bottomsheet.BottomSheetLayout), written from
// the app's calls only: a FrameLayout whose first child is the content; a sheet view is shown over it,
// peeks, expands by a drag up, goes back or dismisses by a drag down or a tap outside, and tells its
// listeners of each state change and dismissal.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the sheet to each peek, expand or dismiss position at once by setting its translation,
 * unlike the library, which animates each of these moves.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private final List<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final View dimView;
    private final int touchSlop;
    private View sheetView;
    private ViewTransformer viewTransformer;
    private State state = State.HIDDEN;
    private float peekSheetTranslation;
    private boolean shouldDimContentView = true;
    private float sheetTranslation;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0);
        dimView.setVisibility(GONE);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    public void showWithSheetView(View view, ViewTransformer transformer) {
        if (state != State.HIDDEN) {
            dismissSheet();
        }
        sheetView = view;
        viewTransformer = transformer;
        ViewGroup.LayoutParams given = view.getLayoutParams();
        LayoutParams params = new LayoutParams(given != null ? given.width : LayoutParams.MATCH_PARENT,
                given != null ? given.height : LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (dimView.getParent() == null) {
            addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        dimView.setVisibility(VISIBLE);
        addView(view, params);
        setState(State.PREPARING);
        if (view.getHeight() > 0) {
            peekSheet();
        }
    }

    public void peekSheet() {
        if (sheetView != null) {
            setState(State.PEEKED);
            moveSheet(getPeekSheetTranslation());
        }
    }

    public void expandSheet() {
        if (sheetView != null) {
            setState(State.EXPANDED);
            moveSheet(getMaxSheetTranslation());
        }
    }

    public void dismissSheet() {
        dismissSheet(null);
    }

    /**
     * Removes the sheet and calls the dismissal listeners and runAfterDismiss within this call,
     * where the library first animates the sheet off screen and only then calls them.
     */
    public void dismissSheet(Runnable runAfterDismiss) {
        if (sheetView == null) {
            if (runAfterDismiss != null) {
                runAfterDismiss.run();
            }
            return;
        }
        View dismissed = sheetView;
        moveSheet(0);
        sheetView = null;
        viewTransformer = null;
        removeView(dismissed);
        dimView.setVisibility(GONE);
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
        if (runAfterDismiss != null) {
            runAfterDismiss.run();
        }
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public State getState() {
        return state;
    }

    public void setPeekSheetTranslation(float translation) {
        peekSheetTranslation = translation;
    }

    /** The peek height; 0 or less means the whole sheet (up to this layout's height). */
    public float getPeekSheetTranslation() {
        return peekSheetTranslation > 0 ? Math.min(peekSheetTranslation, getMaxSheetTranslation()) : getMaxSheetTranslation();
    }

    public float getMaxSheetTranslation() {
        if (sheetView == null) {
            return 0;
        }
        return getHeight() > 0 ? Math.min(sheetView.getHeight(), getHeight()) : sheetView.getHeight();
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    private void setState(State newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners)) {
            listener.onSheetStateChanged(newState);
        }
    }

    /** Shows {@code translation} pixels of the sheet above the bottom edge. */
    private void moveSheet(float translation) {
        sheetTranslation = translation;
        if (sheetView == null) {
            return;
        }
        sheetView.setTranslationY(sheetView.getHeight() - translation);
        float max = getMaxSheetTranslation();
        if (viewTransformer != null) {
            viewTransformer.transformView(translation, getPeekSheetTranslation(), this, getChildAt(0));
        }
        float dim = 0;
        if (shouldDimContentView && max > 0) {
            dim = viewTransformer != null
                    ? viewTransformer.getDimAlpha(translation, max, getPeekSheetTranslation(), this)
                    : BaseViewTransformer.MAX_DIM_ALPHA * translation / max;
        }
        dimView.setAlpha(dim);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (state == State.PREPARING && sheetView.getHeight() > 0) {
            peekSheet();
        } else if (state == State.PEEKED) {
            moveSheet(getPeekSheetTranslation());
        } else if (state == State.EXPANDED) {
            moveSheet(getMaxSheetTranslation());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (sheetView == null || !isOnSheet(event)) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            downTranslation = sheetTranslation;
            dragging = false;
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = event.getY() - downY;
            boolean down = dy > 0;
            if (Math.abs(dy) > touchSlop && (state == State.PEEKED || (down && !canScrollUp(sheetView, event.getX(), event.getY())))) {
                dragging = true;
                downY = event.getY();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sheetView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downTranslation = sheetTranslation;
                dragging = isOnSheet(event);
                return dragging || super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float translation = downTranslation - (event.getY() - downY);
                    moveSheet(Math.max(0, Math.min(translation, getMaxSheetTranslation())));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void settle() {
        float peek = getPeekSheetTranslation();
        float max = getMaxSheetTranslation();
        if (sheetTranslation < peek / 2) {
            dismissSheet();
        } else if (sheetTranslation > peek + (max - peek) / 2) {
            expandSheet();
        } else {
            setState(State.PEEKED);
            moveSheet(peek);
        }
    }

    private boolean isOnSheet(MotionEvent event) {
        return event.getY() >= getHeight() - sheetTranslation;
    }

    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float localX = x - view.getLeft() - view.getTranslationX();
            float localY = y - view.getTop() - view.getTranslationY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (localX >= child.getLeft() && localX < child.getRight() && localY >= child.getTop() && localY < child.getBottom()
                        && canScrollUp(child, localX, localY)) {
                    return true;
                }
            }
        }
        return false;
    }
}
