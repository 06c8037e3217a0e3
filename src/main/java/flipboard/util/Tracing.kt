package flipboard.util

import android.os.Trace

/** Marks points of interest in a system trace. */
object Tracing {
    @JvmStatic
    fun mark(label: String) {
        Trace.beginSection(label)
        Trace.endSection()
    }
}
