/*
 * When called with any value, moves the held ad's target page one page later.
 */
package flipboard.gui.section

import rx.functions.Action1
import flipboard.service.AdManager

class AdPageAdvanceAction<T>(private val holder: AdManager.AdHolder) : Action1<T> {

    override fun call(t: T) {
        holder.ad.setPage(holder.ad.getPage() + 1)
    }
}
