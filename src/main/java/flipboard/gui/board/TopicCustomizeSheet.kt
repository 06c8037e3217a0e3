/*
 * Builds a bottom-sheet view for choosing which topics a board section holds, and sends the
 * changes to the server. On creation it loads the board's current subsections, snapshots them as
 * originalTopics and marks them selected, then adds suggested topics for the board's root topic.
 * Picker callbacks keep selectedTopics current, and the search bar and back button move the picker
 * between search results and the original list. Done compares selectedTopics with originalTopics
 * and posts only the difference. dirty and targetTopics decide what logUsageEvent records, either
 * after a successful save or on dismissal when nothing was saved.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.ArticleHost
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.gui.SectionSearchBar
import flipboard.gui.Toaster
import flipboard.gui.LazyResources
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.refreshSection
import flipboard.toolbox.ToolboxUtils
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEventFactory

class TopicCustomizeSheet(
        private val section: Section, flipboardActivity: ArticleHost,
        parentBottomSheet: BottomSheetLayout, private val methodEventData: UsageEvent.MethodEventData?,
        private val navFrom: String, notifyDismissed: () -> Unit
) {
    /**
     * Inflated against the parent sheet for layout params but not attached to it.
     */
    val view: View
    val topicPicker: TopicPickerCloud

    private val searchBar: SectionSearchBar
    private val searchIcon: View
    private val backButton: View
    val doneButton: IconButton
    private val spacing: Lazy<Int>
    /**
     * Set only when the server returns an updated group; it stops the dismiss listener from
     * logging a second event.
     */
    private var dirty: Boolean = false
    /**
     * Baseline for the Done diff; stays empty if the board load fails.
     */
    private var originalTopics = emptySet<TopicInfo>()
    /**
     * Topics whose ids are logged as target_id: first the loaded subsections, later the server's
     * updated list.
     */
    private var targetTopics = listOf<TopicInfo>()
    /**
     * Root topic id used to ask for suggestions; null if the board has no root topic or never
     * loaded.
     */
    private var query: String? = null
    var selectedTopics = emptySet<TopicInfo>()

    /**
     * The back button and the search icon are shown one at a time, never together.
     */
    private fun setSearchMode(searchMode: Boolean) {
        backButton.visibility = if (searchMode) View.VISIBLE else View.GONE
        searchIcon.visibility = if (!searchMode) View.VISIBLE else View.GONE
    }

    init {
        view = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_topic_customize_view, parentBottomSheet, false)
        topicPicker = view.findViewById(R.id.topic_customize_picker) as TopicPickerCloud
        searchBar = view.findViewById(R.id.topic_customize_search_bar) as SectionSearchBar
        searchIcon = view.findViewById(R.id.topic_customize_search_icon)
        backButton = view.findViewById(R.id.topic_customize_nav_back_button)
        doneButton = view.findViewById(R.id.topic_customize_done) as IconButton
        spacing = LazyResources.dimen(view.context, R.dimen.topic_grid_spacing)
        // Row width for the picker model: screen width minus the picker's side padding minus three
        // spacings, e.g. 1080 − 24 − 24 − 3×8 = 1008 px.
        val maxWidth = ToolboxUtils.getScreenWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight - spacing.value * 3
        topicPicker.rowLayoutId = R.layout.board_related_topic_row
        topicPicker.model = TopicPickerModel(topicPicker.pickerAdapter, maxWidth, R.layout.board_related_topic_row, R.layout.board_related_topic_view)
        topicPicker.setAdapter(topicPicker.pickerAdapter)
        // Board version sent back with updates; -1 until the board has loaded
        var version = -1
        // Fetched on the IO thread and observed on main, so the doOnNext blocks below can touch
        // views.
        FlipboardManager.instance.flapClient.getBoards(section).subscribeOnIo().observeOnMain()
                .doOnNext { boardsResponse ->
                    val group = boardsResponse.results.first()
                    for (topicInfo in group.subsections) {
                        // Current subsections start out selected, so deselecting one marks it for
                        // removal on Done.
                        topicInfo.isSelected = true
                    }
                    targetTopics = group.subsections
                    topicPicker.addTopics(group.subsections)
                    query = group.rootTopic?.remoteid
                    originalTopics = group.subsections.toSet()
                    selectedTopics = originalTopics
                    version = group.version
                }
                .doOnTerminate {
                    FlipboardManager.instance.flapClient.client.customizeBoard(query).subscribeOnIo()
                            .map { it.results.first() }
                            .observeOnMain()
                            .doOnNext { topicGroup ->
                                topicPicker.addTopics(topicGroup.subsections)
                                // Preselection happens only while the section's flag is set;
                                // doOnCompleted clears it, so later openings do not preselect
                                // again, but a failed request leaves it set.
                                if (section.preselectTopics) {
                                    topicGroup.subsections
                                            .filter { it.preselect }
                                            .forEach { it.isSelected = true }
                                    // Adding preselected topics here makes them count as additions
                                    // on Done even if the user never taps them.
                                    selectedTopics = selectedTopics + topicGroup.subsections
                                            .filter { it.preselect }
                                    // isSelected was changed in place, so the adapter must be told
                                    // to redraw.
                                    topicPicker.adapter!!.notifyDataSetChanged()
                                }
                            }
                            .doOnCompleted { section.preselectTopics = false }
                            .subscribe(ObserverAdapter())
                }
                .subscribe(ObserverAdapter())

        // Tapping a quasi-topic opens search instead of toggling a selection; any other change
        // replaces selectedTopics with the picker's current map.
        topicPicker.setOnSelectedTopicsChangedListener { topics, lastTopicInfo ->
            if (lastTopicInfo.isQuasiTopic) {
                setSearchMode(true)
                topicPicker.prepareForSearch()
            } else {
                selectedTopics = topics.values.toSet()
            }
        }
        // Only gaining focus acts; the sheet is expanded to give the search results room.
        searchBar.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                setSearchMode(true)
                parentBottomSheet.expandSheet()
                topicPicker.prepareForSearch()
            }
        }
        searchBar.setSearchResultObserver(SearchResultsListener(this))
        backButton.setOnClickListener {
            searchBar.setText("")
            setSearchMode(false)
            val model = topicPicker.model
            if (model != null) {
                // Move topics picked from search results to the front and rebuild the original rows
                if (model.pendingTopics.isNotEmpty()) {
                    // Each pending topic's id is recorded as added, and its old entry is removed
                    // from topics so it is not listed twice; only the first match is removed.
                    for (info in model.pendingTopics) {
                        model.addedTopicIds.add(info.remoteid)
                        val remoteid = info.remoteid
                        if (remoteid != null) {
                            val iterator = model.topics.iterator()
                            while (iterator.hasNext()) {
                                if (remoteid == iterator.next().remoteid) {
                                    iterator.remove()
                                    break
                                }
                            }
                        }
                    }
                    // E.g. topics [A, B, C] with pending [C] become [C, A, B] before the rows are
                    // rebuilt.
                    model.topics.addAll(0, model.pendingTopics)
                    model.originalRows.clear()
                    model.rows.clear()
                    val remaining = ArrayList(model.topics)
                    while (remaining.isNotEmpty()) {
                        val row = TopicPickerModel.TopicRow()
                        // The loop depends on fillRow taking topics out of remaining.
                        model.fillRow(row, remaining, 4)
                        model.originalRows.add(row)
                        model.rows.add(row)
                    }
                    model.pendingTopics.clear()
                }
                // Search rows are dropped before switching back, so the next search starts from an
                // empty result list.
                model.searchResultRows.clear()
                model.switchTo(TopicPickerModel.ListMode.ORIGINAL_LIST)
            }
            // Taking focus off the search bar lets a later tap on it gain focus again and re-enter
            // search mode.
            view.requestFocus()
            ToolboxUtils.hideSoftKeyboard(flipboardActivity)
        }
        doneButton.setOnClickListener {
            // A board must keep at least one topic, so an empty selection is refused with an error
            // toast.
            if (selectedTopics.isEmpty()) {
                Toaster.showError(flipboardActivity, flipboardActivity.getString(R.string.personalize_deselect_all_error_message))
            } else {
                // E.g. original {A, B} and selected {B, C} give added {C} and removed {A}.
                val addedSubsections = selectedTopics.subtract(originalTopics)
                val removedSubsections = originalTopics.subtract(selectedTopics)
                // With no change, the sheet closes without a request, and the dismiss listener
                // logs with success 0.
                if (addedSubsections.isEmpty() && removedSubsections.isEmpty()) {
                    parentBottomSheet.dismissSheet()
                } else {
                    // A side with no changes is sent as null rather than as an empty list.
                    val addedIds = if (addedSubsections.isNotEmpty()) addedSubsections.map { it.remoteid } else null
                    val removedIds = if (removedSubsections.isNotEmpty()) removedSubsections.map { it.remoteid } else null
                    // The button is disabled while the request runs to block double submits;
                    // doOnTerminate restores it on success or error.
                    doneButton.showProgress(flipboardActivity.getString(R.string.editing_magazine_progress_text))
                    doneButton.isEnabled = false
                    FlipboardManager.instance.flapClient.client
                            .updateBoardAddAndRemoveSections(section.boardId, addedIds, removedIds, version).subscribeOnIo().observeOnMain()
                            .doOnTerminate {
                                doneButton.hideProgress()
                                doneButton.isEnabled = true
                            }
                            .doOnNext { response ->
                                val group = response.results.firstOrNull()
                                if (group != null) {
                                    dirty = true
                                    targetTopics = group.subsections
                                    // Called after dirty is set, so the event records success 1.
                                    logUsageEvent()
                                }
                            }
                            .doOnCompleted {
                                Toaster.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.magazine_editing_updated_item_toast))
                                parentBottomSheet.dismissSheet()
                                // Reloads the section after the sheet closes.
                                refreshSection(section, false, 0, 28)
                            }
                            .doOnError { Toaster.showError(flipboardActivity, flipboardActivity.getString(R.string.please_try_again_later)) }
                            .subscribe(ObserverAdapter())
                }
            }
        }
        // The listener removes itself after firing, so each sheet reacts to one dismissal only.
        parentBottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(sheet: BottomSheetLayout) {
                notifyDismissed()
                ToolboxUtils.hideSoftKeyboard(flipboardActivity)
                // Logs only when no save succeeded, since a successful save has already logged.
                if (!dirty) logUsageEvent()
                sheet.removeOnSheetDismissedListener(this)
            }
        })
    }

    /**
     * Records the edit with success 1 when a save went through and 0 otherwise. target_id is the
     * comma-joined ids of targetTopics, e.g. ids a and b give "a,b".
     */
    private fun logUsageEvent() {
        val event = UsageEventFactory.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        event.set(UsageEvent.CommonEventData.success, if (dirty) 1 else 0)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        event.set(UsageEvent.CommonEventData.method, methodEventData)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.target_id, targetTopics.joinToString(",") { it.remoteid })
        event.set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
        event.submit()
    }
}
