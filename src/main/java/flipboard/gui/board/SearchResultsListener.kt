/*
 * Turns search results from the sheet's search bar into topic entries and shows them in the
 * sheet's topic picker. onSearchResults flattens every category into TopicInfo objects and posts a
 * SearchResultsPoster to the sheet's view. The poster then marks entries that are already
 * selected, rebuilds the model's search rows and switches the picker to its search-results list.
 */
package flipboard.gui.board

import flipboard.gui.SectionSearchBar
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.service.Section

class SearchResultsListener(private val sheet: TopicCustomizeSheet) : SectionSearchBar.SearchResultObserver {

    override fun onSearchResults(list: List<SearchResultCategory>?, query: String) {
        if (list != null) {
            val results = ArrayList<TopicInfo>()
            for (category in list) {
                results += category.searchResultItems.map {
                    TopicInfo().apply {
                        feedType = Section.FEED_TYPE_TOPIC
                        // Each result item's remoteid must be a non-null String, or this cast
                        // throws and no results are posted.
                        remoteid = it.remoteid as String
                        title = it.title
                    }
                }
            }
            // All categories' rows are posted together, as the run clears searchResultRows first.
            sheet.view.post(SearchResultsPoster(results, this))
        }
    }

    override fun onSearchError(t: Throwable) {
    }

    /**
     * Clearing the query makes the same prepareForSearch call that entering search mode makes in
     * the sheet.
     */
    override fun onSearchCleared() {
        sheet.topicPicker.prepareForSearch()
    }

    internal class SearchResultsPoster(private val searchResults: List<TopicInfo>, private val listener: SearchResultsListener) : Runnable {
        override fun run() {
            val model = listener.sheet.topicPicker.model
            if (model != null) {
                // The copy is consumed by fillRow, so searchResults itself is not emptied. It
                // holds the same TopicInfo objects, so the selection flags set next are shared.
                val remaining = ArrayList(searchResults)
                // Results whose id is already in selectedTopicsById show as selected, so a picked
                // topic stays marked when it comes up in a new search.
                remaining
                        .filter { model.selectedTopicsById.containsKey(it.remoteid) }
                        .forEach { it.isSelected = true }
                model.searchResultRows.clear()
                // The loop ends only because fillRow takes topics out of remaining.
                while (remaining.isNotEmpty()) {
                    val row = TopicPickerModel.TopicRow()
                    model.fillRow(row, remaining, 1)
                    model.searchResultRows.add(row)
                }
                model.switchTo(TopicPickerModel.ListMode.SEARCH_RESULTS)
            }
        }
    }
}
