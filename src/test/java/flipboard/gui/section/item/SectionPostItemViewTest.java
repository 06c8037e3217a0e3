package flipboard.gui.section.item;

import android.view.View;

import org.junit.Test;

import flipboard.activities.SectionActivity;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SectionPostItemViewTest extends AppTestBase {

    /** The item's card in the feed, measured and laid out as the start's 1080 x 1920 screen shows it. */
    private static SectionPostItemView measured(SectionActivity feed, String itemId, int height) {
        SectionPostItemView view = (SectionPostItemView) feedView(feed, itemId);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
        return view;
    }

    @Test
    public void aPostCardShowsTitleBylineAndImageOrTextOnly() {
        SectionActivity feed = fromHome("Gardening");

        SectionPostItemView withImage = measured(feed, "item-1", 852);
        assertEquals("Planting garlic in the autumn", withImage.titleView.getText().toString());
        assertEquals(true, withImage.excerptView.getText().toString().contains("Lee Moreau \u2022 Cloves go in a hand deep"));
        assertEquals(SectionPostItemView.LayoutMode.IMAGE_LEFT, withImage.layoutMode);
        assertEquals(View.VISIBLE, withImage.imageView.getVisibility());
        // The excerpt beside the image keeps clear of it.
        assertTrue(withImage.excerptView.getLeft() + withImage.excerptView.getLayout().getLineRight(0) <= withImage.imageView.getLeft());

        // No image, no title: text only, the title hidden, the status text as the excerpt.
        SectionPostItemView status = measured(feed, "item-5", 621);
        assertEquals(SectionPostItemView.LayoutMode.TEXT_ONLY, status.layoutMode);
        assertEquals(View.INVISIBLE, status.titleView.getVisibility());
        assertEquals(true, status.excerptView.getText().toString().endsWith("First snowdrops are up."));
    }
}
