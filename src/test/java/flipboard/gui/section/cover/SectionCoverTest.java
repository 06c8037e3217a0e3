/*
 * Checks what the first pager page, a SectionCover, shows for a magazine and for a friend's
 * profile, and which screen each tap starts. coverPage waits until a regular group exists, then
 * returns the SectionCover at left 0. children counts a container's child views; it serves as the
 * readiness condition, since metrics and avatars fill in asynchronously.
 */
package flipboard.gui.section.cover;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.function.Predicate;

import flipboard.activities.ContributorsActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.gui.section.SharedByFriendsView;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SectionCoverTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The feed's first page, once content pages follow it. */
    public static SectionCover coverPage(SectionActivity activity) {
        // Requiring getLeft() == 0 means a SectionCover laid out at any other position does not
        // match.
        Predicate<View> first = v -> v instanceof SectionCover && v.getLeft() == 0;
        await(() -> activity.sectionFragment.presenter.hasRegularGroup() && find(activity.sectionFragment.getView(), first) != null);
        return (SectionCover) find(activity.sectionFragment.getView(), first);
    }

    private static int children(SectionActivity activity, int id) {
        return ((ViewGroup) coverPage(activity).findViewById(id)).getChildCount();
    }

    @Test
    public void aMagazineAndAProfileOpenOnTheirCoverPage() {
        SectionActivity magazine = fromHome("Weekend Projects");
        // Waits for both metrics, both contributor avatars and the cover image request before
        // asserting, so every field has been filled.
        await(() -> children(magazine, R.id.section_cover_metric_bar) == 2 && children(magazine, R.id.section_cover_contributor_avatars) == 2
                && server.requests().stream().anyMatch(r -> r.getPath().equals("/images/weekend.png")));
        SectionCover cover = coverPage(magazine);
        assertEquals("Weekend Projects", text(cover, R.id.section_cover_title));
        assertEquals("Small builds for free afternoons", text(cover, R.id.section_cover_subtitle));
        assertEquals(View.GONE, cover.findViewById(R.id.section_cover_privacy_icon).getVisibility());
        // The metric shows its count and label on two lines, joined by a newline.
        assertEquals("42\nreaders", ((TextView) ((ViewGroup) cover.findViewById(R.id.section_cover_metric_bar)).getChildAt(0)).getText().toString());
        assertEquals("Robin Park,\nAna Ruiz", text(cover, R.id.section_cover_author));
        assertEquals("photos.example.org", text(cover, R.id.section_cover_info));
        // Laid out as the start's screen shows it, the bottom gradient rests on the cover's bottom.
        cover.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Measured and laid out exactly at 1080 × 1920, so the gradient's bottom can be checked
        // against 1920.
        cover.layout(0, 0, 1080, 1920);
        View gradient = cover.findViewById(R.id.section_cover_bottom_gradient);
        assertEquals(1920, gradient.getBottom());
        // Height equal to measured height shows the layout gave the gradient its full measured
        // size.
        assertEquals(gradient.getMeasuredHeight(), gradient.getHeight());
        cover.findViewById(R.id.section_cover_info).performClick();
        // Tapping the info line opens its URL as the started intent's data.
        assertEquals("https://photos.example.org/workbench", shadowOf(magazine).getNextStartedActivity().getDataString());
        cover.findViewById(R.id.section_cover_contributors_info).performClick();
        Intent started = shadowOf(magazine).getNextStartedActivity();
        // Contributors info opens ContributorsActivity for the magazine's own sid.
        assertEquals(ContributorsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("mag/m1", started.getStringExtra("sid"));

        // Opened again, from its loaded items: the cover page again.
        assertEquals("Weekend Projects", text(coverPage(fromHome("Weekend Projects")), R.id.section_cover_title));

        // A friend's profile, from their picture on an item they shared: its cover, with no invite.
        SectionActivity photos = fromHome("Photography");
        feedView(photos, "web-1");
        ((ViewGroup) find(photos.sectionFragment.getView(), v -> v instanceof SharedByFriendsView)).getChildAt(1).performClick();
        SectionActivity profile = next(photos, SectionActivity.class);
        // A profile has one contributor avatar, its owner.
        await(() -> children(profile, R.id.section_cover_contributor_avatars) == 1);
        assertEquals("Lee Moreau", text(coverPage(profile), R.id.section_cover_title));
        assertEquals("Garlic, kale and the allotment year", text(coverPage(profile), R.id.section_cover_subtitle));
        // The profile's cover hides the invite control.
        assertEquals(View.GONE, coverPage(profile).findViewById(R.id.section_cover_invite_contributors).getVisibility());
    }
}
