package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.support.annotation.ColorInt
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.gui.LazyResources
import flipboard.toolbox.ToolboxUtils

/**
 * Helper for constructing an action sheet
 */
class ActionSheetBuilder(private val context: Context) {

    /**
     * Resource values are looked up on first use, not when the builder is created.
     */
    private val dividerHeight by LazyResources.dimen(context, R.dimen.item_divider_thickness)
    private val dividerSideMargin by LazyResources.dimen(context, R.dimen.item_space_overflow)
    private val dividerDefaultColor by LazyResources.color(context, R.color.lightgray_background)
    private val textDefaultColor by LazyResources.color(context, R.color.black)
    private val iconDefaultColor by LazyResources.color(context, R.color.black)

    val dialog = BottomSheetDialog(context)
    /**
     * Inflated with no parent; the dialog only takes it in show() through setContentView.
     */
    private val contentView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_content_view, null) as ViewGroup
    private val actionContainer = contentView.findViewById(R.id.bottom_sheet_content_view) as ViewGroup
    private val doneButton = contentView.findViewById(R.id.bottom_sheet_done_button) as IconButton
    private var actionCount = 0

    companion object Factory {

        @JvmStatic
        fun create(context: Context) : ActionSheetBuilder {
            return ActionSheetBuilder(context)
        }
    }

    /**
     * Add an action to the action list
     *
     * @param titleRes The title string resource
     * @param descriptionRes The optional description string resource
     * @param selected Whether to show a "check" next to this item for selection
     * @param closeAfterClick Whether to close the action sheet after click
     * @param onActionClickListener Invoked with the view holder of the clicked action
     * @return A builder
     */
    @JvmOverloads
    fun addActionFromResource(
            @StringRes titleRes: Int,
            @StringRes descriptionRes: Int = 0,
            selected: Boolean = false,
            closeAfterClick: Boolean = true,
            onActionClickListener: (ActionListItemViewHolder) -> Unit
    ) : ActionSheetBuilder {
        // A zero title resource adds nothing and returns the builder unchanged. A zero description
        // resource means no description.
        if (titleRes != 0) {
            return addAction(
                    title = context.resources.getString(titleRes),
                    description = if (descriptionRes != 0) context.resources.getString(descriptionRes) else null,
                    titleColor = textDefaultColor,
                    descriptionColor = textDefaultColor,
                    iconColor = iconDefaultColor,
                    selected = selected,
                    closeAfterClick = closeAfterClick,
                    onActionClickListener = onActionClickListener
            )
        }

        return this
    }

    /**
     * Add an action to the action list
     *
     * @param title The title text
     * @param description The optional description text
     * @param titleColor color of the title text
     * @param descriptionColor color of the description text
     * @param iconColor color to apply to the [android.widget.ImageView] in the view
     * @param closeAfterClick Whether to close the action sheet after click
     * @param onActionClickListener Invoked with the view holder of the clicked action
     * @return A builder
     */
    @JvmOverloads
    fun addAction(
            title: CharSequence,
            description: CharSequence? = null,
            @ColorInt titleColor: Int = textDefaultColor,
            @ColorInt descriptionColor: Int = textDefaultColor,
            @ColorInt iconColor: Int = this.iconDefaultColor,
            selected: Boolean = false,
            closeAfterClick: Boolean = true,
            onActionClickListener: (ActionListItemViewHolder) -> Unit
    ): ActionSheetBuilder {

        // A blank title, whether empty or only whitespace, adds no row and is not counted.
        if (title.isNotBlank()) {

            val vh = ActionListItemViewHolder(actionContainer)
            // The listener keeps the holder, the builder and every value used to draw this row.
            vh.itemView.setOnClickListener(ActionClickListener(
                    vh,
                    this,
                    onActionClickListener,
                    closeAfterClick,
                    title,
                    titleColor,
                    description,
                    descriptionColor,
                    iconColor,
                    selected
            ))

            vh.titleView.text = title
            vh.titleView.setTextColor(titleColor)

            ToolboxUtils.setTextOrGone(vh.descriptionView, description)
            vh.descriptionView.setTextColor(descriptionColor)

            vh.iconView.apply {
                // No icon is passed in, so the icon view starts hidden and empty. The tint is
                // still set, so a drawable given to it later is drawn in iconColor.
                visibility = View.GONE
                setImageDrawable(null)
                setColorFilter(iconColor)
            }

            vh.selectedIconView.visibility = if (selected) View.VISIBLE else View.GONE

            actionContainer.addView(vh.itemView)
            // This count gates show().
            actionCount++
        }

        return this
    }

    /**
     * Add a divider to the action list
     *
     * @return A builder
     */
    fun addDivider(): ActionSheetBuilder {
        val divider = View(context)
        divider.setBackgroundColor(dividerDefaultColor)
        val dividerParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dividerHeight
        )
        // Insets the divider by the same margin on both sides. Its height comes from
        // item_divider_thickness.
        dividerParams.leftMargin = dividerSideMargin
        dividerParams.rightMargin = dividerSideMargin
        actionContainer.addView(divider, dividerParams)

        return this
    }

    /**
     * Add an info header to the action list
     *
     * @param headerRes A string resource
     * @return A builder
     */
    fun addHeader(@StringRes headerRes: Int) : ActionSheetBuilder {
        // attachToRoot is false, so the XML layout params are kept and addView does the attaching.
        val header = LayoutInflater.from(context).inflate(R.layout.action_list_info_header, actionContainer, false) as TextView
        header.setText(headerRes)
        actionContainer.addView(header)

        return this
    }

    /**
      * Set the clicklistener for the done button. This will also make the button visible.
     */
    fun setDoneClickListener(onConfirmClickListener: View.OnClickListener) {
        // The done button stays hidden unless this is called.
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        // Replaces any show listener set earlier on this dialog.
        dialog.setOnShowListener { BottomSheetBehavior.from(dialog.findViewById(android.support.design.R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED) }
    }

    /**
     * Add a custom view to the action list
     *
     * @param customView A [View] to be added to the action list
     * @return A builder
     */
    fun addCustomView(customView: View): ActionSheetBuilder {
        actionContainer.addView(customView)
        actionCount++

        return this
    }

    /**
     * Register a callback to be invoked when this dialog is canceled.
     */
    fun setCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        // Replaces any cancel listener set earlier on this dialog.
        dialog.setOnCancelListener(onCancelListener)
    }

    /**
     * Inflate and return a view to be added to the action list with [ActionSheetBuilder.addCustomView].
     *
     * @param layoutId A layout resource ID
     * @return A [View] to be added to the action list
     */
    fun inflateActionView(@LayoutRes layoutId: Int): View {
        // The returned view is not attached. It appears only after it is passed to addCustomView.
        return LayoutInflater.from(context).inflate(layoutId, actionContainer, false)
    }

    /**
     * Display the completed action list
     */
    fun show() {

        // Only addAction with a non-blank title and addCustomView raise actionCount. A sheet
        // holding only dividers or headers is logged as a crash and never shown. No exception
        // reaches the caller.
        if (actionCount <= 0) {
            CrashReporter.logCrash(IllegalStateException("Must add at least one action."),
                    "Displaying action sheet with zero actions")
            return
        }

        // Content is attached only here, so everything added before show() appears in the sheet.
        dialog.setContentView(contentView)
        dialog.show()
    }
}
