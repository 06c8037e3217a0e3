package flipboard.service;

import android.app.Activity;
import android.app.AlertDialog;

public class AlertHelper {

    /** Shows a dialog with an OK button; with finishOnDismiss the activity finishes when it closes. */
    public static void showAlert(final Activity activity, String title, String message, final boolean finishOnDismiss) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (finishOnDismiss) {
                        activity.finish();
                    }
                })
                .show();
    }
}
