/*
 * Robolectric tests for the profile editing screen, reached from the first settings entry with a
 * signed-in Flipboard account. Edits and a picked avatar are sent to the fake server, then copied
 * into the account store and shared preferences and announced by a sync broadcast. Other tests pin
 * the field limits that enable the update button, the toasts for a refused or offline update, the
 * redirect to login when there is no account, the private-profile switch and its confirmation
 * dialog, and the help link taken from remote config.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.List;

import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.RemoteConfig;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateAccountActivityTest extends AppTestBase {

    private UpdateAccountActivity open() {
        // Index 0 of the settings list leads to this screen.
        return fromSettings(0, UpdateAccountActivity.class);
    }

    /**
     * The profile as the fake server now holds it, read from the first account's userInfo.
     */
    private JsonObject serverProfile() {
        return server.user().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonObject("userInfo");
    }

    /**
     * Fills a char array of length n, which starts as NUL characters, and replaces each with c;
     * for example ('b', 3) gives "bbb", and n of 0 gives "".
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void savesTheEditedProfileOnTheServerAndInTheStore() {
        UpdateAccountActivity activity = open();
        assertEquals("Robin Park", activity.nameField.getText().toString());
        assertEquals("robin", activity.usernameField.getText().toString());
        activity.avatarView.performClick();
        // Tapping the avatar starts a GET_CONTENT pick for a result; the test answers it with a
        // content URI backed by three bytes.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://org.example.gallery/photos/1");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload finishes in the background; the new image URL must point into the server's
        // avatars path.
        await(() -> String.valueOf(activity.avatarLoader.imageUrl).startsWith(server.url() + "avatars/"));
        String avatar = activity.avatarLoader.imageUrl;
        assertTrue(activity.updateButton.isEnabled());
        // Spaces around the name are trimmed before saving, as the stored "Robin Lee" shows.
        activity.nameField.setText(" Robin Lee ");
        activity.usernameField.setText("robinlee");
        activity.bioField.setText("Bread, mostly.");
        activity.updateButton.performClick();
        await(activity::isFinishing);

        JsonObject profile = serverProfile();
        assertEquals("Robin Lee", profile.get("name").getAsString());
        assertEquals("robinlee", profile.get("screenname").getAsString());
        assertEquals("Bread, mostly.", profile.get("description").getAsString());
        assertEquals(avatar, profile.get("profileImageUrl").getAsString());
        Account account = manager.getAccountStore().getAccount("flipboard");
        assertEquals("Robin Lee", account.getName());
        assertEquals("robinlee", account.userInfo.getScreenname());
        assertEquals(avatar, account.userInfo.getProfileImageUrl());
        // The new username must also be written to shared preferences.
        assertTrue(manager.getSharedPreferences().getAll().toString().contains("robinlee"));

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent carries the sync action with the new name and avatar.
        Intent sync = broadcasts.get(broadcasts.size() - 1);
        assertEquals("flipboard.app.broadcast.SYNC_USER_UPDATE", sync.getAction());
        assertEquals("Robin Lee", sync.getStringExtra("name"));
        assertEquals(avatar, sync.getStringExtra("profile"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void updateButtonIsEnabledOnlyWhenNameUsernameAndBioAreValid() {
        UpdateAccountActivity activity = open();
        // An empty name disables the button, 40 characters enable it and 41 disable it.
        activity.nameField.setText("");
        assertFalse(activity.updateButton.isEnabled());
        activity.nameField.setText(repeat('n', 40));
        assertTrue(activity.updateButton.isEnabled());
        activity.nameField.setText(repeat('n', 41));
        assertFalse(activity.updateButton.isEnabled());
        activity.nameField.setText("Robin");
        // The bio allows 150 characters; 151 disables the button.
        activity.bioField.setText(repeat('b', 151));
        assertFalse(activity.updateButton.isEnabled());
        activity.bioField.setText(repeat('b', 150));
        assertTrue(activity.updateButton.isEnabled());
        // The bio is still at its valid 150 characters, so the space in the username alone
        // disables the button.
        activity.usernameField.setText("robin park");
        assertFalse(activity.updateButton.isEnabled());
    }

    @Test
    public void refusedUpdateShowsTheServerMessageOrTheOfflineMessage() {
        UpdateAccountActivity activity = open();
        // The fake server refuses "alex"; its message becomes the toast, the screen stays open and
        // the stored username is unchanged.
        activity.usernameField.setText("alex");
        activity.updateButton.performClick();
        await(() -> "Username is already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals("robin", manager.getAccountStore().getAccount("flipboard").userInfo.getScreenname());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        // With no active network the update stops and shows the offline message.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.updateButton.performClick();
        String offline = activity.getString(R.string.network_not_available);
        await(() -> offline.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutAnAccountTheScreenClosesAndLoginStarts() {
        // Removed before building, so setup finds no account, finishes and starts login from the
        // application.
        manager.getAccountStore().removeAccount("flipboard");
        UpdateAccountActivity activity = build(UpdateAccountActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void privacySwitchChangesItOnTheServer() {
        UpdateAccountActivity activity = open();
        assertFalse(activity.privateToggle.isChecked());
        // Tapping the row shows the confirmation; the positive button makes the profile private on
        // the server, in the store and on the switch.
        activity.findViewById(R.id.update_account_toggle_private_container).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> manager.getAccountStore().privateProfile);
        assertTrue(server.user().get("privateProfile").getAsBoolean());
        assertTrue(activity.privateToggle.isChecked());
    }

    @Test
    public void privacySwitchRevertsWhenDeclinedCancelledOrFailed() throws Exception {
        UpdateAccountActivity activity = open();
        // Declining with the negative button, then cancelling the dialog, both turn the switch
        // back off without a server change.
        activity.privateToggle.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !activity.privateToggle.isChecked());
        activity.privateToggle.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        await(() -> !activity.privateToggle.isChecked());
        assertFalse(server.user().get("privateProfile").getAsBoolean());

        // With the server unreachable, a confirmed change fails, so the switch reverts, a generic
        // error toast shows and the store stays public.
        server.goUnreachable();
        activity.privateToggle.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !activity.privateToggle.isChecked());
        assertEquals(activity.getString(R.string.generic_social_error_message_generic), ShadowToast.getTextOfLatestToast());
        assertFalse(manager.getAccountStore().privateProfile);
    }

    @Test
    public void helpOpensTheConfiguredPage() {
        // The help URL comes from remote config, so the test waits until it points at the fake
        // server.
        await(() -> String.valueOf(RemoteConfig.getAppConfig().AccountHelpURLString).startsWith(server.url()));
        UpdateAccountActivity activity = open();
        // more is called directly with a null view and opens the help page as an ACTION_VIEW
        // intent.
        activity.more(null);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(server.url() + "help/account.html", help.getDataString());
    }
}
