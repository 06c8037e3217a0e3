/*
 * Opens a feed item in its section by building an item intent and starting it on the host
 * activity, tagged with where the navigation came from.
 */
package flipboard.gui.section

import flipboard.activities.ArticleHost
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FeedIntents

/** Opens a section's preselected first item straight away. */
object PreselectHandler {

    @JvmStatic
    fun openItem(item: FeedItem, section: Section, groups: List<FeedGroup>, adState: Any?, activity: ArticleHost,
                 fromFeed: Boolean, navFrom: String?) {
        // A non-null navFrom is used as given; otherwise the origin is "section" when fromFeed is
        // set and "preselect" when it is not.
        val intent = FeedIntents.createItemIntent(activity, item.id, section.meta.remoteid, false, false,
                navFrom ?: if (fromFeed) "section" else "preselect")
        activity.startActivity(intent)
    }
}
