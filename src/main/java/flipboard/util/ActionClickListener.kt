package flipboard.util

import android.view.View

/**
 * Click on an action-sheet row: runs the action with the row's holder and closes the sheet if asked.
 */
class ActionClickListener(
        private val holder: ActionListItemViewHolder,
        private val builder: ActionSheetBuilder,
        private val action: (ActionListItemViewHolder) -> Unit,
        private val closeAfterClick: Boolean,
        val title: CharSequence,
        val titleColor: Int,
        val description: CharSequence?,
        val descriptionColor: Int,
        val iconColor: Int,
        val selected: Boolean
) : View.OnClickListener {

    override fun onClick(v: View) {
        action(holder)
        if (closeAfterClick) {
            builder.dialog.dismiss()
        }
    }
}
