/*
 * Lays out a horizontal row of avatars that overlap one another, with each avatar clipped to a
 * circle. setFacePileList rebuilds one ImageView child per face and starts any image loads.
 * onMeasure sizes every child to avatarSize and computes the row width from the fixed step between
 * children. onLayout places each child one step to the right of the previous one, and drawChild
 * applies the circular clip as each child is drawn. Later children are drawn last, so each avatar
 * covers the right edge of the one before it.
 */
package flipboard.gui.comments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import flipboard.util.ImageLoader;

/**
 * A row of round avatars, each overlapping the previous one by a third of its size.
 */
public class OverlappingFacePileView extends ViewGroup {

    public static class FaceItem {
        public final String name;
        public final String imageUrl;

        public FaceItem(String name, String imageUrl) {
            this.name = name;
            this.imageUrl = imageUrl;
        }
    }

    private int avatarSize;

    public OverlappingFacePileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default size is 32dp converted to pixels. For example, at density 2 it is 64px.
        avatarSize = (int) (32 * getResources().getDisplayMetrics().density);
    }

    public void setAvatarSize(int px) {
        avatarSize = px;
        requestLayout();
    }

    public void setFacePileList(List<FaceItem> faces) {
        // Views from any earlier list are dropped, so calling this again replaces the pile rather
        // than adding to it.
        removeAllViews();
        for (FaceItem face : faces) {
            ImageView avatar = new ImageView(getContext());
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setContentDescription(face.name);
            addView(avatar);
            // A face without a URL keeps an empty ImageView, so it still takes a slot in the row.
            if (face.imageUrl != null) {
                ImageLoader.with(getContext()).load(face.imageUrl).circle().into(avatar);
            }
        }
        requestLayout();
    }

    private int step() {
        // Integer arithmetic: a size of 48 gives a step of 32, so each avatar overlaps the
        // previous one by 16px.
        return avatarSize * 2 / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int spec = MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(spec, spec);
        }
        // For example, three 48px avatars give 48 + 2 × 32 = 112px. No children gives zero width
        // but the height still reserves one avatar.
        int width = count == 0 ? 0 : avatarSize + (count - 1) * step();
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(avatarSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(left, top, left + avatarSize, top + avatarSize);
            left += step();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, android.view.View child, long drawingTime) {
        // The circle is centred on the child's own bounds, which onLayout sets to avatarSize on
        // each side.
        Path clip = new Path();
        float radius = avatarSize / 2f;
        clip.addCircle(child.getLeft() + radius, child.getTop() + radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return result;
    }
}
