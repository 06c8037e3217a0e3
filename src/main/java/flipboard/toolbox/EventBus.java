package flipboard.toolbox;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app-wide event stream (app moved to foreground or background): post() reaches every
 * current subscriber of events().
 */
public class EventBus {

    public static class BusEvent {
        public static class ForegroundEvent extends BusEvent {
        }

        public static class BackgroundEvent extends BusEvent {
        }
    }

    private static final Subject<BusEvent, BusEvent> subject = new SerializedSubject<>(PublishSubject.<BusEvent>create());

    public static Observable<BusEvent> events() {
        return subject.asObservable();
    }

    public static void post(BusEvent event) {
        subject.onNext(event);
    }
}
