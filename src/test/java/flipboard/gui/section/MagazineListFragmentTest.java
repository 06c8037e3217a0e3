package flipboard.gui.section;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.gui.notifications.NotificationsFragmentTest;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagazineListFragmentTest extends AppTestBase {

    private RecyclerView show(NotificationsFragmentTest.Host host, String sectionId) {
        MagazineListFragment fragment = MagazineListFragment.newInstance(sectionId, "section_sidebar");
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        return (RecyclerView) fragment.getView();
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void listsTheSectionsMagazinesAndOpensOne() {
        NotificationsFragmentTest.Host host = build(NotificationsFragmentTest.Host.class).setup().get();
        RecyclerView list = show(host, "topic/gardening");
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
        NotificationsFragmentTest.Host host = build(NotificationsFragmentTest.Host.class).setup().get();
        RecyclerView list = show(host, "mag/m1");
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().contains("sidebar")));
        layOut(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(list.getChildAt(0) instanceof ProgressBar);
    }
}
