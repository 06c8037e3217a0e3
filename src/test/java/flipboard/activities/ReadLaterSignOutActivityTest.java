/*
 * Robolectric tests for signing out of the read-later service, run against content that holds both
 * a Pocket account and a Flipboard account. The screen is reached from the second settings entry
 * and shows the service name and username. Confirming the sign-out dialog removes only the Pocket
 * account, posts a logout for it and finishes with result code 10. Cancelling keeps everything,
 * and a screen built with no extras closes at once.
 */
package flipboard.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import flipboard.app.R;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadLaterSignOutActivityTest extends AppTestBase {
    @Override
    protected String contentFile() {
        return "src/test/resources/readlater-content.json";
    }

    private ReadLaterSignOutActivity open() {
        // Index 1 of the settings list leads to this screen.
        return fromSettings(1, ReadLaterSignOutActivity.class);
    }

    /**
     * Clicks a button on the most recent AlertDialog, so a dialog must already be showing when it
     * is called.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
    }

    @Test
    public void signingOutRemovesTheAccountAfterConfirmation() {
        ReadLaterSignOutActivity activity = open();
        assertEquals("Pocket", activity.getToolbar().getTitle().toString());
        assertEquals("robin.reads", ((TextView) activity.findViewById(R.id.read_later_username)).getText().toString());
        activity.findViewById(R.id.read_later_sign_out_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(activity::isFinishing);
        // The test expects result code 10 once the sign-out is confirmed.
        assertEquals(10, shadowOf(activity).getResultCode());
        assertNull(manager.getAccountStore().getAccount("pocket"));
        // The logout request is sent in the background, so the test waits for it before reading
        // its service.
        await(() -> !server.recorded("logout").isEmpty());
        assertEquals("pocket", server.recorded("logout").get(0).get("service").getAsString());
        assertNotNull(manager.getAccountStore().getAccount("flipboard"));
    }

    @Test
    public void cancelKeepsTheAccountAndNoExtrasClose() {
        ReadLaterSignOutActivity activity = open();
        // Called directly with a null view; the method must not need the clicked view to show the
        // dialog.
        activity.signOut(null);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Waits for the dialog to close after the negative button before checking that nothing was
        // removed or sent.
        await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertNotNull(manager.getAccountStore().getAccount("pocket"));
        assertTrue(server.recorded("logout").isEmpty());

        // Built without the extras that name the service, the screen finishes during setup.
        ReadLaterSignOutActivity noExtras = build(ReadLaterSignOutActivity.class).setup().get();
        assertTrue(noExtras.isFinishing());
    }
}
