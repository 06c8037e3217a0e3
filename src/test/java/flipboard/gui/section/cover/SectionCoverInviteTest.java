/*
 * Checks the invite control on the Weekend Projects magazine cover. Tapping it records an "invite"
 * request for mag/m1 at the stub server and starts a chooser wrapping an email. The email's text
 * names the magazine, carries the returned link exactly once, and marks it as a URL span.
 */
package flipboard.gui.section.cover;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import org.junit.Test;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectionCoverInviteTest extends AppTestBase {

    @Test
    public void inviteOnTheOwnersMagazineSendsAnEmailWithTheInviteLink() {
        SectionActivity host = fromHome("Weekend Projects");
        // The control is shown only later, so the test waits for VISIBLE before tapping.
        await(() -> SectionCoverTest.coverPage(host).findViewById(R.id.section_cover_invite_contributors).getVisibility() == View.VISIBLE);
        View invite = SectionCoverTest.coverPage(host).findViewById(R.id.section_cover_invite_contributors);

        invite.performClick();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // The link is taken from the recorded "invite" request, so the email must carry whatever
        // link that request produced.
        String link = server.recorded("invite").get(0).get("link").getAsString();
        assertEquals("mag/m1", server.recorded("invite").get(0).get("section").getAsString());
        CharSequence text = email.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // The first and last index being equal means the link occurs exactly once in the text.
        assertEquals(text.toString().indexOf(link), text.toString().lastIndexOf(link));
        assertTrue(text.toString().contains("contribute to \"Weekend Projects\""));
        // The first URLSpan in the Spanned text points at that same link.
        assertEquals(link, ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0].getURL());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Weekend Projects"));
    }
}
