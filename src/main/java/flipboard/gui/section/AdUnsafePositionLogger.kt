/*
 * When called, ignores its argument and reports the held ad's unsafe-position metric through
 * AdManager.trackAdMetric, with false as the last argument. It does nothing if the ad has no
 * metric values or that metric is unset.
 */
package flipboard.gui.section

import rx.functions.Action1
import flipboard.model.AdMetricValues
import flipboard.service.AdManager

class AdUnsafePositionLogger<T>(private val holder: AdManager.AdHolder) : Action1<T> {

    override fun call(t: T) {
        val metricValues: AdMetricValues? = holder.ad.getMetricValues()
        if (metricValues != null) {
            val unsafePosition = metricValues.ad_unsafe_position
            if (unsafePosition != null) {
                AdManager.trackAdMetric(unsafePosition, holder.ad, false)
            }
        }
    }
}
