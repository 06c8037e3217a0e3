package flipboard.util

import flipboard.gui.section.FeedGroup
import flipboard.model.FeedItem

/**
 * The items that may go on the next page: those brand safe next to the last page's group.
 */
fun Sequence<FeedItem>.nextPageCandidates(groups: List<FeedGroup>): List<FeedItem> {
    val lastGroup = groups.lastOrNull()
    return filter { BrandSafetyChecker.isSafeForSection(it, lastGroup) && BrandSafetyChecker.isFirstAdSafe(it, lastGroup) }.toList()
}
