/*
 * Lets the signed-in user edit their display name, username, bio, avatar and profile privacy.
 * onCreate fills the fields from the stored "flipboard" account and attaches validators and
 * listeners, which call updateButtonState so the update button is enabled only while every field
 * is valid. The privacy switch asks for confirmation, then sends its change to the server by
 * itself. The other fields are sent together by updateAccount through a
 * FlapClient.UpdateAccountRequest. On success the local account is updated, a sync broadcast is
 * sent and the activity finishes with RESULT_OK.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.core.R;
import flipboard.gui.AvatarLoader;
import flipboard.gui.FLEditText;
import flipboard.gui.Toaster;
import flipboard.gui.TextWatcherAdapter;
import flipboard.gui.UsernameEditText;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ProgressDialog;
import flipboard.model.UserInfo;
import flipboard.service.Account;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteConfig;
import flipboard.service.AccountStore;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.Log;
import flipboard.util.StringUtils;
import kotlin.jvm.functions.Function0;

public class UpdateAccountActivity extends ArticleHost {

    /**
     * Views bound in onCreate after setContentView; every listener below assumes they are
     * non-null.
     */
    ImageView avatarView;
    FLEditText nameField;
    UsernameEditText usernameField;
    FLEditText bioField;
    SwitchCompat privateToggle;
    Button updateButton;

    /**
     * Upper bound for the name validator, read from an integer resource in onCreate before any
     * validation runs.
     */
    int nameMaxLength;
    /**
     * Created only when a flipboard account exists; updateAccount reads its imageUrl as the
     * profile image to submit.
     */
    AvatarLoader avatarLoader;

    Log log = Log.getLog("update account");

    /**
     * Builds the form, or finishes and starts login when no flipboard account is stored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launch time is recorded before super.onCreate so the trace covers the base class
        // setup too.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.UpdateAccountActivity");
        super.onCreate(savedInstanceState);
        // If the base class already finished the activity, layout and listeners are skipped.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.updateaccount);
        avatarView = (ImageView) findViewById(R.id.update_account_avatar);
        nameField = (FLEditText) findViewById(R.id.update_account_name_edittext);
        usernameField = (UsernameEditText) findViewById(R.id.update_account_edit_username);
        bioField = (FLEditText) findViewById(R.id.update_account_edit_bio);
        privateToggle = (SwitchCompat) findViewById(R.id.update_account_toggle_private);

        privateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The confirmation dialog appears only when the new switch state differs from the
                // stored privateProfile flag. Programmatic toggles that restore the stored value
                // (cancel, error) therefore fire this listener without reopening the dialog. For
                // example, with the stored flag false, checking opens the dialog, and cancelling
                // toggles back to false, which matches and does nothing.
                if (FlipboardManager.getInstance().getAccountStore().privateProfile != isChecked) {
                    int title, msg, buttonText;
                    // Turning the profile private and turning it public use different title,
                    // message and button strings.
                    if (isChecked) {
                        title = R.string.private_account_confirm_alert_title;
                        msg = R.string.private_account_confirm_alert_message;
                        buttonText = R.string.private_account_confirm_button;
                    } else {
                        title = R.string.public_account_confirm_alert_title;
                        msg = R.string.public_account_confirm_alert_message;
                        buttonText = R.string.ok_button;
                    }

                    AlertDialogBuilder.AlertDialogBuilderImpl builder = new AlertDialogBuilder.AlertDialogBuilderImpl(UpdateAccountActivity.this)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The privacy call runs on the io scheduler and delivers on
                                    // the main thread, so the switch and toast can be touched in
                                    // the callbacks.
                                    FlipboardManager.getInstance().getFlapClient().getClient()
                                            .updateUserProfilePrivacy(isChecked)
                                            .subscribeOn(rx.schedulers.Schedulers.io())
                                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                            .subscribe(new ObserverAdapter<UserInfo>() {
                                                @Override
                                                public void onNext(final UserInfo result) {
                                                    // The stored flag takes the server's returned value
                                                    // and is saved, so later comparisons in the listener
                                                    // use the confirmed state.
                                                    if (result.success) {
                                                        FlipboardManager.getInstance().getAccountStore().privateProfile = result.privateProfile;
                                                        FlipboardManager.getInstance().getAccountStore().save();
                                                    } else {
                                                        showError();
                                                    }
                                                }

                                                @Override
                                                public void onError(final Throwable e) {
                                                    showError();
                                                }

                                                // Restores the switch and tells the user the change failed
                                                private void showError() {
                                                    privateToggle.toggle();
                                                    Toaster.showError(UpdateAccountActivity.this, getResources().getString(R.string.generic_social_error_message_generic));
                                                }
                                            });
                                }
                            })
                            .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining flips the switch back to the state it had before
                                    // the tap.
                                    privateToggle.toggle();
                                }
                            });
                    // Dismissing the dialog without a button (back or outside tap) also restores
                    // the switch, through the cancel listener on the underlying builder.
                    builder.dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            privateToggle.toggle();
                        }
                    });
                    builder.show();
                }
            }
        });

        updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                updateAccount(view);
            }
        });

        nameMaxLength = getResources().getInteger(R.integer.user_full_name_max_length);
        // Tapping anywhere on the container row toggles the switch, which runs the same
        // confirmation flow.
        findViewById(R.id.update_account_toggle_private_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                privateToggle.toggle();
            }
        });

        Account account = FlipboardManager.getInstance().getAccountStore().getAccount("flipboard");
        // Without a stored flipboard account there is nothing to edit, so the activity finishes
        // and the login flow starts for that service.
        if (account == null) {
            finish();
            StringUtils.startLogin(null, null, "flipboard", true);
        } else {
            avatarLoader = new AvatarLoader(this, avatarView, new Function0<String>() {
                @Override
                public String invoke() {
                    return null;
                }
            });
            // Avatar changes re-evaluate the button the same way text edits do.
            avatarLoader.onChanged = this::updateButtonState;
            // Null account values are shown as empty text, so the validators always get a non-null
            // string.
            nameField.setText(account.getName() != null ? account.getName() : "");
            nameField.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(final Editable s) {
                    updateButtonState();
                }
            });
            nameField.addValidator(new METValidator("") {
                @Override
                public boolean isValid(CharSequence text, boolean isEmpty) {
                    // The name is rejected when empty or longer than nameMaxLength. If
                    // nameMaxLength were 30, 0 characters would fail as required, 31 as too long,
                    // and 1 to 30 would pass.
                    int length = text.length();
                    if (length == 0) {
                        errorMessage = getString(R.string.fl_account_reason_required);
                        return false;
                    } else if (length > nameMaxLength) {
                        errorMessage = getString(R.string.fl_account_reason_too_long);
                        return false;
                    } else {
                        return true;
                    }
                }
            });

            // The username field reports its own validity through setOnStateChanged and its valid
            // flag rather than a validator here.
            String username = account.userInfo.getScreenname() != null ? account.userInfo.getScreenname() : "";
            usernameField.setText(username);
            usernameField.setOnStateChanged(new Function0<Void>() {
                @Override
                public Void invoke() {
                    updateButtonState();
                    return null;
                }
            });

            bioField.setText(account.userInfo.getDescription() != null ? account.userInfo.getDescription() : "");
            bioField.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(final Editable s) {
                    updateButtonState();
                }
            });
            bioField.addValidator(new METValidator("") {
                @Override
                public boolean isValid(CharSequence text, boolean isEmpty) {
                    // The bio allows at most 150 characters: 150 passes, 151 fails. Empty is
                    // allowed.
                    return text.length() <= 150;
                }
            });

            // This runs after the listener is attached, but the value equals the stored flag, so
            // no confirmation dialog opens.
            privateToggle.setChecked(FlipboardManager.getInstance().getAccountStore().privateProfile);
        }
    }

    /**
     * Runs the name and bio validators, which also display their error messages, and reads the
     * username field's valid flag. Any failure disables the button and greys its text. When all
     * pass, the button is enabled with white text.
     */
    final void updateButtonState() {
        boolean anyErrors = !nameField.validate() || !usernameField.valid || !bioField.validate();
        updateButton.setEnabled(!anyErrors);
        if (!anyErrors) {
            updateButton.setTextColor(ContextCompat.getColor(this, R.color.text_white));
        } else {
            updateButton.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray));
        }
    }

    /**
     * Sends the trimmed name, bio and username plus the avatar URL in one request, shows a
     * progress dialog, and handles the result on the UI thread.
     */
    void updateAccount(final View view) {
        // When the manager reports updates as blocked, the tap is ignored without any message.
        if (flipboardManager.isUpdateBlocked()) {
            return;
        }

        final String name = nameField.getText().toString().trim();
        final String description = bioField.getText().toString().trim();
        final String username = usernameField.getText().toString().trim();
        final String profileImageUrl = avatarLoader.imageUrl;

        final ProgressDialog dialog = new ProgressDialog(UpdateAccountActivity.this, R.string.updating_account);
        // Cancelling the progress dialog closes the whole screen.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UpdateAccountActivity.this.finish();
            }
        });

        // The dialog is shown only while the activity is flagged active. Any exception from show()
        // is logged so the request is still sent.
        if (active) {
            try {
                dialog.show();
            } catch (Exception e) {
                Log.main.error(e);
            }
        }
        FlipboardManager.UpdateAccountObserver observer = new FlipboardManager.UpdateAccountObserver() {
            @Override
            public void status(final FlipboardManager.UpdateStatus status, final Object result) {
                // Status callbacks are posted to the UI thread before views, toasts or the
                // activity result are touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (status) {
                            case SUCCEEDED:
                                // The local account takes the submitted values rather than values
                                // read back from the server.
                                Account account = FlipboardManager.getInstance().getAccountStore().getAccount("flipboard");
                                account.userInfo.setScreenname(username);
                                account.userInfo.setName(name);
                                account.userInfo.setDescription(description);
                                account.userInfo.setProfileImageUrl(profileImageUrl);

                                dismissSafely(dialog);

                                Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_UPDATE");
                                intent.putExtra("name", name);
                                intent.putExtra("profile", profileImageUrl);
                                // The broadcast is restricted to receivers holding the given
                                // permission. The same intent, with its name and profile extras,
                                // becomes the activity result.
                                FlipboardManager.getInstance().appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                                UpdateAccountActivity.this.setResult(RESULT_OK, intent);
                                finish();
                                applyExitTransition();
                                break;
                            case FAILED_WITH_MESSAGE:
                            case FAILED:
                                // For both failure states the result is treated as a String
                                // message, which may be null.
                                String message = (String) result;
                                dismissSafely(dialog);
                                log.info("failed to update account: %s", message);
                                // A missing connection takes precedence over any server message.
                                if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                                    UpdateAccountActivity.this.getToaster().showError(getResources().getString(R.string.network_not_available));
                                    break;
                                }
                                // A server message is shown only for FAILED_WITH_MESSAGE. Plain
                                // FAILED, or a null message, falls through to the generic failure
                                // text.
                                if (message != null && status == FlipboardManager.UpdateStatus.FAILED_WITH_MESSAGE) {
                                    UpdateAccountActivity.this.getToaster().showError(message);
                                    break;
                                }
                                UpdateAccountActivity.this.getToaster().showError(getResources().getString(R.string.updateaccount_failed_title));
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };

        // Send the changed profile to the server
        FlipboardManager manager = flipboardManager;
        FlapClient flap = manager.getFlapClient();
        AccountStore accountStore = manager.getAccountStore();
        // The observer is wrapped in the manager's callback implementation, which is what the
        // request reports its status to.
        FlapClient.ResultCallback callback = new FlipboardManager.UpdateAccountObserverImpl(manager, observer);
        FlapClient.UpdateAccountRequest request = flap.new UpdateAccountRequest(accountStore);
        request.callback = callback;
        request.name = name;
        request.imageUrl = profileImageUrl;
        request.description = description;
        request.username = username;
        // All request fields are assigned before start(), which sends the request.
        request.start();
    }

    /**
     * Opens the account help URL from remote config after the manager resolves it. Nothing happens
     * when the config has no URL.
     */
    public void more(View view) {
        String url = RemoteConfig.getAppConfig().AccountHelpURLString;
        if (url != null) {
            StringUtils.openUrl(this, flipboardManager.resolveUrl(url), null);
        }
    }

    @Override
    public String getPageName() {
        // Fixed page name for this screen.
        return "account_update";
    }

    @Override
    protected void onResume() {
        // Resume and start times are recorded before calling super, matching onCreate.
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.UpdateAccountActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.UpdateAccountActivity");
        super.onStart();
    }
}
