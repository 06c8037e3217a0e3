package flipboard.activities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import flipboard.app.FlipboardApplication;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LaunchActivityTest extends AppTestBase {
    @Test
    public void launcherStartsAfterTheApplicationCreatedTheManager() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FlipboardApplication);
        LaunchActivity activity = build(LaunchActivity.class).setup().get();
        assertNotNull(activity.getWindow().getDecorView());
    }
}
