package flipboard.gui.section

import flipboard.util.Log

/** Debug logging of the section pager; off unless [enabled] is set. */
class DebugLogger private constructor() {

    @JvmField
    var enabled = false

    private val log = Log.getLog("SectionPresenter")

    fun debug(message: String) {
        if (enabled) log.debug("%s", message)
    }

    companion object {
        private val instance = DebugLogger()

        @JvmStatic
        fun get(): DebugLogger = instance
    }
}
