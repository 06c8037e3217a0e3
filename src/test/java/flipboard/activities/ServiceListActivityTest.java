package flipboard.activities;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

public class ServiceListActivityTest extends AppTestBase {
    @Test
    public void listsTheItemsOfTheServiceSection() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceListActivity.class)
                .putExtra("key_account_id", "flipboard")
                .putExtra("key_title", "Gardening")
                .putExtra("key_section_list_item", "topic/gardening");
        ServiceListActivity activity = build(ServiceListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("SERVICE_LIST").getView();
        int count = server.section("topic/gardening").getAsJsonArray("items").size();
        await(() -> list.getAdapter().getCount() == count);
        assertEquals("Lee Moreau", list.getAdapter().getItem(0));
        assertEquals("Frost on the kale", list.getAdapter().getItem(2));
        assertEquals("Gardening", activity.getTitle().toString());
    }
}
