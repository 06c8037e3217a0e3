/*
 * Holds an image's URLs, original size, dominant colors and attribution as parsed from JSON, and
 * picks a URL to display. Renditions are ranked small, medium, large, then original, and null or
 * empty URLs are dropped from the ranking. Every lookup returns null when no URL is usable.
 */
package flipboard.model

/**
 * An image with its original size and optional smaller renditions.
 */
class Image(
        var original_url: String? = null,
        var original_width: Int = 0,
        var original_height: Int = 0,
        var small_url: String? = null,
        var medium_url: String? = null,
        var large_url: String? = null,
        var dominant_colors: IntArray? = null,
        var attribution: String? = null
) {
    val dominantColors: IntArray
        get() = dominant_colors ?: IntArray(0)

    private fun urlsSmallestFirst(): List<String> =
            listOf(small_url, medium_url, large_url, original_url).filterNot { it.isNullOrEmpty() }.map { it!! }

    fun hasValidUrl(): Boolean = urlsSmallestFirst().isNotEmpty()

    fun getSmallestUrl(): String? = urlsSmallestFirst().firstOrNull()

    fun getLargestUrl(): String? = urlsSmallestFirst().lastOrNull()

    /**
     * The smallest rendition whose estimated size covers w x h, else the largest one.
     */
    fun getBestFitUrl(w: Int, h: Int): String? {
        val longest = maxOf(original_width, original_height)
        val needed = maxOf(w, h)
        val sized = listOf(small_url to 240, medium_url to 500, large_url to 1024)
        for ((url, edge) in sized) {
            // The assumed longest edges are small 240, medium 500 and large 1024. A rendition is
            // taken if its edge covers the larger requested side, or if the original's longest
            // side is at most that edge. For a 400x300 original and a request of 1000, small fails
            // both tests but medium passes because 400 is at most 500. An original size of 0 never
            // passes the second test.
            if (!url.isNullOrEmpty() && (edge >= needed || (longest in 1..edge))) return url
        }
        return getLargestUrl()
    }
}
