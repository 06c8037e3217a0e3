package flipboard.gui.board

import flipboard.service.Section
import rx.Observable

/** Drops the section-cover items from a section's events, for sections whose header replaces the cover. */
fun filterCoverItems(source: Observable<Section.Event>): Observable<Section.Event> =
        source.filter { event -> !(event is Section.Event.ItemAdded && event.item.isSectionCover) }
