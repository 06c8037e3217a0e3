/*
 * A predicate that passes only flip events of type FLIP_STARTED, for filtering flip event streams.
 */
package flipboard.gui.section

import rx.functions.Func1
import flipboard.app.flipping.FlipMonitor

object FlipStartedFilter : Func1<FlipMonitor.FlipEvent, Boolean> {
    override fun call(event: FlipMonitor.FlipEvent): Boolean {
        return event.type == FlipMonitor.EventType.FLIP_STARTED
    }
}
