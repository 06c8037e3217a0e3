/*
 * Turns a list of backend ads into one ready-to-show ad holder. loadAds sends each ad through
 * AdToHolderMapper, which picks a Facebook native load, a DFP custom-template load or an immediate
 * pass-through by ad_type. The network paths report back through replay subjects that SDK listener
 * callbacks feed. Every path then goes through the brand-safety lookup, and any error turns the ad
 * into a no-ad instead of failing the stream. All holders are collected and sorted so non-no-ads
 * come first in backend order, and the first one is emitted.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import flipboard.gui.section.StoryBoardHelper
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdClientManager
import flipboard.service.AdManager
import flipboard.service.AdManager.AdHolder
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringUtil
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import rx.subjects.ReplaySubject
import rx.subjects.SerializedSubject
import java.io.IOException

object NativeAdHelper {

    /**
     * Emits only after every ad has loaded or failed, so the slowest load sets the delay. Example:
     * for ads A, B and C where A and C end up isNoAd, the sort gives B, A, C and B is emitted; if
     * all three are no-ads the order stays A, B, C.
     */
    fun loadAds(ads: List<Ad>): Observable<AdHolder> {
        // flatMap merges the per-ad loads, so holders arrive in completion order rather than list
        // order, which is why the comparator below restores the backend order by index.
        return Observable.just(ads)
                .concatMapIterable { adList -> adList }
                .observeOnMain()
                .flatMap<AdHolder>(AdToHolderMapper)
                .subscribeOnIo()
                .toSortedList { holder1, holder2 ->
                    // So this bit is a little weird. We want to do two things:
                    //   1) Put the No-Ads at the end
                    //   2) The rest can be whatever the backend said the order was
                    if (holder1.ad.isNoAd) {
                        // Noads always get put at the end.
                        if (holder2.ad.isNoAd) {
                            // If both are no-ads, keep the original order.
                            ads.indexOf(holder1.ad) - ads.indexOf(holder2.ad)
                        } else {
                            1
                        }
                    } else {
                        if (holder2.ad.isNoAd) {
                            // The second is a noad, so this one goes before it.
                            -1
                        } else {
                            // non-noads.. Do it based on the index
                            ads.indexOf(holder1.ad) - ads.indexOf(holder2.ad)
                        }
                    }
                }
                .map(FirstHolderSelector)
    }

    /**
     * Wraps a loaded Facebook native ad in two feed items. The inner post carries the title, body,
     * social context, call to action and cover image, with sharing, liking, replying and the caret
     * disabled. A TYPE_NATIVE_AD container refers to the post and also holds the native ad object,
     * and both items carry the holder.
     */
    internal fun attachFacebookAd(facebookAd: NativeAd, adHolder: AdHolder): FeedItem {
        val newPost = FeedItem()
        newPost.id = "synthetic-facebook-ad-post" + facebookAd.id
        newPost.type = "post"
        val coverImage = facebookAd.adCoverImage
        newPost.title = facebookAd.adTitle
        newPost.strippedExcerptText = facebookAd.adBody
        newPost.authorDisplayName = facebookAd.adSocialContext
        newPost.callToActionText = facebookAd.adCallToAction
        // The image takes its size from the cover image, so layout can size it before loading.
        val image = Image(original_url = coverImage.url)
        image.original_width = coverImage.width
        image.original_height = coverImage.height
        newPost.setCanShareLink(false)
        newPost.setCanShare(false)
        newPost.setCanLike(false)
        newPost.setCanReply(false)
        newPost.setHideCaretIcon(true)
        newPost.setImage(image)
        newPost.setAdHolder(adHolder)


        val container = FeedItem()
        container.type = FeedItem.TYPE_NATIVE_AD
        container.setRefersTo(newPost)
        container.id = "ad-" + facebookAd.id
        container.setFacebookNativeAd(facebookAd)
        container.setAdHolder(adHolder)
        return container
    }


    /**
     * Throttles Facebook requests across all holders through AdConfig: a NativeAd is created only
     * when more than the minimum interval has passed. Example: last request at 5000 ms and now at
     * 12000 ms gives 7000, not over 10000, so the subject fails at once and the mapper makes the
     * holder a no-ad. The time is recorded before loading, so failed loads count too.
     */
    private fun loadFacebookAd(adHolder: AdHolder): Observable<AdHolder> {
        val placementId = adHolder.ad.placement_id
        var facebookAd: NativeAd? = null
        val now = SystemClock.elapsedRealtime()
        if (now - AdConfig.getLastRequestTime() > AdConfig.getMinRequestInterval()) {
            AdConfig.setLastRequestTime(now)
            facebookAd = NativeAd(FlipboardManager.instance.appContext, placementId)
        } else {
            AdManager.log.info("not enough time has passed to request a native facebook ad")
        }
        // The replay subject keeps a result or error raised before anything subscribes, such as
        // the immediate error below, and hands it to the later subscriber.
        val subject = SerializedSubject<AdHolder, AdHolder>(ReplaySubject.create<AdHolder>())
        if (facebookAd != null) {
            facebookAd.setAdListener(FacebookAdListener(subject, adHolder, facebookAd))
            AdManager.log.info("requesting native facebook ad")
            facebookAd.loadAd()
        } else {
            subject.onError(RuntimeException("No Facebook native ad object"))
        }
        return subject
    }

    /**
     * Bridges Facebook SDK callbacks into the subject. A load builds the feed item on the holder's
     * ad and completes, an error ends the subject with an IOException, and a click is only tracked
     * and logged.
     */
    private class FacebookAdListener(private val subject: SerializedSubject<AdHolder, AdHolder>,
                                     private val adHolder: AdHolder,
                                     private val nativeAd: NativeAd) : com.facebook.ads.AdListener {
        override fun onAdLoaded(ad: com.facebook.ads.Ad) {
            AdManager.log.info("native facebook ad loaded")
            adHolder.ad.item = attachFacebookAd(nativeAd, adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }

        override fun onAdClicked(ad: com.facebook.ads.Ad) {
            AdManager.trackClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad)
            AdManager.log.info("native facebook ad clicked")
        }

        override fun onError(ad: com.facebook.ads.Ad, adError: AdError?) {
            // A null adError still ends the subject with an error, using a fixed message.
            val message = adError?.let { StringUtil.format("Facebook error %s (%s)", adError.errorMessage, adError.errorCode) } ?:
                    "Facebook error, error object is null"
            subject.onError(IOException(message))
        }
    }

    /**
     * Starts a DFP custom-template load for the ad's unit and template ids with a default request.
     * A successful load goes through DfpAdLoadedListener and a failed load through
     * DfpErrorListener, and both report into the same replay subject.
     */
    private fun loadDfpAd(adHolder: AdHolder): Observable<AdHolder> {
        Tracing.mark("NativeAdHelper:handleDFPAd")
        val subject = SerializedSubject<AdHolder, AdHolder>(ReplaySubject.create<AdHolder>())

        val adLoader = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.dfp_unit_id)
                .forCustomTemplateAd(adHolder.ad.dfp_template_id,
                        DfpAdLoadedListener(adHolder, subject),
                        EmptyDfpListener
                )
                .withAdListener(DfpErrorListener(subject))
                .build()

        AdManager.log.debug("Loading DFP ad")
        adLoader.loadAd(
                PublisherAdRequest.Builder()
                        .build()
        )
        return subject
    }

    private class DfpAdLoadedListener(private val adHolder: AdHolder,
                                      private val subject: SerializedSubject<AdHolder, AdHolder>) : NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
        /**
         * Any exception while attaching assets, including the case where no asset is valid,
         * becomes an error on the subject rather than escaping the SDK callback.
         */
        override fun onCustomTemplateAdLoaded(nativeAd: NativeCustomTemplateAd) {
            try {
                val holder = attachDfpAssets(nativeAd, adHolder)
                attachAdHolder(holder)
                subject.onNext(holder)
                subject.onCompleted()
            } catch (exception: Exception) {
                subject.onError(exception)
            }

        }
    }

    /**
     * Custom clicks on the template are ignored.
     */
    private object EmptyDfpListener : NativeCustomTemplateAd.OnCustomClickListener {
        override fun onCustomClick(ad: NativeCustomTemplateAd?, assetName: String?) {}
    }

    private class DfpErrorListener(private val subject: SerializedSubject<AdHolder, AdHolder>) : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {
            AdManager.log.info("onAdFailedToLoad (%s)", errorCode)
            subject.onError(IOException("Google error code $errorCode"))
            subject.onCompleted()
        }
    }

    /**
     * Fills each configured asset with the template image named by its dfp_asset_id and gives
     * every hot spot the template's click_url text. It also remembers the first non-empty hot-spot
     * click value. Assets without an image are dropped afterwards.
     */
    private fun attachDfpAssets(dfpAd: NativeCustomTemplateAd, adHolder: AdHolder): AdHolder {
        var clickValue: String? = null
        var clickUrl: String? = dfpAd.getText("click_url")?.toString()
        for (asset in adHolder.ad.assets) {
            val image = dfpAd.getImage(asset.dfp_asset_id)
            asset.drawable = image?.drawable

            for (hotSpot in asset.hot_spots) {
                hotSpot.click_url = clickUrl

                if (clickValue == null && !TextUtils.isEmpty(hotSpot.click_value)) {
                    clickValue = hotSpot.click_value
                }
            }
        }

        // Filtering happens after the loop, so the remembered click value can come from an asset
        // dropped here.
        adHolder.ad.assets = adHolder.ad.assets.filter { it.drawable != null }

        // If we have no drawables... then we'll just make one!
        if (adHolder.ad.assets.isEmpty()) {
            // As a fallback, looks up an image under the AdConfig size name and builds one
            // letterboxable asset with a single hot spot covering its whole intrinsic size.
            var drawable: Drawable? = dfpAd.getImage(AdConfig.getAdSize())?.drawable
            if (drawable != null) {
                val asset = Ad.Asset()
                asset.drawable = drawable
                asset.width = drawable.intrinsicWidth
                asset.height = drawable.intrinsicHeight
                asset.dfp_asset_id = AdConfig.getAdSize()
                val hotSpot = Ad.HotSpot()
                hotSpot.width = drawable.intrinsicWidth
                hotSpot.height = drawable.intrinsicHeight
                // The ad's own click value takes priority over one found on the configured hot
                // spots.
                hotSpot.click_value = adHolder.ad.click_value ?: clickValue
                hotSpot.click_url = clickUrl
                asset.hot_spots = listOf<Ad.HotSpot>(hotSpot)
                asset.allowLetterbox = true
                adHolder.ad.assets = listOf<Ad.Asset>(asset)
            }
        }

        // Reached when neither the configured assets nor the fallback image gave a drawable.
        if (adHolder.ad.assets.isEmpty()) {
            throw IllegalArgumentException("None of the assets in the ad were valid")
        }

        adHolder.ad.dfpAd = dfpAd

        return adHolder
    }

    /**
     * Links the holder to the ad's feed item. A group keeps its shape and each child gets the
     * holder, and a video ad stays as it is. Any other item has its caret hidden and is replaced
     * on the ad by a TYPE_NATIVE_AD container with the same id. With no item, nothing changes.
     */
    private fun attachAdHolder(adHolder: AdHolder) {
        val ad = adHolder.ad
        val item = ad.item
        if (item != null) {
            item.setAdHolder(adHolder)

            if (item.isGroup) {
                item.items?.let { children ->
                    children.forEach {
                        it.setAdHolder(adHolder)
                    }
                }
                return
            }

            if (!item.isVideoAd) {
                item.setHideCaretIcon(true)
                val container = FeedItem()
                container.type = FeedItem.TYPE_NATIVE_AD
                container.setRefersTo(item)
                container.id = item.id
                container.setAdHolder(adHolder)
                ad.item = container
            }
        }
    }

    /**
     * Only the mapper's direct pass-through path calls this, so story-board items from the network
     * paths are not prepared here.
     */
    private fun prepareStoryBoard(holder: AdHolder): AdHolder {
        if (holder.ad.item != null && holder.ad.item!!.isStoryBoard) {
            StoryBoardHelper.prepare(holder.ad.item!!)
        }
        return holder
    }

    /**
     * Values of ad_type other than the two network types are used directly only when the ad is
     * valid and not from a third-party network; otherwise they fail with an unknown-type error.
     */
    private object AdToHolderMapper : Func1<Ad, Observable<AdHolder>> {
        override fun call(ad: Ad): Observable<AdHolder> {
            val adHolder = AdHolder(ad)

            val sourceAd = when (ad.ad_type) {
                "native_facebook" -> loadFacebookAd(adHolder)
                "full-page-dfp" -> loadDfpAd(adHolder)
                else -> {
                    if (ad.isValid && !ad.isThirdPartyNetworkAd) {
                        attachAdHolder(adHolder)
                        Observable.just(
                                prepareStoryBoard(adHolder))

                    } else {
                        Observable.error<AdHolder>(IllegalArgumentException("Unknown ad type: "
                                + ad.ad_type))

                    }
                }
            }

            // Brand safety runs after a successful load. onErrorReturn covers both the load and
            // the lookup, so a failure yields the holder instead of an error.
            return sourceAd.flatMap(BrandSafetyFilter(ad, adHolder))
                    .onErrorReturn(NoAdMarker(adHolder, ad))

        }

        /**
         * Rewrites ad_type on the shared Ad in place, then returns the same holder.
         */
        private class NoAdMarker(private val adHolder: AdHolder,
                                 private val ad: Ad) : Func1<Throwable, AdHolder> {
            override fun call(it: Throwable): AdHolder {
                ad.ad_type = "no-ad"
                return adHolder
            }
        }

        /**
         * When the ad names a brand safety URL, fetches the brand safety keys
         * and stores them on the ad holder.
         */
        private class BrandSafetyFilter(private val ad: Ad,
                                        private val adHolder: AdHolder) : Func1<AdHolder, Observable<AdHolder>> {
            /**
             * Stores the fetched keys on the holder as a side effect before the mapper runs.
             */
            class BrandSafetyCallback(val parent: BrandSafetyFilter) : Action1<BrandSafetyKeys> {
                override fun call(keys: BrandSafetyKeys) {
                    parent.adHolder.brandSafetyKeys = keys
                }
            }

            class BrandSafetyMapper(val parent: BrandSafetyFilter) : Func1<BrandSafetyKeys, AdHolder> {
                override fun call(keys: BrandSafetyKeys) : AdHolder {
                    return parent.adHolder
                }
            }

            /**
             * A null or blank brandsafety value skips the lookup and passes the incoming holder
             * through. Otherwise it returns the constructor's holder, which each load path in the
             * mapper emits as the same object.
             */
            override fun call(it: AdHolder): Observable<AdHolder> {
                val brandSafetyUrl = ad.brandsafety
                if (brandSafetyUrl != null && brandSafetyUrl.isNotBlank()) {
                    return AdClientManager.getBrandSafetyKeys(brandSafetyUrl)
                            .doOnNext(BrandSafetyCallback(this))
                            .map(BrandSafetyMapper(this))
                }
                return Observable.just(it)
            }
        }
    }

    /**
     * Takes the head of the sorted list, the best-ranked holder.
     */
    private object FirstHolderSelector : Func1<List<AdHolder>, AdHolder> {
        override fun call(adHolders: List<AdHolder>): AdHolder {
            return adHolders[0]
        }
    }
}
