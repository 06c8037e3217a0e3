/*
 * Holds AlertDialogBuilderImpl, a wrapper around the platform AlertDialog.Builder. Each setter
 * forwards to the builder and returns the wrapper, so calls chain, and show() creates and displays
 * the dialog.
 */
package flipboard.gui.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Holder of the chainable alert dialog builder used by activities. */
public final class AlertDialogBuilder {

    /**
     * The holder itself is never instantiated.
     */
    private AlertDialogBuilder() {
    }

    public static class AlertDialogBuilderImpl {

        /**
         * The builder is public, so callers can set options the wrapper does not forward.
         */
        public final AlertDialog.Builder dialogBuilder;

        public AlertDialogBuilderImpl(Context context) {
            dialogBuilder = new AlertDialog.Builder(context);
        }

        public AlertDialogBuilderImpl setTitle(int resId) {
            dialogBuilder.setTitle(resId);
            return this;
        }

        public AlertDialogBuilderImpl setTitle(String title) {
            dialogBuilder.setTitle(title);
            return this;
        }

        public AlertDialogBuilderImpl setMessage(int resId) {
            dialogBuilder.setMessage(resId);
            return this;
        }

        public AlertDialogBuilderImpl setMessage(String message) {
            dialogBuilder.setMessage(message);
            return this;
        }

        public AlertDialogBuilderImpl setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            dialogBuilder.setPositiveButton(resId, listener);
            return this;
        }

        public AlertDialogBuilderImpl setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            dialogBuilder.setNegativeButton(resId, listener);
            return this;
        }

        /**
         * Each call creates a new dialog from the builder's current settings, shows it, and
         * returns it so the caller can dismiss it later.
         */
        public AlertDialog show() {
            return dialogBuilder.show();
        }
    }
}
