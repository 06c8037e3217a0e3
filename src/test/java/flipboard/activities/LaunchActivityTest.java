/*
 * Robolectric test for the home screen's list of followed sections and magazines, checked through
 * the launcher's adapter after a section has been opened from home and a missing section id has
 * been looked up. The test asserts that the adapter keeps three entries with the expected titles,
 * so neither action adds an entry.
 */
package flipboard.activities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import flipboard.app.FlipboardApplication;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchActivityTest extends AppTestBase {
    @Test
    public void homeListsTheFollowedSectionsAndMagazinesAndOpeningOneAddsNothing() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FlipboardApplication);
        SectionActivity gardening = fromHome("Gardening");
        assertEquals("topic/gardening", gardening.currentSection.meta.getRemoteid());
        // Looking up an id that is not followed, with every other argument null, must not add an
        // entry to the home list.
        manager.getAccountStore().getSectionById("topic/missing", null, null, null, null);
        LaunchActivity home = build(LaunchActivity.class).setup().get();
        // Three entries in total, with Photography at index 1 and Weekend Projects at index 2.
        assertEquals(3, home.adapter.getCount());
        assertEquals("Photography", home.adapter.getTitle(1).toString());
        assertEquals("Weekend Projects", home.adapter.getTitle(2).toString());
    }
}
