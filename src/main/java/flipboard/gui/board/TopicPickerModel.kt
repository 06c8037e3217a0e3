package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * The topics of a topic picker arranged in rows, with the original list and search results kept
 * apart; [rows] is what the picker shows.
 */
class TopicPickerModel(private val pickerAdapter: RecyclerView.Adapter<*>, val maxWidth: Int, val rowLayoutId: Int, val itemLayoutId: Int) {

    enum class ListMode { SEARCH_RESULTS, ORIGINAL_LIST }

    class TopicRow {
        val topics: MutableList<TopicInfo> = ArrayList()
    }

    val topics: MutableList<TopicInfo> = ArrayList()
    val pendingTopics: MutableList<TopicInfo> = ArrayList()
    val addedTopicIds: MutableSet<String> = HashSet()
    val originalRows: MutableList<TopicRow> = ArrayList()
    val searchResultRows: MutableList<TopicRow> = ArrayList()
    val rows: MutableList<TopicRow> = ArrayList()
    /** Read from the topics' own flags, which the sheet also sets (preselected suggestions). */
    val selectedTopicsById: Map<String, TopicInfo>
        get() = (topics + pendingTopics).filter { it.isSelected && it.remoteid != null }.associateBy { it.remoteid!! }
    var listMode = ListMode.ORIGINAL_LIST
        private set

    /** Moves up to [maxPerRow] topics from the front of [remaining] into [row]. */
    fun fillRow(row: TopicRow, remaining: MutableList<TopicInfo>, maxPerRow: Int) {
        while (remaining.isNotEmpty() && row.topics.size < maxPerRow) {
            val topic = remaining.removeAt(0)
            row.topics.add(topic)
        }
    }

    /** Adds topics not yet known, laid out in new rows after the existing ones. */
    fun addTopics(newTopics: List<TopicInfo>) {
        val fresh = newTopics.filter { t -> topics.none { it.remoteid == t.remoteid } }
        topics.addAll(fresh)
        val remaining = ArrayList(fresh)
        while (remaining.isNotEmpty()) {
            val row = TopicRow()
            fillRow(row, remaining, MAX_PER_ROW)
            originalRows.add(row)
        }
        if (listMode == ListMode.ORIGINAL_LIST) switchTo(ListMode.ORIGINAL_LIST) else pickerAdapter.notifyDataSetChanged()
    }

    fun toggle(topic: TopicInfo) {
        topic.isSelected = !topic.isSelected
        val id = topic.remoteid ?: return
        if (topic.isSelected) {
            if (topics.none { it.remoteid == id } && pendingTopics.none { it.remoteid == id }) pendingTopics.add(topic)
        } else {
            pendingTopics.removeAll { it.remoteid == id }
        }
    }

    fun switchTo(mode: ListMode) {
        listMode = mode
        rows.clear()
        rows.addAll(if (mode == ListMode.SEARCH_RESULTS) searchResultRows else originalRows)
        pickerAdapter.notifyDataSetChanged()
    }

    companion object {
        const val MAX_PER_ROW = 4
    }
}
