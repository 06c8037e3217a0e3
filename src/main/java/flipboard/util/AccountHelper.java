/*
 * Shows a two-button dialog telling the user an account is required; continue starts
 * AccountLoginActivity with the caller's nav source, and not now just closes the dialog.
 */
package flipboard.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ArticleHost;
import flipboard.app.R;

public final class AccountHelper {

    private AccountHelper() {
    }

    /**
     * Tells the user an account is needed; "continue" opens account creation.
     */
    public static void showAccountRequired(final ArticleHost activity, int title, int message, final String navFrom) {
        // Skips the dialog for an activity that is already finishing, so it is not shown over a
        // closing screen.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountLoginActivity.start(activity, false, navFrom);
                    }
                })
                .setNegativeButton(R.string.not_now_button, null)
                .show();
    }
}
