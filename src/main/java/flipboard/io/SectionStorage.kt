/*
 * Saves a section's meta, items, cover item, page key and end-of-feed flag as one JSON file per
 * section, and later restores them into a Section. saveSection first copies the state into a
 * private Stored snapshot, so a background write does not read the live section. loadSection
 * overwrites the section's fields from the file. Both the file write and the read-plus-parse lock
 * on the SectionStorage object, so a load in this process does not read a file that a save is
 * still writing.
 */
package flipboard.io

import android.content.Context
import com.google.gson.Gson
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionMeta
import rx.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder

/**
 * Keeps each section (meta, items, page key) in a JSON file under the app's "sections" directory.
 */
object SectionStorage {

    private class Stored {
        var meta: SectionMeta? = null
        var items: List<FeedItem>? = null
        var cover: FeedItem? = null
        var pageKey: String? = null
        var endOfFeed = false
    }

    private val gson = Gson()

    private fun fileFor(section: Section): File {
        val dir = FlipboardManager.instance.appContext.getDir("sections", Context.MODE_PRIVATE)
        // The remote id is URL-encoded to make a legal file name, so "a/b" becomes "a%2Fb.json".
        // Sections with no remote id all share "unknown.json".
        return File(dir, URLEncoder.encode(section.meta.remoteid ?: "unknown", "UTF-8") + ".json")
    }

    /** Writes the section; at once when writeNow is true, else on a background thread. */
    @JvmStatic
    fun saveSection(section: Section, writeNow: Boolean) {
        val stored = Stored().apply {
            meta = section.meta
            // Only the list is copied; the FeedItem objects inside are still shared with the
            // section.
            items = ArrayList(section.items)
            cover = section.coverFeedItem
            pageKey = section.pageKey
            endOfFeed = section.endOfFeed
        }
        val file = fileFor(section)
        val write = Runnable {
            // Serializing happens outside the lock, so only the disk write is serialized between
            // threads.
            val json = gson.toJson(stored)
            synchronized(SectionStorage) {
                file.writeText(json)
            }
        }
        if (writeNow) {
            write.run()
        } else {
            // Each background save gets its own IO worker, so two queued saves of one section may
            // finish in either order.
            Schedulers.io().createWorker().schedule { write.run() }
        }
    }

    /** Reads the stored items back into the section; false when nothing is stored. */
    @JvmStatic
    fun loadSection(section: Section): Boolean {
        val file = fileFor(section)
        val stored = synchronized(SectionStorage) {
            // Because synchronized is inline, this return leaves loadSection itself. JSON that
            // parses to null also gives false through the elvis below.
            if (!file.exists()) return false
            gson.fromJson(file.readText(), Stored::class.java)
        } ?: return false
        stored.meta?.let { section.meta = it }
        section.items.clear()
        stored.items?.let { section.items.addAll(it) }
        // When no cover was stored, the first restored item typed sectionCover is used, or null if
        // there is none.
        section.coverFeedItem = stored.cover ?: section.items.firstOrNull { it.isSectionCover }
        section.endOfFeed = stored.endOfFeed
        section.pageKey = stored.pageKey
        return true
    }
}
