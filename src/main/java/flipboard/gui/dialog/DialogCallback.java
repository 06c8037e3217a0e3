package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/** Receives the choices made in an {@link AlertDialogFragment}; override what you need. */
public abstract class DialogCallback {

    public void onPositive(DialogFragment dialog) {
    }

    public void onNegative(DialogFragment dialog) {
    }

    public void onCancel(DialogFragment dialog) {
    }

    public void onItemSelected(DialogFragment dialog, int which) {
    }
}
