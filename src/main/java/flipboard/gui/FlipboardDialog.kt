/*
 * Wraps an AlertDialog.Builder so callers can chain buttons and then call show(). The factories
 * fix the title, the message, whether the dialog can be cancelled and whether button clicks also
 * dismiss it. The setters add buttons, and show() builds and displays the dialog and keeps it so
 * dismiss() can close it.
 */
package flipboard.gui

import android.app.AlertDialog
import android.content.Context
import android.support.annotation.StringRes

/**
 * A small builder-style alert dialog with optional positive and negative actions.
 */
class FlipboardDialog private constructor(
        private val context: Context,
        title: CharSequence,
        message: CharSequence,
        cancelable: Boolean,
        private val dismissOnClick: Boolean) {

    private val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
    /**
     * Null until show() runs, so calling dismiss() before that does nothing.
     */
    private var dialog: AlertDialog? = null

    fun setPositiveButton(@StringRes text: Int, onClick: () -> Unit): FlipboardDialog {
        builder.setPositiveButton(text) { d, _ ->
            onClick()
            if (dismissOnClick) d.dismiss()
        }
        return this
    }

    @JvmOverloads
    fun setNegativeButton(@StringRes text: Int, onClick: (() -> Unit)? = null): FlipboardDialog {
        builder.setNegativeButton(text) { d, _ ->
            onClick?.invoke()
            if (dismissOnClick) d.dismiss()
        }
        return this
    }

    fun show() {
        dialog = builder.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    companion object {
        /**
         * Static helper so Java code can add a negative button with no action.
         */
        @JvmStatic
        fun setNegativeButton(dialog: FlipboardDialog, @StringRes text: Int): FlipboardDialog = dialog.setNegativeButton(text)

        fun create(context: Context, title: String, message: String, cancelable: Boolean, dismissOnClick: Boolean): FlipboardDialog =
                FlipboardDialog(context, title, message, cancelable, dismissOnClick)

        fun createFromResources(context: Context, @StringRes title: Int, @StringRes message: Int, cancelable: Boolean, dismissOnClick: Boolean): FlipboardDialog =
                FlipboardDialog(context, context.getString(title), context.getString(message), cancelable, dismissOnClick)
    }
}
