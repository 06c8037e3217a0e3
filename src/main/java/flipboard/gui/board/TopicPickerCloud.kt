/*
 * A vertical RecyclerView whose adapter draws one row view per row of the attached
 * TopicPickerModel and fills it with one chip per topic. A tap goes to the model's toggle, updates
 * the chip's selected state, and reports the model's current selections with the tapped topic to
 * the listener. Without a model the list is empty and adding topics does nothing.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.TopicInfo

/**
 * A list of rows of topic chips; tapping a chip selects or deselects the topic. Row and chip
 * views come from the model's row layout (a ViewGroup) and item layout (a TextView).
 */
class TopicPickerCloud @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    var model: TopicPickerModel? = null
    var rowLayoutId: Int = 0
    val pickerAdapter = RowsAdapter()
    private var onSelectedTopicsChanged: ((Map<String, TopicInfo>, TopicInfo) -> Unit)? = null

    init {
        layoutManager = LinearLayoutManager(context)
    }

    fun addTopics(topics: List<TopicInfo>) {
        // The model skips topics whose remoteid it already has and lays new ones out in rows of
        // four: ten new topics give rows of 4, 4 and 2.
        model?.addTopics(topics)
    }

    /** Clears previous search results and shows the original list until new results arrive. */
    fun prepareForSearch() {
        val m = model ?: return
        m.searchResultRows.clear()
        m.switchTo(TopicPickerModel.ListMode.ORIGINAL_LIST)
    }

    fun setOnSelectedTopicsChangedListener(listener: (Map<String, TopicInfo>, TopicInfo) -> Unit) {
        onSelectedTopicsChanged = listener
    }

    inner class RowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = model?.rows?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // A row layout set on the view wins over the model's; with neither, rows are plain
            // LinearLayouts.
            val layoutId = if (rowLayoutId != 0) rowLayoutId else model?.rowLayoutId ?: 0
            val row = if (layoutId != 0) {
                LayoutInflater.from(parent.context).inflate(layoutId, parent, false) as ViewGroup
            } else {
                LinearLayout(parent.context)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val m = model ?: return
            val row = holder.itemView as ViewGroup
            // Row views are recycled, so chips from the previously bound row are removed first.
            row.removeAllViews()
            for (topic in m.rows[position].topics) {
                val chip = LayoutInflater.from(row.context).inflate(m.itemLayoutId, row, false) as TextView
                chip.text = topic.title
                chip.isSelected = topic.isSelected
                chip.setOnClickListener {
                    m.toggle(topic)
                    chip.isSelected = topic.isSelected
                    // selectedTopicsById is recomputed from topic flags on each read, so it
                    // already includes this tap.
                    onSelectedTopicsChanged?.invoke(m.selectedTopicsById, topic)
                }
                row.addView(chip)
            }
        }
    }
}
