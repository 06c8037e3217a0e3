/*
 * Holds one page of a section: the items, a page template, a page type and a page number. It is
 * parcelled by ids only: the section's remote id, the item ids, the type name and the page number.
 * On restore, the section and its items are looked up again, and the template is rebuilt from the
 * number of items found.
 */
package flipboard.gui.section

import android.os.Parcel
import android.os.Parcelable
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * One page of a section: its items placed by a page template. Parcelled by section and item ids,
 * which are looked up again on restore.
 */
class FeedGroup(val section: Section?, val layout: SectionPageTemplate, val items: List<FeedItem>, val groupType: GroupType) : Parcelable {

    enum class GroupType { REGULAR, HEADER, COVER, END, AD, FOLLOW }

    var pageNumber = 0

    constructor(section: Section?, layout: SectionPageTemplate, item: FeedItem?, groupType: GroupType)
            : this(section, layout, listOfNotNull(item), groupType)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(section?.meta?.remoteid)
        // Items with a null id are skipped, so they are lost across a parcel round trip.
        dest.writeStringList(items.mapNotNull { it.id })
        dest.writeString(groupType.name)
        dest.writeInt(pageNumber)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FeedGroup> {
            override fun createFromParcel(source: Parcel): FeedGroup {
                // These reads must stay in the same order as the writes in writeToParcel.
                val sectionId = source.readString()
                val itemIds = ArrayList<String>()
                source.readStringList(itemIds)
                val type = GroupType.valueOf(source.readString()!!)
                val pageNumber = source.readInt()
                val section = sectionId?.let { FlipboardManager.instance.accountStore.getSection(it) }
                val items = itemIds.mapNotNull { section?.findItemById(it) }
                // For example, three ids with one no longer found gives two items and a fresh
                // "rows_2" template. The original template is not restored.
                return FeedGroup(section, FeedGrouper.layoutFor(items.size), items, type).also { it.pageNumber = pageNumber }
            }

            override fun newArray(size: Int): Array<FeedGroup?> = arrayOfNulls(size)
        }
    }
}
