/*
 * Lays out more of the presenter's section: one page once the feed has ended, otherwise the amount
 * paginateAtEnd asks for.
 */
package flipboard.gui.section

import rx.functions.Action0

class PaginateAction internal constructor(private val presenter: SectionPresenter) : Action0 {
    override fun call() {
        if (presenter.section.endOfFeed) {
            presenter.fillPage(1)
        } else {
            presenter.paginateAtEnd()
        }
    }
}
