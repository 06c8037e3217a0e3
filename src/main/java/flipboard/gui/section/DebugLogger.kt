package flipboard.gui.section

import android.util.Log

/** Debug logging of the section pager; off unless [enabled] is set. */
class DebugLogger private constructor() {

    @JvmField
    var enabled = false

    fun debug(message: String) {
        if (enabled) Log.d("SectionPresenter", message)
    }

    companion object {
        private val instance = DebugLogger()

        @JvmStatic
        fun get(): DebugLogger = instance
    }
}
