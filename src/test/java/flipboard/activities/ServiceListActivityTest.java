/*
 * Robolectric test for the screen that lists a tapped social service's page, run against social
 * content and reached from the third settings entry. It checks the single listed person, the
 * section named in the last feed request and the screen title. Recreating the screen must still
 * leave exactly one fragment, so the list is not added twice.
 */
package flipboard.activities;

import android.widget.ListView;

import org.junit.Test;

import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

public class ServiceListActivityTest extends AppTestBase {
    @Override
    protected String contentFile() {
        return "src/test/resources/social.json";
    }

    @Test
    public void listsThePageOfTheTappedService() {
        // Index 2 of the settings list leads to this screen.
        ServiceListActivity activity = fromSettings(2, ServiceListActivity.class);
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("SERVICE_LIST").getView();
        // The list is filled by a feed request, so the test waits for its one row.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Sam Lee", list.getAdapter().getItem(0));
        // reduce keeps the last feed request, which must be for the find-friends section.
        assertEquals("auth/microblog/findFriends", server.requests().stream().filter(r -> r.getPath().contains("sections/feed"))
                .reduce((a, b) -> b).get().getRequestUrl().queryParameter("section"));
        assertEquals(activity.getString(flipboard.app.R.string.find_people_to_follow_button), activity.getTitle().toString());
        // Turned, the screen keeps one list.
        ServiceListActivity turned = build(ServiceListActivity.class, activity.getIntent()).setup().recreate().get();
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }
}
