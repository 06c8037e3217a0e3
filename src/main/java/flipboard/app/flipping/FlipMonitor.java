/*
 * Static hub for flip events: post hands each event to every current subscriber of events(), with
 * nothing replayed to later subscribers. The serialized subject lets several threads post while
 * subscribers receive events one at a time.
 */
package flipboard.app.flipping;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app-wide stream of page-flip events.
 */
public final class FlipMonitor {

    public enum EventType {
        FLIP_STARTED, FLIP_WILL_COMPLETE, FLIPS_IDLE
    }

    public static final class FlipEvent {
        public final EventType type;
        /**
         * The current page for start and idle events; the target page for will-complete events.
         */
        public final int pageIndex;

        public FlipEvent(EventType type, int pageIndex) {
            this.type = type;
            this.pageIndex = pageIndex;
        }
    }

    private static final Subject<FlipEvent, FlipEvent> subject = new SerializedSubject<>(PublishSubject.<FlipEvent>create());

    private FlipMonitor() {
    }

    public static Observable<FlipEvent> events() {
        return subject.asObservable();
    }

    public static void post(FlipEvent event) {
        subject.onNext(event);
    }
}
