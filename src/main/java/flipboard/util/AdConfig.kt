/*
 * Holds shared state for throttling ad requests. It keeps the last request time, which
 * loadFacebookAd reads and updates, and the image size name used when a DFP ad has no usable
 * assets.
 */
package flipboard.util

object AdConfig {

    private val minRequestInterval: Long = 10000 // 10 seconds.

    private var lastRequestTime: Long = 0 // Make sure we aren't spamming the API.

    private val adSize: String = "300x600"

    fun getMinRequestInterval(): Long {
        return minRequestInterval
    }

    fun setLastRequestTime(lastRequestTime: Long) {
        this.lastRequestTime = lastRequestTime
    }

    fun getLastRequestTime(): Long {
        return lastRequestTime
    }

    fun getAdSize(): String {
        return adSize
    }
}
