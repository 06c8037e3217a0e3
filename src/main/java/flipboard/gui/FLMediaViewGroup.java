/*
 * setImages rebuilds one center-cropped ImageView per non-null image, gives each the same click
 * and long-click listeners, and loads the image into it. onMeasure splits the given width evenly
 * and gives every child the full height. onLayout then places the children left to right along the
 * top edge.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import flipboard.model.Image;
import flipboard.util.ImageLoader;

/**
 * Shows one or more images side by side, each filling an equal share of the width.
 */
public class FLMediaViewGroup extends ViewGroup {

    public FLMediaViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImages(List<Image> images, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        // Old image views are removed first, so repeated calls replace the images instead of
        // appending to them.
        removeAllViews();
        for (Image image : images) {
            if (image == null) {
                continue;
            }
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            addView(view);
            ImageLoader.with(getContext()).load(image).into(view);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();
        if (count > 0) {
            // This is integer division: 1000 px across 3 images gives 333 px each, leaving 1 px at
            // the end unfilled.
            int childWidth = width / count;
            for (int i = 0; i < count; i++) {
                // Each child is forced to exactly its share of the width and the full height,
                // whatever the image's own size.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int left = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            // Each child starts where the previous one ended.
            left += child.getMeasuredWidth();
        }
    }
}
