/*
 * Inflates the action list item layout for a parent and looks up its title, description, icon and
 * selected-icon views once, when the holder is built.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R

class ActionListItemViewHolder(parent: ViewGroup) {

    /**
     * Passing false means the parent only supplies layout params, so the caller must add itemView
     * to a parent itself.
     */
    val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.action_list_item, parent, false)

    val titleView: TextView = itemView.findViewById(R.id.action_list_item_title) as TextView

    val descriptionView: TextView = itemView.findViewById(R.id.action_list_item_description) as TextView

    val iconView: ImageView = itemView.findViewById(R.id.action_list_item_icon) as ImageView

    val selectedIconView: View = itemView.findViewById(R.id.action_list_item_selected_icon)
}
