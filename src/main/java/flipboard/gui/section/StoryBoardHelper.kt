package flipboard.gui.section

import flipboard.model.FeedItem

/** Readies a storyboard ad: its child items carry the ad holder of the storyboard itself. */
object StoryBoardHelper {

    @JvmStatic
    fun prepare(item: FeedItem) {
        val holder = item.adHolder ?: return
        item.items?.forEach { child ->
            if (child.adHolder == null) child.setAdHolder(holder)
        }
    }
}
