package flipboard.gui.section;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagazineListFragmentTest extends AppTestBase {

    /** The section's magazines from its screen's menu, the section opened from the home. */
    private RecyclerView show(SectionActivity host) {
        menu(host, R.id.section_magazines);
        host.getSupportFragmentManager().executePendingTransactions();
        return (RecyclerView) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void listsTheSectionsMagazinesAndOpensOne() {
        SectionActivity host = fromHome("Gardening");
        RecyclerView list = show(host);
        await(() -> {
            layOut(list);
            return list.getAdapter().getItemCount() == 1 && list.getChildAt(0) instanceof android.widget.TextView;
        });
        assertEquals("Weekend Projects", ((android.widget.TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("mag/m1", opened.getStringExtra("sid"));
    }

    @Test
    public void aSectionWithoutMagazineGroupKeepsLoading() {
        RecyclerView list = show(fromHome("Weekend Projects"));
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().contains("sidebar")));
        layOut(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(list.getChildAt(0) instanceof ProgressBar);
    }
}
