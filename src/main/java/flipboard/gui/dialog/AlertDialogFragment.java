/*
 * Shows an alert dialog configured through public fields and resource-id setters, all of which
 * must be set before the dialog is created. onCreateDialog reads this configuration once. Button
 * and list taps are routed to the callback, as is cancelling the dialog. Every route checks for a
 * null callback, so a dialog without one still shows and dismisses.
 */
package flipboard.gui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * An alert dialog (title, message or item list, up to two buttons) whose choices go to
 * {@link #callback}.
 */
public class AlertDialogFragment extends DialogFragment {

    public String title;
    public String message;
    public CharSequence[] items;
    public DialogCallback callback;

    /**
     * A value of zero means unset. Each resource id is only used when it is non-zero.
     */
    private int titleId;
    private int messageId;
    private int positiveButtonId;
    private int negativeButtonId;

    public void setTitle(int resId) {
        titleId = resId;
    }

    public void setMessage(int resId) {
        messageId = resId;
    }

    public void setPositiveButton(int resId) {
        positiveButtonId = resId;
    }

    public void setNegativeButton(int resId) {
        negativeButtonId = resId;
    }

    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A title string takes precedence over a title resource id.
        if (title != null) {
            builder.setTitle(title);
        } else if (titleId != 0) {
            builder.setTitle(titleId);
        }
        // Only one body is shown. An item list wins over a message string, which wins over a
        // message resource id.
        if (items != null) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        // which is the index into items of the row that was tapped.
                        callback.onItemSelected(AlertDialogFragment.this, which);
                    }
                }
            });
        } else if (message != null) {
            builder.setMessage(message);
        } else if (messageId != 0) {
            builder.setMessage(messageId);
        }
        // A button appears only when its label resource has been set.
        if (positiveButtonId != 0) {
            builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onPositive(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (negativeButtonId != 0) {
            builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onNegative(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Called when the dialog is dismissed without a button, such as with the back key or by
        // touching outside it.
        if (callback != null) {
            callback.onCancel(this);
        }
    }
}
