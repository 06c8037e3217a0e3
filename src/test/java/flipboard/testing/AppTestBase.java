package flipboard.testing;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

import flipboard.service.FlipboardManager;
import flipboard.stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a job the way the app joins it: the manifest's Application has created FlipboardManager; the
 * stand-in server from stubs/ is started on the loopback address, the host settings point at it and the
 * manager starts again against it (config and the signed-in user).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected FlipboardManager manager;

    /** The starting content of the stand-in server. */
    protected String contentFile() {
        return "src/test/resources/content.json";
    }

    /** False when the content's user has no "flipboard" account (a guest): the start then waits only for the user request. */
    protected boolean signedIn() {
        return true;
    }

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File(contentFile()), new File("stubs/config"));
        server.start();
        manager = FlipboardManager.getInstance();
        manager.getSharedPreferences().edit()
                .putString("flap_base_url", server.url())
                .putString("config_base_url", server.url())
                .putString("adserver_baseurl", server.url())
                .commit();
        manager.start();
        if (signedIn()) {
            await(() -> manager.getAccountStore().getAccount("flipboard") != null);
        } else {
            await(() -> server.requests().stream().anyMatch(r -> r.getPath().endsWith("users/me")));
        }
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the condition holds (the app's requests run on io threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
