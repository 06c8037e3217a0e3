/*
 * Robolectric tests of signing in and creating an account from the guest notifications tab.
 * notificationsTab hosts NotificationsFragment, fromPrompt clicks one of its buttons and builds
 * the activity that click starts, and submit fills the username and password and presses the
 * form's last view. The tests check the toasts for rejected input, the stored accounts and the
 * result code, and they check that a second service's account is added beside the app's own.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import flipboard.app.R;
import flipboard.gui.notifications.NotificationsFragment;
import flipboard.gui.notifications.NotificationsFragmentTest;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountLoginActivityTest extends AppTestBase {

    @Override
    protected String contentFile() {
        return "src/test/resources/guest.json";
    }


    /** Opens the screen the notifications tab's sign-in prompt starts with the given button. */
    private AccountLoginActivity fromPrompt(NotificationsFragmentTest.Host host, int button) {
        host.findViewById(button).performClick();
        // Reads the intent the click started from the host's shadow, then uses it to build and set
        // up the login screen.
        return build(AccountLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Takes ServiceLoginActivity, so one helper serves both login screens, with
     * AccountLoginActivity passed in as a subtype.
     */
    private static void submit(ServiceLoginActivity activity, String username, String password) {
        activity.usernameField.setText(username);
        activity.passwordField.setText(password);
        ViewGroup content = (ViewGroup) activity.usernameField.getParent();
        // The submit control is taken to be the last child of the fields' parent, so reordering
        // that layout breaks every submit.
        content.getChildAt(content.getChildCount() - 1).performClick();
    }

    private NotificationsFragmentTest.Host notificationsTab() {
        NotificationsFragmentTest.Host host = build(NotificationsFragmentTest.Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, NotificationsFragment.newInstance(false)).commitNow();
        return host;
    }

    @Test
    public void guestSignsInFromTheNotificationsPromptThenToAnotherService() {
        NotificationsFragmentTest.Host host = notificationsTab();
        AccountLoginActivity login = fromPrompt(host, R.id.login_button);
        submit(login, "robin", "tulips"); // wrong password: error shown, screen stays
        await(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(manager.getAccountStore().getAccount("flipboard"));

        submit(login, "robin", "tulips-42");
        // Waits for the screen to close itself after the correct password.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("robin", manager.getAccountStore().getAccount("flipboard").userInfo.getScreenname());
        // Signing in ends guest state as well as storing the screen name.
        assertFalse(manager.getAccountStore().isGuest());
        // the prompt gives way to the notification tabs once the account exists
        assertTrue(host.findViewById(R.id.notification_sub_tab_pager) != null);

        // another service's sign-in adds its account next to the app's own
        Intent intent = new Intent().putExtra("service", "microblog");
        // Built straight from an intent that carries only the service extra, not through
        // startLogin.
        ServiceLoginActivity service = build(ServiceLoginActivity.class, intent).setup().get();
        submit(service, "robin_mb", "reposts-7");
        await(service::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(service).getResultCode());
        assertEquals("robin_mb", manager.getAccountStore().getAccount("microblog").userInfo.getScreenname());
        // The earlier app account is untouched by the second sign-in.
        assertEquals("robin", manager.getAccountStore().getAccount("flipboard").userInfo.getScreenname());
    }

    @Test
    public void createsAnAccountUnlessTheUsernameIsTaken() {
        AccountLoginActivity create = fromPrompt(notificationsTab(), R.id.create_button);
        // Creating an account also needs an email, which is set before submit fills the rest.
        create.emailField.setText("jo@example.com");
        submit(create, "alex", "secret");
        // "alex" is rejected as taken and the screen stays open; "jo" then succeeds and becomes
        // the stored app account.
        await(() -> "Username is already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());

        submit(create, "jo", "secret");
        await(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("jo", manager.getAccountStore().getAccount("flipboard").userInfo.getScreenname());
    }
}
