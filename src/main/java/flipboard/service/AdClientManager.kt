/*
 * Routes every ad-server call (queries, impressions, clicks, metrics) through one lazily built
 * Retrofit client, and hands out a separate cached OkHttp client for Brand Safety lookups.
 * FlintNetworkFactory creates the ad client on first use from the shared OkHttp client,
 * requestInterceptor, clientInterceptor and the base URL set up in adRetrofitBuilder. The
 * advertising id fields are shared state that AdRequestInterceptor fills in and reads on each
 * outgoing ad request.
 */
package flipboard.service

import flipboard.activities.ActivityUtils
import flipboard.json.RetrofitConverterFactory
import flipboard.model.BrandSafetyKeys
import flipboard.model.FlintObject
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Makes a client that handles API calls to the ad server.
 */
object AdClientManager {
    val brandSafetyClient by lazy(BrandSafetyClientFactory)

    /**
     * Built only once, on first access, so a change to the ad server base URL preference takes
     * effect only if this client has not been created yet.
     */
    private val client by lazy(FlintNetworkFactory)

    var advertisingId: String? = null
    var limitAdTracking = false
    /**
     * Counts failed advertising id lookups; AdRequestInterceptor stops trying once this reaches 3.
     */
    var advertisingIdAttempts = 0

    val requestInterceptor: Interceptor = AdRequestInterceptor
    val clientInterceptor: Interceptor = AdClientInterceptor

    fun adQuery(
        sectionId: String,
        section: String?,
        keywords: List<String>?,
        count: Int,
        adPosition: String?,
        adPositionId: String?,
        option: String?,
        response: String?,
        elapsedMs: Long?,
        adsLoaded: Int?,
        pageType: String?,
        pageUsage: String?,
        pageSize: Int?,
        uxUsage: String?,
        sample: Boolean?,
        refresh: Boolean?,
        autoPlayVideo: String?): Observable<FlintObject> {
        if (option != null && response != null && elapsedMs != null) {
            adImpressionOverride?.invoke(option, response)
        }
        adQueryOverride?.invoke()?.apply { return this }

        return client.adQuery(sectionId, section, keywords, count, adPosition, adPositionId, option, response,
                elapsedMs, adsLoaded, pageType, pageUsage, pageSize, uxUsage, sample, refresh, autoPlayVideo)
    }

    fun adImpression(value: String, event: String, timestamp: Long): Observable<FlintObject> =
        adImpressionOverride?.invoke(value, event) ?: client.adImpression(value, event, timestamp)

    fun adClick(value: String, timestamp: Long): Observable<FlintObject> =
        adClickOverride?.invoke(value) ?: client.adClick(value, timestamp)

    fun getBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> =
        Observable.just(brandSafetyClient.newCall(Request.Builder().url(url).build())).map(BrandSafetyKeysMapper).subscribeOn(Schedulers.io())

    fun adMetric(metric: String, sent: Long, delay: Long, glommConfirmed: Int?, engagementCount: Int?, expandMode: Int?): Observable<FlintObject> =
        client.adMetric(metric, sent, delay, glommConfirmed, engagementCount, expandMode)

    private var adQueryOverride: (() -> Observable<FlintObject>?)? = null
    private var adImpressionOverride: ((String, String) -> Observable<FlintObject>)? = null
    private var adClickOverride: ((String) -> Observable<FlintObject>)? = null

    fun adRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        return Retrofit.Builder()
                .apply {
                    addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    client(client)
                    baseUrl(FlipboardManager.instance.sharedPreferences.getString("adserver_baseurl", ActivityUtils.getAdServerBaseUrlDefault()).let {
                        // Retrofit rejects a base URL whose path lacks a trailing slash, so a
                        // stored value ending in "/ads" becomes "/ads/", while one already ending
                        // in "/" is kept as is.
                        if (!it.endsWith("/")) "${it}/" else it
                    })
                    addConverterFactory(RetrofitConverterFactory())
                }
    }

}
