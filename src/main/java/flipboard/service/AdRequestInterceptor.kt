/*
 * Adds device, user and advertising identifiers as query parameters to each ad-server request, and
 * sets a sanitized User-Agent header before passing the request on. The Google advertising id is
 * fetched lazily here and cached in AdClientManager, so later requests reuse it.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.app.R
import flipboard.usage.UsageLogger
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.userAgentPair
import flipboard.util.Log
import flipboard.util.sanitize
import okhttp3.Interceptor
import okhttp3.Response

object AdRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        with(chain.request()) {
            val newUrl = url().newBuilder().apply {
                val user = FlipboardManager.instance.accountStore.userId
                addQueryParameter("device", FlipboardManager.instance.deviceInfo().deviceId())
                addQueryParameter("user_id", user)

                addQueryParameter("model", FlipboardManager.instance.deviceInfo().model.value)
                addQueryParameter("ver", FlipboardManager.instance.deviceInfo().version())
                addQueryParameter("udid", FlipboardManager.instance.udid)

                val sharedPrefs = FlipboardManager.instance.sharedPreferences
                if (sharedPrefs.getBoolean("disable_ad_budgeting", FlipboardManager.instance.resources.getBoolean(R.bool.pref_disable_ad_budgeting_default))) {
                    addQueryParameter("disable_budgeting", "true")
                }
                // The lookup blocks and runs on the calling network thread. Only exceptions count
                // toward the limit of 3, and once that limit is reached no more lookups are tried
                // while the id stays null.
                if (AdClientManager.advertisingId == null && AdClientManager.advertisingIdAttempts < 3) {
                    try {
                        AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)?.let {
                            AdClientManager.advertisingId = it.id
                            AdClientManager.limitAdTracking = it.isLimitAdTrackingEnabled
                        }
                    } catch (ex: Exception) {
                        Log.ErrorLogger.log(ex)
                        AdClientManager.advertisingIdAttempts++
                    }
                }

                // Both parameters are sent only once an id is known, so requests made before a
                // successful lookup carry neither.
                if (AdClientManager.advertisingId != null) {
                    addQueryParameter("advertising_id", AdClientManager.advertisingId)
                    addQueryParameter("limit_ad_tracking", AdClientManager.limitAdTracking.toString())
                }
            }.build()

            val newRequest = chain.request().newBuilder()
                    .url(newUrl)
            val pair = FlipboardManager.instance.appContext.userAgentPair()
            // The second value of the pair flags that the default user agent was modified; the
            // request still proceeds either way.
            if (pair.second) {
                UsageLogger.log(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified")
            }
            // With no user agent, no header is set here and the event is only logged.
            if (pair.first != null) {
                newRequest.header("User-Agent", pair.first!!.sanitize())
            } else {
                UsageLogger.log(UsageEvent.EventAction.unwanted, "defaultUserAgent_null")
            }

            return chain.proceed(newRequest.build())
        }
    }
}
