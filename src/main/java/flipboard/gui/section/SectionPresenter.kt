/*
 * Turns a section's feed items into an ordered list of page groups (FeedGroup) and pushes each new
 * list to a UI callback. Events from the section come in through the stream built in restoreState.
 * New items wait in ungroupedItems until fillPage moves them into groups, and the cover and end
 * groups are added or dropped around them. Native ads from the ad manager wait in pendingAd until
 * enough items have passed since the last ad. Full-page ads and the follow page are inserted as
 * groups at fixed indexes. saveState keeps regular groups and ungrouped item ids for restoreState,
 * and most mutators lock the presenter.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.view.View

import com.google.firebase.crash.FirebaseCrash

import rx.Completable
import rx.Observable
import rx.Subscription

import flipboard.activities.ArticleHost
import flipboard.app.R
import flipboard.app.flipping.FlipMonitor
import flipboard.gui.board.filterCoverItems
import flipboard.io.SectionStorage
import flipboard.json.JsonParser
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemFilter
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.RxUtils
import flipboard.toolbox.ToolboxUtils
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.BrandSafetyChecker
import flipboard.util.CrashReporter
import flipboard.util.FeedIntents
import flipboard.util.nextPageCandidates

import java.util.ArrayList
import kotlin.reflect.KProperty

/**
 * getActivity may return null: restoreState then does nothing, and a preselected item is not
 * opened. notifyChanged is always run on the UI thread.
 */
class SectionPresenter(@JvmField val section: Section,
                       private val notifyChanged: (List<FeedGroup>) -> Unit,
                       private val canShowSectionCover: Boolean,
                       private val getActivity: () -> ArticleHost?) {

    /**
     * Through BooleanDelegate, setting this to true asks for ads when adsNeedInit is also true, so
     * whichever of the two becomes true last triggers the request.
     */
    var entered by BooleanDelegate(false)
    var paginated = false
    /**
     * This is set by restoreState; the owner is left to unsubscribe it.
     */
    var paginationSubscription: Subscription? = null
    /**
     * The size is read lazily by the ad point provider, and fillPage lays out nothing while either
     * value is zero.
     */
    var width = 0
    var height = 0
    /**
     * Starts true without firing the delegate. Later true assignments, after a restore or a fresh
     * fetch, request ads again if the presenter is entered.
     */
    private var adsNeedInit by BooleanDelegate(true)

    private var preselectedItemOpened = false
    /**
     * These are items received but not yet laid out, in arrival order. fillPage consumes them, and
     * pending native ads are inserted into them.
     */
    private var ungroupedItems: List<FeedItem> = listOf()
    /**
     * This holds every item currently in groups, rebuilt by setGroups. applyUngroupedItems uses it
     * to drop items that are already laid out.
     */
    private var groupedItemSet: Set<FeedItem> = emptySet()

    /**
     * The cover group is shown while fetching and is removed when a content group is added or the
     * feed ends. It is compared by identity in many list operations.
     */
    private val sectionCoverGroup = FeedGrouper.createCoverGroup()
    private val sectionEndGroup = FeedGrouper.createEndGroup()
    private var groups = listOf<FeedGroup>()
    var headerGroup: FeedGroup? = null
    /**
     * At most one native ad waits here. A second one arriving replaces it after a crash log.
     */
    private var pendingAd: AdManager.AdHolder? = null
    private var followPageAdded = false
    /**
     * The current page. It is the start point for counting items before a native ad, the fetchMore
     * threshold, and the index of the group used for full-page ad placement.
     */
    var pageIndex = 0

    /**
     * Ads come back through addPendingAd, and the point provider reports the current width and
     * height each time it is asked.
     */
    private val adManager = AdManager.create(section.meta.remoteid,
            AdManager.AdPointProvider { Point(width, height) },
            ::addPendingAd)

    fun hasRegularGroup() = groups.any { it.groupType == FeedGroup.GroupType.REGULAR }

    /**
     * groupedItemSet is rebuilt before groups is replaced. The posted callback reads groups when
     * it runs, so it gets the list that is current at that time.
     */
    @Synchronized
    fun setGroups(value: List<FeedGroup>) {
        groupedItemSet = value.flatMap { it.items }.toSet()
        groups = value
        FlipboardManager.instance.runOnUiThread { notifyChanged(groups) }
    }


    /**
     * With a bundle, the groups saved by saveState are restored behind headerGroup. Without a
     * bundle, or when the bundle holds no groups, only the header and cover are shown. Either way
     * the ads are re-initialised and a new pagination subscription is started.
     */
    fun restoreState(bundle: Bundle?) {
        val activity = getActivity() ?: return
        val groupedItems = run<List<FeedGroup>?> {
            bundle?.let {
                section.ensureItemsLoaded()
                return@run it.getParcelableArrayList<FeedGroup>("grouped_items")
            }
            null
        }
        if (groupedItems != null) {
            // if we have grouped items, restore the ungrouped after it.
            setGroups(listOf(headerGroup).filterNotNull() + groupedItems)
            bundle?.let {
                val ungroupedItemIds: ArrayList<String>? = it.getStringArrayList("ungrouped_item_ids")
                if (ungroupedItemIds != null) {
                    // Ids that the section no longer finds are dropped silently.
                    var items = ungroupedItemIds.mapNotNull { id -> section.findItemById(id) }
                    applyUngroupedItems(items)
                }
            }
        } else {
            setGroups(listOfNotNull(headerGroup, sectionCoverGroup))
        }

        adsNeedInit = true

        var stream = section.eventBus.events()
        // For a fresh start with no fetch running, cached events are replayed through their own
        // paginateStream first. ignoreElements keeps only their side effects, and the live events
        // follow after that stream completes.
        if (bundle == null && !section.fetching.get()) {
            if (DebugLogger.get().enabled) DebugLogger.get().debug("Trying to use cached items")
            stream = stream.startWith(paginateStream(section.cachedEvents()).ignoreElements())
        } else {
            if (DebugLogger.get().enabled) DebugLogger.get().debug("Not using cached items")
        }

        paginationSubscription = BrandSafetyChecker.bindTo(paginateStream(stream), activity).subscribe()
    }

    private fun paginateStream(source: Observable<Section.Event>): Observable<Section.Event> {
        // This flag belongs to each stream, so the cached replay and the live stream track
        // separately whether they have seen FetchFinished. ItemAdded events are ignored until
        // then.
        var paginated = false
        val filteredSource = if (headerGroup != null) {
            filterCoverItems(source)
        } else {
            source
        }

        return filteredSource
                .doOnNext { event ->
                    if (DebugLogger.get().enabled) {
                        DebugLogger.get().debug("Got event of type ${event.javaClass.simpleName} for ${section.title}")
                    }
                    when (event) {
                        is Section.Event.FetchStarted -> ensureCoverGroup()
                        is Section.Event.FetchFinished -> {
                            paginated = true
                            // A fresh (not loadMore) fetch discards everything laid out so far and
                            // starts again from the header and cover. A loadMore fetch only makes
                            // sure the cover is visible.
                            if (!event.loadMore) {
                                applyUngroupedItems(emptyList())
                                setGroups(listOfNotNull(headerGroup, sectionCoverGroup))
                                adsNeedInit = true
                            } else {
                                ensureCoverGroup()
                            }
                        }
                        is Section.Event.ItemAdded -> {
                            if (paginated) {
                                if (!FlipboardManager.instance.seenItems.contains(event.item)) {
                                    addItem(event.item)
                                }
                            }
                        }
                        is Section.Event.PaginationEnd -> {
                            prefetchItems(section.items)
                            // When no FetchFinished was seen, as in a cached replay, individual
                            // ItemAdded events were skipped. So all allowed section items are
                            // taken in at once and laid out here.
                            if (!paginated) {
                                if (!event.loadMore) {
                                    setGroups(listOfNotNull(headerGroup, sectionCoverGroup))
                                    adsNeedInit = true
                                }
                                applyUngroupedItems(section.items.filter(ItemFilter::isAllowed))
                                if (DebugLogger.get().enabled) {
                                    DebugLogger.get().debug("Paginating at the end, because we missed the fetch_started")
                                }
                                paginateAtEnd()
                            }
                            // At the end of the feed, the remaining items are laid out and the
                            // cover placeholder is removed. Otherwise more items are fetched if
                            // the pages ahead of pageIndex are running low.
                            if (section.endOfFeed) {
                                fillPage(1)
                                if (groups.contains(sectionCoverGroup)) {
                                    setGroups(groups - sectionCoverGroup)
                                }
                            } else {
                                fetchMore(pageIndex)
                            }
                            val activity = getActivity()
                            val item = section.items.firstOrNull()
                            // A preselected first item is opened only once per presenter. If it is
                            // the whole feed and the feed has ended, the activity is closed.
                            if (activity != null && item != null && item.preselected && !preselectedItemOpened) {
                                PreselectHandler.openItem(item, section, groups, adManager.adState(), activity, true, null)
                                preselectedItemOpened = true
                                if (section.items.size == 1 && section.endOfFeed) {
                                    ToolboxUtils.runOnMainThread(Runnable { activity.finish() })
                                }
                            }
                        }
                    }
                }

    }

    internal fun paginateAtEnd() {
        // minItems is 5 on tablets and 3 otherwise. It matters in fillPage only for sections that
        // limit pagination.
        fillPage(if (FlipboardManager.instance.isTablet()) 5 else 3)
    }

    @Synchronized
    private fun addItem(item: FeedItem) {
        // Section-cover items are skipped only when this presenter can show a section cover. The
        // steps run in order: the item is appended first, then the pending native ad is tried,
        // then pages are laid out, then a full-page ad is tried.
        if (ItemFilter.isAllowed(item) && !(canShowSectionCover && item.isSectionCover)) {
            applyUngroupedItems(ungroupedItems + item)
            insertPendingAdIfReady()
            paginateAtEnd()
            placeFullPageAdIfReady()
        }
    }

    @Synchronized
    private fun applyUngroupedItems(items: List<FeedItem>) {
        // distinct keeps the first occurrence of each item, so duplicates are reported but never
        // thrown.
        val distinctItems = items.distinct()
        val duplicateItemsSize = items.size - distinctItems.size
        if (duplicateItemsSize > 0) {
            CrashReporter.logCrash(IllegalStateException("Duplicate ungrouped items in paginator"),
                "There were $duplicateItemsSize duplicate items. Section is ${section.meta.remoteid}")
        }
        // Items already in a group go under the true key unless they carry a flintAd. For example,
        // given [A, B, A] with B already grouped and no flintAd, one duplicate is logged, B is
        // logged, and ungroupedItems becomes [A].
        val groupedItems = distinctItems.groupByTo(ArrayMap<Boolean, MutableList<FeedItem>>()) {
            it.flintAd == null && groupedItemSet.contains(it)
        }
        val ungrouped = groupedItems[false] ?: emptyList<FeedItem>()
        val shouldHaveBeenRemoved = groupedItems[true] ?: emptyList<FeedItem>()
        if (shouldHaveBeenRemoved.isNotEmpty()) {
            shouldHaveBeenRemoved.forEach {
                FirebaseCrash.log("Duplicate item: ${JsonParser.toJson(it)}")
                it.flintAd?.let { FirebaseCrash.log("Ad for dupe: $it")}
            }
            CrashReporter.logCrash(IllegalStateException("Ungrouped items in paginator that were already grouped"),
                "There were ${shouldHaveBeenRemoved.size} duplicate items. Section is ${section.meta.remoteid}")
        }

        ungroupedItems = ungrouped
    }

    private fun fetchMore(threshold: Int) {
        val itemCount = ungroupedItems.size
        val groupCount = groups.size

        // threshold is pageIndex. For example, with 12 groups and pageIndex 8, 12 − 8 = 4 < 5, so
        // a fetch is requested if fewer than 10 items are ungrouped.
        if (itemCount < 10 && groupCount - threshold < 5) {
            if (section.canFetchMore() && !section.endOfFeed) {
                if (DebugLogger.get().enabled) {
                    DebugLogger.get().debug("Fetching more")
                }
                SectionFetcher.fetchMore(section)
                // The cover group is shown again only when the fetch actually started.
                if (section.fetching.get()) {
                    ensureCoverGroup()
                }
            }
        }
    }

    // Inserts the pending native ad into the ungrouped items once enough items have passed since the last ad.
    @Synchronized
    fun insertPendingAdIfReady() {
        val holder = pendingAd
        if (holder != null) {
            val ad = holder.ad
            if (ad != null) {
                // Counting starts from the ad manager's tally and adds the sizes of the groups
                // after the current page. It stops once the ad's minimum is reached or the groups
                // run out.
                var groupIndex = pageIndex + 1
                var itemsSinceAd = adManager.itemsSinceLastAd()
                while (itemsSinceAd < ad.min_items_before_shown && groupIndex < groups.size) {
                    itemsSinceAd += groups[groupIndex].items.size
                    groupIndex++
                }
                if (DebugLogger.get().enabled) {
                    DebugLogger.get().debug(" it wants to go " + ad.min_items_before_shown
                            + " items away from the last ad. We're on page " + pageIndex + ", and we've paginated " + itemsSinceAd
                            + " items since last ad")
                }
                // For example, with a minimum of 8, a tally of 3 and 4 items in later groups,
                // itemsSinceAd is 7. With 5 ungrouped items, 5 + 7 ≥ 8, so the ad goes in at index
                // 8 − 7 = 1. This test keeps the index within 0..ungroupedItems.size.
                if (ungroupedItems.size + itemsSinceAd >= ad.min_items_before_shown) {
                    val adItems = if (ad.item.isNativeAd) {
                        listOf(ad.item.refersTo)
                    } else if (ad.item.isGroup) {
                        ad.item.items ?: emptyList()
                    } else {
                        listOf(ad.item)
                    }
                    // The items registered with the section are the referred item for a native ad,
                    // the children for a group, and otherwise the item itself.
                    section.registerAdItems(adItems)
                    // pendingAd is cleared before the insert so the same ad is never inserted
                    // twice.
                    pendingAd = null
                    val insertIndex = (ad.min_items_before_shown - itemsSinceAd).coerceAtLeast(0)
                    if (DebugLogger.get().enabled) {
                        DebugLogger.get().debug("Inserting " + ad.item.title + " (" + ad.item.id
                                + ") into ungrouped items at " + insertIndex + ".")
                    }
                    val lastGroupItems = groups.lastOrNull()?.items ?: emptyList()
                    BrandSafetyChecker.checkAdItems(lastGroupItems + ungroupedItems, holder)
                    val newItems = ungroupedItems.toMutableList()
                    newItems.add(insertIndex, ad.item)
                    applyUngroupedItems(newItems)
                } else if (DebugLogger.get().enabled) {
                    DebugLogger.get().debug("Couldn't insert because there weren't enough non-ads yet :(")
                }
            }
        }
    }

    @Synchronized
    private fun placeFullPageAdIfReady() {
        // Until the current page exists the ad waits; pagination tries again.
        if (adManager.shouldPlaceFullPageAd() && pageIndex < groups.size) {
            if (DebugLogger.get().enabled) {
                DebugLogger.get().debug("Placing full page ad")
            }

            // The ad is requested for the current page index together with that group's page
            // number.
            val nextAd = adManager.getNextAd(pageIndex, groups[pageIndex].pageNumber, null)
            val asset = nextAd?.asset
            // ad.page may equal groups.size, which appends the ad, but it may not exceed it,
            // because placeAdGroup inserts at that index.
            if (nextAd != null && asset != null && nextAd.ad.page <= groups.size) {
                if (nextAd.brandSafetyKeys != null) {
                    // The group at ad.page becomes the page after the ad once it is inserted, and
                    // the group at ad.page − 1 comes before it.
                    val previousPageItems = groups.getOrNull(nextAd.ad.page - 1)?.items
                    val nextPageItems = groups.getOrNull(nextAd.ad.page)?.items
                    // An unsafe neighbour pushes the ad one or two pages further.
                    val safetyChecks = listOfNotNull(
                            nextPageItems?.let {
                                BrandSafetyChecker.checkItemsAsync(it, nextAd.ad, nextAd.brandSafetyKeys)
                                        .doOnError(AdPageAdvanceTwoAction<Throwable>(nextAd))
                            },
                            previousPageItems?.let {
                                BrandSafetyChecker.checkItemsAsync(it, nextAd.ad, nextAd.brandSafetyKeys)
                                        .doOnError(AdPageAdvanceAction<Throwable>(nextAd))
                            })
                    // The merge completes only if every neighbour check completes, and only then
                    // is the ad placed. A flip start cuts the wait short without placing the ad.
                    // In every case the loading flag is cleared and this method runs again, so a
                    // page advanced by a failed check is tried anew.
                    RxUtils.applySchedulers(Completable.merge(safetyChecks).toObservable<Any>())
                            .doOnCompleted {
                                adManager.onAdPlaced(nextAd)
                                placeAdGroup(nextAd)
                            }
                            .doOnError(AdUnsafePositionLogger<Throwable>(nextAd))
                            .takeUntil(FlipMonitor.events().filter(FlipStartedFilter))
                            .doAfterTerminate { placeFullPageAdIfReady() }
                            .doAfterTerminate { adManager.setLoadingFullPageAd(false) }
                            .subscribe(ObserverAdapter<Any>())
                } else {
                    // Without brand-safety keys, the ad is placed at once.
                    adManager.onAdPlaced(nextAd)
                    placeAdGroup(nextAd)
                    adManager.setLoadingFullPageAd(false)
                }
            } else {
                adManager.setLoadingFullPageAd(false)
                if (DebugLogger.get().enabled) {
                    DebugLogger.get().debug("Ad was invalid :(")
                }
            }
        }
    }

    @Synchronized
    private fun addPendingAd(holder: AdManager.AdHolder) {
        if (DebugLogger.get().enabled) {
            DebugLogger.get().debug("Got ad: " + holder + ".ad")
        }
        // AdManager calls this, so the work is posted to the UI thread and re-locks the presenter
        // there. The method's own lock does not cover the posted block.
        FlipboardManager.instance.runOnUiThread {
            synchronized(this@SectionPresenter) {
                if (!holder.ad.isNative) {
                    if (DebugLogger.get().enabled) {
                        DebugLogger.get().debug("It's full page!")
                    }
                    AdManager.log.info("full page ad received with offset %s", holder.ad.min_pages_before_shown)
                    placeFullPageAdIfReady()
                } else {
                    if (DebugLogger.get().enabled) {
                        DebugLogger.get().debug("It's native!")
                    }
                    // Native ads whose item has already been seen are dropped.
                    if (!FlipboardManager.instance.seenItems.contains(holder.ad.item)) {
                        pendingAd?.let {
                            CrashReporter.logCrash(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                            "Existing ad is:\n ${JsonParser.toJson(it)}\n\nNew ad is:\n${JsonParser.toJson(holder.ad)}\n\n" +
                                    "Same: ${it === holder }")
                        }
                        pendingAd = holder
                        insertPendingAdIfReady()
                    }
                }
            }
        }
    }

    @Synchronized
    private fun placeAdGroup(holder: AdManager.AdHolder) {
        if (DebugLogger.get().enabled) {
            DebugLogger.get().debug("Adding the group on " + holder.ad.page + ", current page is " + pageIndex)
        }
        var adGroup = FeedGrouper.createAdGroup(section, holder)
        val groups = ArrayList(groups)
        // ArrayList.add throws if ad.page is greater than the number of groups.
        // placeFullPageAdIfReady checks this before calling.
        groups.add(holder.ad.page, adGroup)
        setGroups(groups)
    }

    @Synchronized
    fun placeFollowPage(page: Int) {
        // This fires only for page 6, since 6 + 1 == 7, and at most once per presenter. The follow
        // group goes in at index 7, so at least 7 groups must exist or ArrayList.add throws.
        if (!followPageAdded && page + 1 == 7 && section.authors.size >= 4) {
            if (DebugLogger.get().enabled) {
                DebugLogger.get().debug("Placing follow page")
            }
            var followGroup: FeedGroup = FeedGrouper.createFollowGroup(section)
            val groups = ArrayList(groups)
            groups.add(7, followGroup)
            setGroups(groups)
            followPageAdded = true
        }
    }

    /**
     * fillPage treats an empty result as nothing left to lay out.
     */
    private fun getDisplayItems(): List<FeedItem> = ungroupedItems.asSequence().nextPageCandidates(groups)

    private fun maybeRefreshAds() {
        if (entered && this.adsNeedInit) {
            // The return value is ignored here. Setting adsNeedInit to false goes through the
            // delegate, but false never calls back into this method.
            adManager.getNextAd(0, 0, null)
            adsNeedInit = false
        }

    }

    // Lays out ungrouped items into groups until enough pages exist or nothing is left to lay out.
    @Synchronized
    internal fun fillPage(minItems: Int) {
        // Numbered sections that have not ended wait until a whole numbered layout's worth of
        // items is ungrouped.
        if (!section.endOfFeed && section.meta.numbered) {
            if (ungroupedItems.size < FeedGrouper.numberedLayout().numberOfItems) {
                return
            }
        }

        // Layout stops when nothing is left to lay out. For sections that limit pagination, it
        // also stops when fewer than minItems are ungrouped, when a regular group exists before
        // the presenter is entered, or when more than 3 groups lie past the current page. For
        // example, pageIndex 2 with 6 groups gives 4 > 3, so layout stops.
        fun isPageFilled() = getDisplayItems().isEmpty()
                || section.limitsPagination() && (ungroupedItems.size < minItems || hasRegularGroup() && !entered)
                || section.limitsPagination() && groups.size - pageIndex > 3

        while (!isPageFilled() && width > 0 && height > 0) {
            val item = getDisplayItems().first()
            val flintAd = item.flintAd
            val companionAds = flintAd?.companion_ads?.firstOrNull()
            var companionGroup: FeedGroup? = null
            // A companion ad shown outside the carousel gets its own group. It goes before the
            // item's group when its index says so, and otherwise after it.
            if (flintAd != null && companionAds?.companion_ad != null && companionAds.isOutsideCarousel) {
                companionGroup = FeedGrouper.createAdGroup(section,
                        AdManager.AdHolder(companionAds.companion_ad, flintAd.getBestAssetToDisplay(width, height, false)))
                if (companionAds.index == CompanionAds.INDEX_BEFORE_PROMOTED_ITEM) {
                    setGroups(groups + companionGroup)
                    companionGroup = null
                }
            }
            if (item.isGroup) {
                // A storyboard stays one regular group with the default layout, while other group
                // items may become several groups. Either way the cover placeholder is removed and
                // one ungrouped item is dropped.
                val list = if (item.isStoryBoard) {
                    val storyBoardGroup = FeedGroup(section, FeedGrouper.defaultLayout(), item, FeedGroup.GroupType.REGULAR)
                    (groups + storyBoardGroup) - sectionCoverGroup
                } else {
                    (groups + FeedGrouper.createGroupsForItem(section, item, groups, width, height)) - sectionCoverGroup
                }
                setGroups(list)
                applyUngroupedItems(ungroupedItems.drop(1))
            } else {
                val contentGroups = groups.filter { it != sectionCoverGroup && it != sectionEndGroup }
                val noContentGroups = contentGroups.isEmpty()
                // The first content page of a profile or topic loses the estimated header height.
                val showsProfileHeader = section.isProfile() && noContentGroups
                val showsTopicHeader = section.isTopic() && noContentGroups
                val availableHeight = if (showsProfileHeader) {
                    height - FlipboardManager.instance.resources
                            .getDimensionPixelSize(R.dimen.profile_header_estimated_height)
                } else if (showsTopicHeader) {
                    height - FlipboardManager.instance.resources
                            .getDimensionPixelSize(R.dimen.topic_header_estimated_height)
                } else {
                    height
                }
                val (nextGroup, usedItems) = FeedGrouper.createNextGroup(section, getDisplayItems(), groups,
                        ArrayList(), width, availableHeight, false)
                if (nextGroup != null) {
                    setGroups((groups + nextGroup) - sectionCoverGroup)
                }
                // The used items are removed even when no group was produced.
                applyUngroupedItems(ungroupedItems - usedItems)
            }
            if (companionGroup != null) {
                setGroups(groups + companionGroup)
            }
        }
        if (section.endOfFeed) {
            val nonCoverItems = section.items.filter { !it.isSectionCover }
            // When the ended feed has only cover items, the end group is moved to the last
            // position or added there.
            if (nonCoverItems.isEmpty() && groups.last() != sectionEndGroup) {
                setGroups((groups - sectionEndGroup) + sectionEndGroup)
            }
        }
        // Every layout pass ends by trying to place a full-page ad.
        placeFullPageAdIfReady()
    }

    /**
     * Returns true only when the cover group was missing and has now been added.
     */
    fun ensureCoverGroup(): Boolean {
        if (!groups.contains(sectionCoverGroup)) {
            setGroups(groups + sectionCoverGroup)
            return true
        }
        return false
    }

    /** A hidden or removed item leaves the feed: its page is laid out again without it, or dropped when it was alone. */
    @Synchronized
    fun removeItem(item: FeedItem) {
        section.items.remove(item)
        ungroupedItems -= item
        // Groups without the item are kept as the same objects, so identity checks against the
        // cover and end groups still hold. A rebuilt group keeps its section, type and pageNumber.
        setGroups(groups.mapNotNull { g ->
            if (item !in g.items) g else (g.items - item).takeIf { it.isNotEmpty() }
                    ?.let { FeedGroup(g.section, FeedGrouper.layoutFor(it.size), it, g.groupType).also { n -> n.pageNumber = g.pageNumber } }
        })
    }

    fun onPageboxClick(view: View) {
        val tag = view.tag
        // The view's tag may be a FeedItem, in which case its first section link is used, or a
        // FeedSectionLink. Any other tag does nothing.
        val link = if (tag is FeedItem) tag.sectionLinks?.firstOrNull() else tag as? FeedSectionLink
        if (link != null) FeedIntents.openSectionLink(view.context, link, "pagebox")
    }

    fun saveState(): Bundle {
        val state = Bundle()
        // The section is marked not in use and stored without waiting for any later change.
        section.inUse = false
        SectionStorage.saveSection(section, false)
        // Only REGULAR groups are saved, and restoreState puts headerGroup back in front of them.
        // Ungrouped items are saved as ids and resolved again through section.findItemById. The
        // keys must match those in restoreState.
        val groupedItems = ArrayList(groups.filter { it.groupType == FeedGroup.GroupType.REGULAR })
        state.putParcelableArrayList("grouped_items", groupedItems)
        val ungroupedItemIds = ArrayList(ungroupedItems.map(FeedItem::getId))
        state.putStringArrayList("ungrouped_item_ids", ungroupedItemIds)

        return state

    }

    /**
     * This is an inner class so its setter can call maybeRefreshAds. Only assignments of true
     * trigger that call, and the constructor value is stored without triggering it.
     */
    inner class BooleanDelegate(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this.value = value
            if (value) {
                maybeRefreshAds()
            }
        }
    }

    companion object {
        private fun prefetchItems(items: List<FeedItem>) {
            // Prefetching covers the items, the items they refer to and their direct children, one
            // level deep, each mapped to its primary item.
            val allItems = (items + items.mapNotNull { it.refersTo }) + items.flatMap { it.items ?: emptyList() }
            FlipboardManager.prefetch(FlipboardManager.instance, allItems.map { it.primaryItem })
        }
    }
}
