package flipboard.gui.section.cover;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import flipboard.activities.ContributorsActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.testing.AppTestBase;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SectionCoverTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void whileTheNextPageLoadsTheLastPageShowsTheSectionCover() {
        Section section = manager.getAccountStore().getSectionById("mag/m2", null, null, null, null);
        SectionLoader.load(section, 10);
        await(() -> !section.needsRefresh);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SectionActivity.class).putExtra("sid", "mag/m2");
        SectionActivity activity = build(SectionActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.getSupportFragmentManager().findFragmentByTag("section").getView();
        await(() -> pager.getAdapter().getCount() == 3);

        // Flipping on fetches the next page; its answer is held so the loading cover page stays.
        RxJavaHooks.setOnIOScheduler(s -> new TestScheduler());
        try {
            pager.setCurrentItem(1, false);
        } finally {
            RxJavaHooks.setOnIOScheduler(null);
        }
        await(() -> pager.getAdapter().getCount() == 4);
        pager.setCurrentItem(3, false);
        View cover = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof SectionCover) cover = pager.getChildAt(i);
        }
        assertEquals("Allotment Diary", text(cover, R.id.section_cover_title));
        assertEquals("A year of beds and sheds", text(cover, R.id.section_cover_subtitle));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.section_cover_privacy_icon).getVisibility());

        ViewGroup metrics = cover.findViewById(R.id.section_cover_metric_bar);
        ViewGroup faces = cover.findViewById(R.id.section_cover_contributor_avatars);
        await(() -> metrics.getChildCount() == 2 && faces.getChildCount() == 2
                && server.requests().stream().anyMatch(r -> r.getPath().equals("/images/allotment.png")));
        assertEquals("7\nreaders", ((TextView) metrics.getChildAt(0)).getText().toString());
        assertEquals("photos.example.org", text(cover, R.id.section_cover_info));
        assertEquals("Ana Ruiz,\nSam Ito", text(cover, R.id.section_cover_author));
        assertEquals(View.GONE, cover.findViewById(R.id.section_cover_invite_contributors).getVisibility());

        cover.findViewById(R.id.section_cover_contributors_info).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContributorsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("mag/m2", started.getStringExtra("sid"));
    }
}
