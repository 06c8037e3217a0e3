package flipboard.gui.section.item;

import android.view.View;

import org.junit.Test;

import flipboard.activities.DetailActivity;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SectionPostItemViewTest extends AppTestBase {

    private SectionPostItemView measured(Section section, String itemId) {
        DetailActivity activity = build(DetailActivity.class).setup().get();
        SectionPostItemView view = new SectionPostItemView(activity);
        view.bind(section, section.findItemById(itemId));
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1600);
        return view;
    }

    @Test
    public void aPostCardShowsTitleBylineAndImageOrTextOnly() {
        Section section = loadSection("topic/gardening");

        SectionPostItemView withImage = measured(section, "item-1");
        assertEquals("Planting garlic in the autumn", withImage.titleView.getText().toString());
        assertEquals(true, withImage.excerptView.getText().toString().contains("Lee Moreau \u2022 Cloves go in a hand deep"));
        assertNotEquals(SectionPostItemView.LayoutMode.TEXT_ONLY, withImage.layoutMode);
        assertEquals(View.VISIBLE, withImage.imageView.getVisibility());

        // No image, no title: text only, the title hidden, the status text as the excerpt.
        SectionPostItemView status = measured(section, "item-5");
        assertEquals(SectionPostItemView.LayoutMode.TEXT_ONLY, status.layoutMode);
        assertEquals(View.INVISIBLE, status.titleView.getVisibility());
        assertEquals(true, status.excerptView.getText().toString().endsWith("First snowdrops are up."));
    }
}
