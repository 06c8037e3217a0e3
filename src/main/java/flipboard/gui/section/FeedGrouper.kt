package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * Splits a section's items into pages (FeedGroups): items are stacked in equal rows, fewer per
 * page on short pages.
 */
object FeedGrouper {

    private const val MAX_ITEMS_PER_PAGE = 3
    private const val NUMBERED_ITEMS_PER_PAGE = 3

    /** A template of [count] rows of equal height (at least one). */
    fun layoutFor(count: Int): SectionPageTemplate {
        val rows = Math.max(1, count)
        val areas = (0 until rows).map { i ->
            SectionPageTemplate.Area(0f, i.toFloat() / rows, 1f, 1f / rows)
        }
        return SectionPageTemplate("rows_$rows", areas)
    }

    fun defaultLayout(): SectionPageTemplate = layoutFor(1)

    fun numberedLayout(): SectionPageTemplate = layoutFor(NUMBERED_ITEMS_PER_PAGE)

    fun createCoverGroup(): FeedGroup = FeedGroup(null, defaultLayout(), emptyList(), FeedGroup.GroupType.COVER)

    fun createEndGroup(): FeedGroup = FeedGroup(null, defaultLayout(), emptyList(), FeedGroup.GroupType.END)

    fun createAdGroup(section: Section, holder: AdManager.AdHolder): FeedGroup =
            FeedGroup(section, defaultLayout(), holder.ad.item ?: FeedItem().apply { adHolder = holder }, FeedGroup.GroupType.AD)

    fun createFollowGroup(section: Section): FeedGroup = FeedGroup(section, defaultLayout(), emptyList(), FeedGroup.GroupType.FOLLOW)

    /** A group item (album, package) gets one page per child, or one page for itself when it has none. */
    fun createGroupsForItem(section: Section, item: FeedItem, groups: List<FeedGroup>, width: Int, height: Int): List<FeedGroup> {
        val children = item.items
        if (children.isNullOrEmpty()) {
            return listOf(numbered(FeedGroup(section, defaultLayout(), item, FeedGroup.GroupType.REGULAR), groups))
        }
        var pageGroups = groups
        return children.map { child ->
            numbered(FeedGroup(section, defaultLayout(), child, FeedGroup.GroupType.REGULAR), pageGroups).also { pageGroups = pageGroups + it }
        }
    }

    /**
     * Takes the next items for one page from [items]: up to three rows, two on a page wider than
     * tall, one when an item with an image would get less than a third of the page. Returns the
     * group (null when there is nothing to place) and the items used.
     */
    fun createNextGroup(section: Section, items: List<FeedItem>, groups: List<FeedGroup>, excluded: ArrayList<FeedItem>,
                        width: Int, height: Int, allowPartial: Boolean): Pair<FeedGroup?, List<FeedItem>> {
        val candidates = items.filter { it !in excluded && !it.isSectionCover }
        // Section covers are shown by the cover page: they count as used, so they don't wait forever.
        val covers = items.filter { it.isSectionCover }
        if (candidates.isEmpty() || width <= 0 || height <= 0) {
            return Pair(null, covers)
        }
        var perPage = if (width > height) MAX_ITEMS_PER_PAGE - 1 else MAX_ITEMS_PER_PAGE
        if (section.meta.numbered) perPage = NUMBERED_ITEMS_PER_PAGE
        val used = ArrayList<FeedItem>()
        for (item in candidates) {
            if (used.size >= perPage) break
            if (used.isNotEmpty() && item.hasImage() && used.size + 1 > 2 && height < width) break
            used.add(item)
        }
        val group = FeedGroup(section, layoutFor(used.size), used, FeedGroup.GroupType.REGULAR)
        return Pair(numbered(group, groups), used + covers)
    }

    private fun numbered(group: FeedGroup, groups: List<FeedGroup>): FeedGroup {
        group.pageNumber = groups.count { it.groupType == FeedGroup.GroupType.REGULAR }
        return group
    }
}
