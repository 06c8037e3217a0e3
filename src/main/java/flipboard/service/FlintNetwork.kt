package flipboard.service

import flipboard.model.FlintObject
import retrofit2.http.GET
import retrofit2.http.Query
import rx.Observable

/**
 * The ad server, relative to the pref "adserver_baseurl". Every answer is a FlintObject {success, ads: [Ad]}.
 */
interface FlintNetwork {

    // GET query?section_id=..&count=.. (+ the optional parameters) -> FlintObject with the ads to place
    @GET("query")
    fun adQuery(@Query("section_id") sectionId: String,
                @Query("section") section: String?,
                @Query("keywords") keywords: List<String>?,
                @Query("count") count: Int,
                @Query("ad_position") adPosition: String?,
                @Query("ad_position_id") adPositionId: String?,
                @Query("option") option: String?,
                @Query("response") response: String?,
                @Query("elapsed_ms") elapsedMs: Long?,
                @Query("ads_loaded") adsLoaded: Int?,
                @Query("page_type") pageType: String?,
                @Query("page_usage") pageUsage: String?,
                @Query("page_size") pageSize: Int?,
                @Query("ux_usage") uxUsage: String?,
                @Query("sample") sample: Boolean?,
                @Query("refresh") refresh: Boolean?,
                @Query("auto_play_video") autoPlayVideo: String?): Observable<FlintObject>

    // GET impression?value=..&event=..&timestamp=.. -> FlintObject {success}
    @GET("impression")
    fun adImpression(@Query("value") value: String, @Query("event") event: String, @Query("timestamp") timestamp: Long): Observable<FlintObject>

    // GET click?value=..&timestamp=.. -> FlintObject {success}
    @GET("click")
    fun adClick(@Query("value") value: String, @Query("timestamp") timestamp: Long): Observable<FlintObject>

    // GET metric?metric=..&sent=..&delay=..[&glomm_confirmed=..][&engagement_count=..][&expand_mode=..] -> FlintObject {success}
    @GET("metric")
    fun adMetric(@Query("metric") metric: String,
                 @Query("sent") sent: Long,
                 @Query("delay") delay: Long,
                 @Query("glomm_confirmed") glommConfirmed: Int?,
                 @Query("engagement_count") engagementCount: Int?,
                 @Query("expand_mode") expandMode: Int?): Observable<FlintObject>
}
