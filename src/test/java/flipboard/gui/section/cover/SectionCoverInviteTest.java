package flipboard.gui.section.cover;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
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
        Section other = manager.getAccountStore().getSectionById("mag/m2", null, null, null, null);
        SectionLoader.load(other, SectionLoader.DEFAULT_LIMIT);
        await(() -> !other.items.isEmpty());
        SectionCover othersCover = (SectionCover) host.getLayoutInflater().inflate(R.layout.section_cover, null);
        othersCover.bind(other, other.items.get(0));
        host.addContentView(othersCover, new android.view.ViewGroup.LayoutParams(1080, 1920));
        assertEquals(View.GONE, othersCover.findViewById(R.id.section_cover_invite_contributors).getVisibility());
        Section section = manager.getAccountStore().getSectionById("mag/m1", "Weekend Projects", "magazine", "flipboard", null);
        SectionLoader.load(section, SectionLoader.DEFAULT_LIMIT);
        await(() -> section.meta.userid != null && !section.items.isEmpty());
        SectionCover cover = (SectionCover) host.getLayoutInflater().inflate(R.layout.section_cover, null);
        cover.bind(section, section.items.get(0));
        host.addContentView(cover, new android.view.ViewGroup.LayoutParams(1080, 1920));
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
        CharSequence text = email.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals(text.toString().indexOf(link), text.toString().lastIndexOf(link));
        assertTrue(text.toString().contains("contribute to \"Weekend Projects\""));
        assertEquals(link, ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0].getURL());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Weekend Projects"));
    }
}
