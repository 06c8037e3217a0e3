package flipboard.gui.video;

import android.content.Context;

/** An indeterminate, cancelable progress dialog with a message from resources. */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context, int messageResId) {
        super(context);
        setIndeterminate(true);
        setCancelable(true);
        setMessage(context.getString(messageResId));
    }
}
