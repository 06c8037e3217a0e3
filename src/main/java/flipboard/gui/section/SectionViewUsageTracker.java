package flipboard.gui.section;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/** Carries section/item viewing events (such as {@link ItemViewTimeEvent}) to their listeners. */
public final class SectionViewUsageTracker {

    public static final Bus bus = new Bus();

    private SectionViewUsageTracker() {
    }

    public static final class Bus {
        private final Subject<Object, Object> subject = new SerializedSubject<>(PublishSubject.create());

        public void post(Object event) {
            subject.onNext(event);
        }

        public Observable<Object> events() {
            return subject;
        }
    }
}
