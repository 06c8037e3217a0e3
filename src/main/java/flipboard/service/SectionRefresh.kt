package flipboard.service

/**
 * Refetches a section from the content API: a first page when [loadMore] is false, else the next page.
 * [limit] 0 means the default page size. [defaultsMask] is the caller's default-argument mask and is not read.
 */
@Suppress("UNUSED_PARAMETER")
fun refreshSection(section: Section, loadMore: Boolean, limit: Int, defaultsMask: Int) {
    SectionLoader.fetch(section, loadMore, limit)
}
