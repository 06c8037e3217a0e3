/*
 * Shows either the inherited sign-in screen or an account-creation form, picked by a boolean extra
 * that start writes and buildScreen reads. In creation mode the form's button calls createAccount.
 * createAccount checks the fields and connectivity locally, shows a blocking progress dialog, then
 * passes the request to the API client with an inherited result callback. The same flag chooses
 * the page name.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.Toaster;

/**
 * Signs in to the app's own account, or creates one.
 */
public class AccountLoginActivity extends ServiceLoginActivity {

    /**
     * Read with a default of true, so an intent without this extra opens the sign-in screen.
     */
    static final String EXTRA_LOGIN = "extra_login";

    boolean login;
    EditText emailField;

    public static void start(Activity activity, boolean login, String navFrom) {
        Intent intent = new Intent(activity, AccountLoginActivity.class);
        intent.putExtra(EXTRA_LOGIN, login);
        intent.putExtra("service", "flipboard");
        intent.putExtra("flipboard_nav_from", navFrom);
        activity.startActivity(intent);
    }

    @Override
    void buildScreen() {
        // Kept in a field because getPageName also uses it to report which screen is shown.
        login = getIntent().getBooleanExtra(EXTRA_LOGIN, true);
        // Set here as well as in the intent extra, so both modes carry the same service id.
        service = "flipboard";
        if (login) {
            super.buildScreen();
            return;
        }
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.fl_account_create_button_title), true);
        TextView subheader = new TextView(this);
        subheader.setText(R.string.fl_account_signup_subheader);
        content.addView(subheader);
        emailField = ActivityUtils.addField(content, R.string.fl_account_email_label, false);
        usernameField = ActivityUtils.addField(content, R.string.fl_account_username_label, false);
        passwordField = ActivityUtils.addField(content, R.string.fl_account_password_label, true);
        Button createButton = new Button(this);
        createButton.setText(R.string.fl_account_create_button_title);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });
        content.addView(createButton);
    }

    void createAccount() {
        // Email and username are trimmed but the password is not, so spaces around it stay part of
        // it; " a@b " becomes "a@b".
        String email = emailField.getText().toString().trim();
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // Checks run in this order and stop at the first failure: a missing field, then no '@' in
        // the email, then no network.
        if (email.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toaster.showError(this, getString(R.string.fl_account_reason_required));
            return;
        }
        if (!email.contains("@")) {
            Toaster.showError(this, getString(R.string.fl_account_reason_invalid_email));
            return;
        }
        if (!flipboardManager.getNetworkManager().isConnected()) {
            Toaster.showError(this, getString(R.string.fl_account_login_failed_offline_message));
            return;
        }
        hideSoftKeyboard();
        // Indeterminate and not cancelable by the user; it is kept in the inherited progress
        // field.
        progress = ProgressDialog.show(this, null, getString(R.string.fl_account_progress_create), true, false);
        flipboardManager.getFlapClient().createAccount(email, username, password, resultCallback(R.string.createaccount_failed_title));
    }

    @Override
    public String getPageName() {
        return login ? "account_login" : "account_create";
    }
}
