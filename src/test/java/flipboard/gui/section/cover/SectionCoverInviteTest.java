package flipboard.gui.section.cover;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import flipboard.app.R;
import flipboard.gui.notifications.NotificationsFragmentTest;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectionCoverInviteTest extends AppTestBase {

    @Test
    public void inviteOnTheOwnersMagazineSendsAnEmailWithTheInviteLink() {
        NotificationsFragmentTest.Host host = build(NotificationsFragmentTest.Host.class).setup().get();
        Section section = manager.getAccountStore().getSectionById("mag/m1", "Weekend Projects", "magazine", "flipboard", null);
        SectionLoader.load(section, SectionLoader.DEFAULT_LIMIT);
        await(() -> section.meta.userid != null && !section.items.isEmpty());
        SectionCover cover = (SectionCover) host.getLayoutInflater().inflate(R.layout.section_cover, null);
        host.addContentView(cover, new android.view.ViewGroup.LayoutParams(1080, 1920));
        cover.bind(section, section.items.get(0));
        View invite = cover.findViewById(R.id.section_cover_invite_contributors);
        await(() -> invite.getVisibility() == View.VISIBLE);

        invite.performClick();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        String link = server.recorded("invite").get(0).get("link").getAsString();
        assertEquals("mag/m1", server.recorded("invite").get(0).get("section").getAsString());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Weekend Projects"));
    }
}
