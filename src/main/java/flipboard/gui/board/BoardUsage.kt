/*
 * Builds a magazine edit usage event for the section, fills in success, type, method, nav_from and
 * the section's remote id from the arguments, and submits it at once.
 */
package flipboard.gui.board

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEventFactory

/** Usage events of magazine (board) edits. */
object BoardUsage {

    @JvmStatic
    fun submitEdit(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData?, navFrom: String?, success: Int) {
        val event = UsageEventFactory.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        // success is recorded exactly as the caller's Int; method and navFrom may be null.
        event.set(UsageEvent.CommonEventData.success, success)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.method, method)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
        event.submit()
    }
}
