/*
 * Shows username and password fields under the service's configured name. login checks the input
 * and the connection, shows a progress dialog the user cannot cancel, and calls FlapClient.login;
 * the callback made by resultCallback moves back to the UI thread, dismisses that dialog and
 * either finishes with RESULT_OK or shows an error. The progress field is shared between login and
 * the callback, so login must set it before the request starts.
 */
package flipboard.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.model.ConfigService;
import flipboard.service.FlapClient;

/**
 * Signs in to a service through the content API. Extras: "service", "viewSectionAfterSuccess",
 * "extra_usage_login_opened_from". Finishes with RESULT_OK once signed in.
 */
public class ServiceLoginActivity extends ArticleHost {

    String service;
    EditText usernameField;
    EditText passwordField;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = getIntent().getStringExtra("service");
        if (service == null) {
            // With no "service" extra, the screen signs in to "flipboard".
            service = "flipboard";
        }
        buildScreen();
    }

    void buildScreen() {
        ConfigService configService = flipboardManager.getConfigService(service);
        // Falls back to the raw service id when the config has no entry or no name.
        String title = configService != null && configService.getName() != null ? configService.getName() : service;
        LinearLayout content = ActivityUtils.plainScreen(this, title, true);
        usernameField = ActivityUtils.addField(content, R.string.fl_account_username_label, false);
        passwordField = ActivityUtils.addField(content, R.string.fl_account_password_label, true);
        Button loginButton = new Button(this);
        loginButton.setText(R.string.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        content.addView(loginButton);
    }

    void login() {
        // Only the username is trimmed, so "  bob " becomes "bob" while spaces in the password are
        // kept.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // The input check comes before the network check, so an offline user with an empty field
        // is told the field is required.
        if (username.isEmpty() || password.isEmpty()) {
            Toaster.showError(this, getString(R.string.fl_account_reason_required));
            return;
        }
        if (!flipboardManager.getNetworkManager().isConnected()) {
            Toaster.showError(this, getString(R.string.fl_account_login_failed_offline_message));
            return;
        }
        hideSoftKeyboard();
        // Indeterminate and not cancelable: the dialog stays up until the callback dismisses it.
        progress = ProgressDialog.show(this, null, getString(R.string.signing_in), true, false);
        // The generic login error title is the message shown when a failure comes back without
        // one.
        flipboardManager.getFlapClient().login(service, username, password, resultCallback(R.string.generic_login_err_title));
    }

    /**
     * Finishes with RESULT_OK on success; shows the error otherwise.
     */
    FlapClient.ResultCallback resultCallback(final int errorTitle) {
        return new FlapClient.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // Both branches post to the UI thread before touching the dialog or finishing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissSafely(progress);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissSafely(progress);
                        // The server's message is shown when present; otherwise the errorTitle
                        // string passed to resultCallback.
                        Toaster.showError(ServiceLoginActivity.this, message != null ? message : getString(errorTitle));
                    }
                });
            }
        };
    }

    @Override
    public String getPageName() {
        return "service_login";
    }
}
