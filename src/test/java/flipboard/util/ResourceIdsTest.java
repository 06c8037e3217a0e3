/*
 * Checks that every id in ResourceIds.resourceIds names a resource of the app, that the design
 * bottom-sheet id appears exactly once, and that the array holds more than 900 ids.
 */
package flipboard.util;

import android.content.res.Resources;

import org.junit.Test;

import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ResourceIdsTest extends AppTestBase {

    @Test
    public void everyListedIdIsAResourceOfTheApp() {
        Resources resources = manager.getResources();
        int bottomSheet = 0;
        for (int id : ResourceIds.resourceIds) {
            // getResourceName throws for an id the app's resources do not know, so one bad id
            // fails the test here.
            assertTrue(resources.getResourceName(id).length() > 0);
            bottomSheet += id == android.support.design.R.id.design_bottom_sheet ? 1 : 0;
        }
        assertEquals(1, bottomSheet);
        assertTrue(ResourceIds.resourceIds.length > 900);
    }
}
