/*
 * Shows one section as a horizontal ViewPager of pages, one page per FeedGroup produced by the
 * SectionPresenter. onCreate looks up the section, creates the presenter with a callback that
 * replaces the group list and refreshes the pager, and subscribes to hidden-item events so hidden
 * items leave the layout. onCreateView builds the pager, re-runs pagination when the page or the
 * view size changes, and asks for more items near the end of the feed. The adapter builds each
 * page as a cover, an ad image, a title-only page, or a grid plus a column of item views. A static
 * reference to the latest created or resumed fragment backs getItems.
 */
package flipboard.gui.section

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.ArticleHost
import flipboard.activities.FlipboardFragment
import flipboard.app.R
import flipboard.app.flipping.FlipMonitor
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.SectionItem
import flipboard.gui.section.item.SectionPostItemView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.util.FeedIntents
import flipboard.util.ImageLoader
import flipboard.util.SocialHelper
import flipboard.util.VideoUtil
import flipboard.service.SectionFetcher
import flipboard.service.refreshSection

/**
 * Shows one section as horizontally paged groups of items, laid out by its [SectionPresenter].
 */
class SectionFragment : FlipboardFragment() {

    /**
     * Set in onCreate; it is lateinit, so any use before onCreate throws.
     */
    lateinit var presenter: SectionPresenter
    /**
     * Replaced as a whole by the presenter callback; the pager adapter reads it for its page count
     * and for each page it builds.
     */
    private var groups: List<FeedGroup> = emptyList()
    private var pager: ViewPager? = null
    private val pagerAdapter = GroupsAdapter()
    /**
     * Kept so the hidden-item subscription can be released in onDestroy.
     */
    private var hiddenItems: rx.Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle becomes an empty one, so the section lookup then receives a
        // null id.
        val args = arguments ?: Bundle()
        val section = FlipboardManager.getInstance().accountStore.getSectionById(args.getString(ARG_SECTION_ID), null, null, null, null)
        // Each new group list replaces the old one and notifies the adapter; since getItemPosition
        // returns POSITION_NONE, every page is rebuilt.
        presenter = SectionPresenter(section, { newGroups ->
            groups = newGroups
            pagerAdapter.notifyDataSetChanged()
        }, true, { activity as? ArticleHost })
        // A magazine or profile opens on its cover page, bound to the section's cover item.
        if (section.isMagazine() || section.isProfile()) presenter.headerGroup = FeedGroup(section, FeedGrouper.defaultLayout(), emptyList(), FeedGroup.GroupType.HEADER)
        current = this
        val store = FlipboardManager.getInstance().accountStore
        // On each hidden-item event, every section item the store reports as hidden, plus the
        // event's own item when it is non-null, is passed to the presenter for removal.
        hiddenItems = store.hiddenItemEvents.events().subscribe { (section.items.filter(store::isHidden) + listOfNotNull(it.item)).forEach(presenter::removeItem) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewPager = ViewPager(inflater.context)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // A drag start and a return to idle each post a flip event carrying the pager's
                // current page index.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) FlipMonitor.post(FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIP_STARTED, viewPager.currentItem))
                if (state == ViewPager.SCROLL_STATE_IDLE) FlipMonitor.post(FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIPS_IDLE, viewPager.currentItem))
            }

            override fun onPageSelected(position: Int) {
                FlipMonitor.post(FlipMonitor.FlipEvent(FlipMonitor.EventType.FLIP_WILL_COMPLETE, position))
                // The presenter's page index is updated before pagination is re-run, so the new
                // layout is based on the page now selected.
                presenter.pageIndex = position
                PaginateAction(presenter).call()
                // Near the last pages, the next page of the feed is fetched (the presenter lays it out when it arrives).
                val section = presenter.section
                // More items are fetched when fewer than 5 groups remain from the selected page.
                // With 12 groups, position 8 leaves 4 and triggers a fetch; position 7 leaves 5
                // and does not.
                if (groups.size - position < 5 && section.canFetchMore() && !section.endOfFeed) SectionFetcher.fetchMore(section)
            }
        })
        // Pagination is re-run only when the pager's width or height differs from the presenter's,
        // so a relayout at the same size does not rebuild the pages.
        viewPager.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (v.width != presenter.width || v.height != presenter.height) {
                presenter.width = v.width
                presenter.height = v.height
                PaginateAction(presenter).call()
            }
        }
        pager = viewPager
        // Presenter state is restored before the refresh check; on a first creation there is no
        // saved bundle, and null is passed.
        presenter.restoreState(savedInstanceState?.getBundle(STATE_PRESENTER))
        // The section is refreshed when it is flagged as needing a refresh or has no items yet.
        if (presenter.section.needsRefresh || presenter.section.items.isEmpty()) refreshSection(presenter.section, false, 0, 0)
        return viewPager
    }

    override fun onResume() {
        super.onResume()
        current = this
        // The entered flag is true only between onResume and onPause.
        presenter.entered = true
    }

    override fun onPause() {
        presenter.entered = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(STATE_PRESENTER, presenter.saveState())
    }

    override fun onDestroy() {
        // Both subscriptions are released here, so neither pagination results nor hidden-item
        // events reach a destroyed fragment.
        presenter.paginationSubscription?.unsubscribe()
        hiddenItems?.unsubscribe()
        // The identity check leaves in place a newer fragment that has already registered itself
        // as current.
        if (current === this) current = null
        super.onDestroy()
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activity results are passed on to every child fragment, because they do not receive them
        // directly.
        childFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    private inner class GroupsAdapter : PagerAdapter() {
        override fun getCount() = groups.size

        /**
         * Each page object returned by instantiateItem is the page view itself.
         */
        override fun isViewFromObject(view: View, obj: Any) = view === obj

        /**
         * Every page counts as changed, because the group list is replaced wholesale and a group's
         * position can shift between updates.
         */
        override fun getItemPosition(obj: Any) = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val group = groups[position]
            val context = container.context
            // Cover and header pages bind the section itself, not an item.
            if (group.groupType == FeedGroup.GroupType.COVER || group.groupType == FeedGroup.GroupType.HEADER) {
                val cover = LayoutInflater.from(context).inflate(R.layout.section_cover, container, false) as SectionCover
                cover.setItem(presenter.section)
                container.addView(cover)
                return cover
            }
            val page = FrameLayout(context)
            // An AD group gets an image page only when its first item carries an ad asset;
            // otherwise it falls through to the empty-page or grid branch.
            val asset = group.items.firstOrNull()?.adHolder?.asset
            if (group.groupType == FeedGroup.GroupType.AD && asset != null) {
                val image = android.widget.ImageView(context)
                ImageLoader.with(context).load(asset.url).fitCenter().into(image)
                val ad = group.items.first().flintAd
                image.setOnClickListener {
                    // A click passes the first hot spot's click URL to the ad handler, or null
                    // when the asset has no hot spots, and then records the click.
                    AdManager.handleClick(activity as ArticleHost, presenter.section, ad, asset.hot_spots.firstOrNull()?.click_url)
                    AdManager.trackClick(ad.click_value, ad.click_tracking_urls, ad)
                }
                page.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            } else if (group.items.isEmpty()) {
                val title = TextView(context)
                title.text = presenter.section.title
                title.gravity = android.view.Gravity.CENTER
                page.addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            } else {
                val grid = SectionGridView(context)
                val column = LinearLayout(context)
                column.orientation = LinearLayout.VERTICAL
                val subViews = ArrayList<SectionItem>()
                val host = activity as ArticleHost
                val section = presenter.section
                // The first page of a topic or profile shows the header the presenter left room for.
                val header = if (section.isProfile()) R.dimen.profile_header_estimated_height else R.dimen.topic_header_estimated_height
                // The title row appears only for a profile or topic section without a header
                // group, and only on the page of the first REGULAR group. Its height is the
                // profile header dimension for profiles and the topic header dimension otherwise.
                if ((section.isProfile() || section.isTopic()) && presenter.headerGroup == null && groups.indexOfFirst { it.groupType == FeedGroup.GroupType.REGULAR } == position) {
                    val title = TextView(context).apply { text = section.title; gravity = android.view.Gravity.CENTER }
                    column.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(header)))
                }
                for (item in group.items) {
                    // The shared-by-friends row is added only when it holds more than one child
                    // after setItems.
                    item.referredByItems?.let { SharedByFriendsView(context).apply { setItems(it) } }?.takeIf { it.childCount > 1 }?.let { column.addView(it) }
                    // Pagebox, audio and album items use their own layout; any other item gets a
                    // post card. For a native ad, the card is bound to the item it refers to.
                    val itemView = kindView(context, item) ?: SectionPostItemView(context).also { card ->
                        card.bind(section, if (item.isNativeAd) item.refersTo else item)
                        // Video items open in the video player; all other items open through an
                        // item intent for this section.
                        card.setOnClickListener { if (item.isVideo) VideoUtil.openVideo(host, section, item, null, NAV_FROM, true) else startActivity(FeedIntents.createItemIntent(context, item.id, section.meta.remoteid, false, false, NAV_FROM)) }
                        card.setActionClickListener(0, View.OnClickListener { SocialHelper.shareItemIfLoggedIn(host, card, section, item, NAV_FROM) })
                    }
                    itemView.tag = item
                    itemView.setOnLongClickListener { ItemActionSheet.show(host, it, section, item, NAV_FROM); true }
                    // Height 0 with weight 1 splits the column's height equally among the item
                    // views.
                    column.addView(itemView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                    // A view that is not a SectionItem is wrapped, so the grid gets one
                    // SectionItem per item. The wrapper binds nothing and reports no visible
                    // actions.
                    subViews.add(itemView as? SectionItem ?: object : SectionItem {
                        override fun bind(section: flipboard.service.Section, item: FeedItem) {}
                        override fun getItem() = item
                        override fun getView() = itemView
                        override fun isActionVisible(id: Int) = false
                        override fun setActionClickListener(id: Int, listener: View.OnClickListener) {}
                        override fun isCompact() = false
                    })
                }
                grid.setPageContent(group.layout, group.items, subViews, false)
                // The grid and the column fill the same FrameLayout, and the column, added second,
                // is drawn on top.
                page.addView(grid, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                page.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            container.addView(page)
            return page
        }

        /** Pagebox, album and audio items: their layout, whose buttons call SectionActivity with the item as their tag. */
        private fun kindView(context: android.content.Context, item: FeedItem): View? {
            // Type "pagebox" or "audio" picks its layout; any other item with nested items gets
            // the album layout. Everything else returns null, so the caller builds a post card.
            val layout = when {
                item.type == "pagebox" -> R.layout.item_pagebox_grid
                item.type == "audio" -> R.layout.audio_item_core
                !item.items.isNullOrEmpty() -> R.layout.item_album
                else -> return null
            }
            val view = LayoutInflater.from(context).inflate(layout, null) as ViewGroup
            (view.findViewById(R.id.title) as TextView).text = item.title ?: item.plainText
            // Only the direct children of the inflated layout are tagged with the item.
            for (i in 0 until view.childCount) view.getChildAt(i).tag = item
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    companion object {
        private const val ARG_SECTION_ID = "argument_section_id"
        private const val ARG_NAV_FROM = "argument_nav_from"
        private const val ARG_OPENED_EXTERNALLY = "argument_opened_externally"
        private const val STATE_PRESENTER = "state_presenter"
        private const val NAV_FROM = "layout"

        /**
         * Set in onCreate and onResume, and cleared in onDestroy only while it still points to
         * that fragment.
         */
        private var current: SectionFragment? = null

        fun newInstance(sectionId: String?, navFrom: String?, openedExternally: Boolean): SectionFragment {
            val fragment = SectionFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_SECTION_ID, sectionId)
                putString(ARG_NAV_FROM, navFrom)
                putBoolean(ARG_OPENED_EXTERNALLY, openedExternally)
            }
            return fragment
        }

        /** The items of the section shown by the current section fragment. */
        @JvmStatic
        fun getItems(): List<FeedItem>? = current?.presenter?.section?.items
    }
}
