/*
 * Static helpers for screen size and dp/px conversion, colour mixing, keyboard hiding, main-thread
 * dispatch and walking a view's parent chain. Each method stands alone; the only shared state is
 * the main-looper handler that runOnMainThread uses.
 */
package flipboard.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen, view, colour and thread helpers.
 */
public class ToolboxUtils {
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the system resources, so no context is needed; the overload below reads the given
     * context's resources instead.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** Width above which an item counts as large: 600 dp. */
    public static int getLargeWidthThreshold() {
        // At density 2.0 this is 1200 px; the cast drops any fraction.
        return (int) (600 * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Height above which an item counts as large: 400 dp. */
    public static int getLargeHeightThreshold() {
        return (int) (400 * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Linear mix per channel, alpha included: fraction 0 gives from and 1 gives to; halfway
     * between black and white each colour channel is 0*0.5 + 255*0.5 = 127.5, rounded to 128.
     */
    public static int interpolateColor(int from, int to, float fraction) {
        float inv = 1 - fraction;
        return Color.argb(
                Math.round(Color.alpha(from) * inv + Color.alpha(to) * fraction),
                Math.round(Color.red(from) * inv + Color.red(to) * fraction),
                Math.round(Color.green(from) * inv + Color.green(to) * fraction),
                Math.round(Color.blue(from) * inv + Color.blue(to) * fraction));
    }

    /** Composites the colour over the other one using its alpha. */
    public static int blendColors(int over, int under) {
        // a is the top colour's opacity in 0..1; the result alpha adds the part of the lower alpha
        // that shows through, e.g. over alpha 128 on an opaque under gives 128 + 255*(1 - 128/255)
        // = 255.
        float a = Color.alpha(over) / 255f;
        return Color.argb(
                Math.round(Color.alpha(over) + Color.alpha(under) * (1 - a)),
                Math.round(Color.red(over) * a + Color.red(under) * (1 - a)),
                Math.round(Color.green(over) * a + Color.green(under) * (1 - a)),
                Math.round(Color.blue(over) * a + Color.blue(under) * (1 - a)));
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window token needed to hide the
        // keyboard.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setLayerType(View view, int layerType) {
        view.setLayerType(layerType, null);
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this returns; from any other thread
        // it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * dpToPx rounds but pxToDp truncates, so at density 1.5 ten px become 6 dp, and 6 dp convert
     * back to 9 px.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(int px, Context context) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public static void setTextOrGone(TextView view, CharSequence text) {
        // TextUtils.isEmpty treats null and "" alike, so both hide the view.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /** Position {x, y} of the view relative to the ancestor. */
    public static int[] getLocationInAncestor(View view, View ancestor, int[] out) {
        // A caller-supplied array is filled and returned, letting repeated callers avoid an
        // allocation.
        if (out == null) out = new int[2];
        int x = 0;
        int y = 0;
        View v = view;
        // Adds each view's left/top in its parent and subtracts its scroll, which shifts its
        // children; the ancestor's offset and scroll are not counted because the loop stops there,
        // and if the ancestor is not above the view the walk runs to the root.
        while (v != null && v != ancestor) {
            x += v.getLeft() - v.getScrollX();
            y += v.getTop() - v.getScrollY();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        // The start view's own scroll only moves its content, so it is added back. Example: a view
        // at left 10 in a parent at left 20 scrolled by 5, under the ancestor, gives x = 10 + (20
        // - 5) = 25.
        out[0] = x + view.getScrollX();
        out[1] = y + view.getScrollY();
        return out;
    }

    /** The siblings of the view and of each of its parents, up to (not including) the ancestor. */
    public static List<View> getSiblingsUpTo(View view, View ancestor) {
        List<View> siblings = new ArrayList<>();
        View v = view;
        // Stops at the ancestor or at the first parent that is not a ViewGroup; the ancestor's own
        // children are included, but not its siblings.
        while (v != null && v != ancestor && v.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // Only the view on the path is skipped, so each level contributes all its other
                // children in child order.
                if (child != v) siblings.add(child);
            }
            v = parent;
        }
        return siblings;
    }

    public static void setClipChildrenUpTo(View view, View ancestor, boolean clip) {
        ViewParent parent = view.getParent();
        // Starts at the view's parent, includes the ancestor itself, and if the ancestor is never
        // met continues to the top of the hierarchy.
        while (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            group.setClipChildren(clip);
            if (group == ancestor) break;
            parent = group.getParent();
        }
    }
}
