/*
 * Makes two social actions fail on purpose and checks where each failure goes. A like with items
 * that have no oid is logged under the FirebaseCrash tag, together with the section and the item.
 * A share with a null item writes a .stacktrace file into the app's files directory, and its text
 * reaches the server's crash endpoint after the manager starts again.
 */
package flipboard.util;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import flipboard.activities.DetailActivity;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Crash reports (Firebase and HockeyApp stand-ins). */
public class CrashReporterTest extends AppTestBase {

    /**
     * Returns true when any entry under the tag has the text in its message or in its throwable's
     * message. && binds tighter than ||, and String.valueOf turns a null message into "null", so
     * contains never sees null.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text) || item.throwable != null && String.valueOf(item.throwable.getMessage()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void crashesGoToFirebaseAndHockeyApp() throws Exception {
        DetailActivity host = build(DetailActivity.class).setup().get();
        Section section = new Section("topic/gardening", "Gardening", "topic", "flipboard", null, false);
        // Both FeedItems are freshly constructed and have no oid, which is what makes the like
        // refuse and log.
        SocialHelper.likeOrUnlike(host, section, new FeedItem(), new FeedItem(), "detail");
        assertTrue(logged("FirebaseCrash", "section: topic/gardening, item: {"));
        assertTrue(logged("FirebaseCrash", "Cannot like/unlike an item without oid"));

        SocialHelper.shareItem(host, null, section, "detail");
        File[] reports = host.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertNotNull(reports);
        // Exactly one report file is expected, so the file read below is the one this share wrote.
        assertEquals(1, reports.length);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8).contains("item is null"));
        // The next start sends the saved report to HockeyApp.
        manager.start();
        await(() -> !server.recorded("crash").isEmpty());
        assertTrue(server.recorded("crash").get(0).get("raw").getAsString().contains("item is null"));
    }
}
