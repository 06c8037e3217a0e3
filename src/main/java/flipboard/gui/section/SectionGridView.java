/*
 * Draws thin grey divider lines between the item views of one section page, using the geometry of
 * the page template. setPageContent stores the template, the feed items and the sub-views, then
 * asks for a redraw. onDraw pairs each sub-view with the template area at the same index for the
 * current orientation. It draws a line on the right of areas that stop before the page's right
 * edge and a line along the bottom of areas that stop before its bottom.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import flipboard.gui.section.item.SectionItem;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;

import java.util.List;

public final class SectionGridView extends View {
    private SectionPageTemplate sectionTemplate;
    private List<SectionItem> subViews;
    private List<FeedItem> feedItems;
    private boolean skipMediaItems;
    private boolean subViewsVertical;
    private Paint dividerPaint = new Paint();

    public SectionGridView(Context context) {
        super(context);
        dividerPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), flipboard.app.R.color.lightgray));
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(0);
    }

    protected final void setSubViewsOrientation(boolean vertical) {
        subViewsVertical = vertical;
    }

    /**
     * setPageContent must run before the first draw, because subViews and sectionTemplate are used
     * without null checks. The template must also have at least as many areas as there are
     * sub-views.
     */
    @Override protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int MARGIN = getResources().getDimensionPixelSize(flipboard.app.R.dimen.item_space);
        for (int i = 0; i < subViews.size(); i++) {
            SectionPageTemplate.Area area = sectionTemplate.getAreas(subViewsVertical).get(i);
            View view = subViews.get(i).getView();
            // This test does not depend on i. On a phone with more than one item and a media first
            // item (or skipMediaItems set), no divider is drawn at all.
            if (feedItems != null && feedItems.size() > 1) {
                FeedItem firstItem = feedItems.get(0);
                if (flipboard.service.FlipboardManager.getInstance().isPhone() && (skipMediaItems || firstItem.isImage() || firstItem.isVideo())) {
                    continue;
                }
            }
            float top = area.getY(subViewsVertical);
            float left = area.getX(subViewsVertical);
            float right = roundToThousandths(left + area.getWidth(subViewsVertical));
            int viewLeft = view.getLeft();
            int viewRight = view.getRight();
            int viewTop = view.getTop();
            float bottom = roundToThousandths(top + area.getHeight(subViewsVertical));
            int viewBottom = view.getBottom();
            // Area coordinates are compared with 1, so they are treated as fractions of the page.
            // A right value below 1 means the area stops short of the right edge, and it gets a
            // vertical divider along the view's right side.
            if (right < 1) {
                canvas.drawLine(viewRight, viewTop, viewRight, viewBottom, dividerPaint);
            }
            if (bottom < 1) {
                // The horizontal line is inset by MARGIN only at a page edge: on the left when the
                // area starts at 0, and on the right when it reaches 1.
                canvas.drawLine(viewLeft + (left > 0 ? 0 : MARGIN), viewBottom, viewRight - (right < 1 ? 0 : MARGIN), viewBottom, dividerPaint);
            }
        }
    }

    /**
     * Rounding lets float sums land exactly on an edge. A sum such as 0.9999999 becomes
     * round(999.9999) / 1000 = 1.0, so it counts as reaching the edge and gets no divider.
     */
    private static float roundToThousandths(float num) {
        final int DECIMAL_PLACES = 3;
        int factor = (int) Math.pow(10, DECIMAL_PLACES);
        return (float) Math.round(num * factor) / factor;
    }

    public final void setPageContent(SectionPageTemplate sectionPageTemplate, List<FeedItem> items,
                                     List<SectionItem> subViews, boolean skipMediaItems) {
        sectionTemplate = sectionPageTemplate;
        feedItems = items;
        this.subViews = subViews;
        this.skipMediaItems = skipMediaItems;
        invalidate();
    }
}
