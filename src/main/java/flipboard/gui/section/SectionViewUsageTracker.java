/*
 * Serves as a process-wide event bus for section and item viewing events. Its static initializer
 * subscribes once, when the class loads, and turns each ItemViewTimeEvent into an item "exit"
 * usage event carrying the item id, the section id and the time spent. Events of any other type
 * reach only the listeners that subscribe through events().
 */
package flipboard.gui.section;

import flipboard.toolbox.usage.UsageEvent;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/** Carries section/item viewing events (such as {@link ItemViewTimeEvent}) to their listeners; item view times go to the usage host. */
public final class SectionViewUsageTracker {

    public static final Bus bus = new Bus();

    static {
        bus.events().ofType(ItemViewTimeEvent.class).subscribe(e -> UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.item_id, e.item.getId()).set(UsageEvent.CommonEventData.section_id, e.sectionId)
                .set(UsageEvent.CommonEventData.time_spent, e.elapsedMillis).submit());
    }

    private SectionViewUsageTracker() {
    }

    public static final class Bus {
        /**
         * The serialized subject lets several threads post while subscribers receive events one at
         * a time. Because it is a publish subject, a subscriber sees only events posted after it
         * subscribes.
         */
        private final Subject<Object, Object> subject = new SerializedSubject<>(PublishSubject.create());

        public void post(Object event) {
            subject.onNext(event);
        }

        public Observable<Object> events() {
            return subject;
        }
    }
}
