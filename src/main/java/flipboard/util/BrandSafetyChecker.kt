package flipboard.util

import android.os.SystemClock
import flipboard.activities.ArticleHost
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.gui.section.FeedGroup
import flipboard.service.AdManager.AdHolder
import flipboard.toolbox.RxUtils
import flipboard.toolbox.rx.LifecycleTransformers
import rx.Completable
import rx.Observable
import java.util.Collections

/**
 * This class has methods for checking if a [FeedItem] is "Brand Safe", i.e. appropriate for a given brand.
 */
object BrandSafetyChecker {

    private val log = Log.getLog(Log.DEFAULT, "brand safety")

    /**
     * Results are keyed by item id, then by ad. Writes swap in a fresh inner map rather than
     * mutating it. Entries are only added.
     */
    private val cache = HashMap<String, MutableMap<Ad, Boolean>>()

    /**
     * Check items for brand safety.
     * @param items - The items to check for brand safety.
     * @param ad - A Flint ad.
     * @param keys - Keywords and domains that identify brand-unsafe content for the ad.
     * @return A completable that fails if any of the items is not brand safe.
     */
    @JvmStatic
    fun checkItemsAsync(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable {
        val completables = ArrayList<Completable>(items.size)

        for (item in items) {
            // Throwing here marks the item unsafe. Each isBrandSafe result is also cached.
            val completable = Completable.fromObservable(RxUtils.applySchedulers(Observable.just(item)).doOnNext { feedItem: FeedItem? ->
                if (!isBrandSafe(feedItem!!, ad, keys)) {
                    throw IllegalArgumentException("Blacklisted string has been found")
                }
            })
            completables.add(completable)
        }

        return Completable.merge(completables)
    }

    /**
     * Check whether an item is safe for an ad.
     * @param item - The item to be checked.
     * @param ad - A Flint ad.
     * @param keys - Keywords and domains that identify brand-unsafe content for the ad.
     * @return (boolean) true if the item passes the brand safety check; false if it doesn't.
     */
    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        // An item without an id always fails, and nothing is cached for it.
        val id = item.id ?: return false
        // Has this item been checked for previously for this ad before?
        getCachedResult(id, ad)?.let { return it }
        // Use within a mutex to avoid wasting time on checking the same items in parallel
        synchronized(item) {
            // Was the item checked while waiting for the mutex to release?
            getCachedResult(id, ad)?.let { return it }
            val timeStart = SystemClock.elapsedRealtime()
            fun logSpentTime() {
                if (log.isEnabled) {
                    val elapsedTime = SystemClock.elapsedRealtime() - timeStart
                    log.info("checkIsBrandSafe took ${elapsedTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
                }
            }
            val topicTitles = item.relatedTopics.mapNotNull { it.title }
            val topicLookingLinks = item.sectionLinks?.filter { it.feedType == "profile" } ?: emptyList()
            val contributorTitles = topicLookingLinks.mapNotNull { it.title }
            val titles = topicTitles + contributorTitles
            // Each field is cut to its first 300 characters, so a keyword appearing only later is
            // not matched. Topic and contributor titles are not cut.
            val contents = listOfNotNull(
                item.title,
                item.plainText,
                item.strippedExcerptText,
                item.sourceURL,
                item.authorDisplayName,
                item.captionText
            ).map { it.take(300) }
            for (string in titles + contents) {
                // "fr,en" yields "fr". A missing language falls back to "en".
                val lang = item.language?.split(",")?.firstOrNull() ?: "en"
                // With no regex for the language, no keyword can match and only domains decide.
                val regex = keys.getRegexForLanguage(lang)
                val matchResult =
                    if (regex != null)
                        // find() matches anywhere in the string. Only the first match is reported.
                        regex.matcher(string).let { if(it.find()) KeywordMatch(it.group()) else NoKeywordMatch() }
                    else
                        NoKeywordMatch()
                if (matchResult is KeywordMatch) {
                    if (log.isEnabled) {
                        log.info("Brand unsafe keyword:  \"${matchResult.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
                    }
                    // The first unsafe hit caches false for this ad and stops checking.
                    cacheResult(id, ad, false)
                    logSpentTime()
                    return false
                }
            }
            for (domain in keys.domains) {
                val hasDomain = listOf(item.sourceDomain, item.sourceURL).any { it?.contains(domain, ignoreCase = true) == true }
                if (hasDomain) {
                    if (log.isEnabled) {
                        log.info("Brand unsafe domain: $domain in item ${item.title}")
                    }
                    cacheResult(id, ad, false)
                    logSpentTime()
                    return false
                }
            }
            // Reached only when no keyword and no domain matched.
            cacheResult(id, ad, true)
            logSpentTime()
            return true
        }
    }

    /**
     * Locks the object itself, separate from the per-item lock in isBrandSafe.
     */
    @Synchronized
    private fun getCachedResult(itemId: String, ad: Ad): Boolean? {
        return cache[itemId]?.get(ad)
    }

    @Synchronized
    private fun cacheResult(itemId: String, ad: Ad, safe: Boolean) {
        val valMap = cache[itemId] ?: emptyMap()
        val adResultPair = ad to safe
        val adResultMap = Collections.singletonMap(adResultPair.first, adResultPair.second)
        // The copy keeps results for other ads. A new result for the same ad replaces the old one.
        val mapCopy = LinkedHashMap(valMap)
        mapCopy.putAll(adResultMap)
        cache.put(itemId, mapCopy)
    }

    /**
     * Checks if the items of the given section group are all brand safe for the ad of a Flint item.
     *
     * @param item - The Flint item
     * @param sectionGroup - A section group
     * @return true if the item is safe in its section.
     */
    @JvmStatic
    fun isSafeForSection(item: FeedItem, sectionGroup: FeedGroup?): Boolean {
        // No group, no Flint ad or no keys counts as safe.
        sectionGroup ?: return true
        val ad = item.flintAd ?: return true
        val keys = item.adHolder?.brandSafetyKeys ?: return true
        // Stops at the first unsafe item. Later items stay unchecked and uncached.
        for (sectionGroupItem in sectionGroup.items) {
            if (!isBrandSafe(sectionGroupItem, ad, keys)) {
                return false
            }
        }
        return true
    }

    /**
     * Checks whether the given item is brand safe for the first ad item of a section group.
     *
     * @param item - The item to check
     * @param sectionGroup - A section group
     * @return true if the item is safe in its section.
     */
    @JvmStatic
    fun isFirstAdSafe(item: FeedItem, sectionGroup: FeedGroup?): Boolean {
        sectionGroup ?: return true
        // Only the first item carrying a Flint ad supplies the ad and keys.
        val firstAdItem = sectionGroup.items.firstOrNull { it.flintAd != null } ?: return true
        val ad = firstAdItem.flintAd ?: return true
        val keys = firstAdItem.adHolder?.brandSafetyKeys ?: return true
        return isBrandSafe(item, ad, keys)
    }

    /**
     * Checks the given items for brand safety against the ad of the holder, caching the results.
     *
     * @param itemsToCheck - The items that need to be checked for brand safety in parallel.
     * @param adHolder - Holder of the ad and its brand safety keys.
     */
    @JvmStatic
    fun checkAdItems(itemsToCheck: List<FeedItem>, adHolder: AdHolder) {
        // Without keys nothing is checked. Results are not returned; they only fill the cache.
        adHolder.brandSafetyKeys?.let { keys ->
            val completables = ArrayList<Completable>(itemsToCheck.size)

            for (item in itemsToCheck) {
                val completable =
                    Completable.fromObservable(RxUtils.applySchedulers(Observable.just(item)).doOnNext { feedItem: FeedItem? ->
                        isBrandSafe(
                            feedItem!!,
                            adHolder.ad,
                            keys
                        )
                    })
                completables.add(completable)
            }

            val merged = Completable.merge(completables)
            merged.subscribe()
        }
    }

    @JvmStatic
    fun <T> bindTo(o: Observable<T>, activity: ArticleHost): Observable<T> =
        o.compose(LifecycleTransformers.bindToActivity<T>(activity))
}
