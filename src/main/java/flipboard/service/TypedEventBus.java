package flipboard.service;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * A small per-object event stream: post(event) reaches every current subscriber of events().
 */
public class TypedEventBus<T> {
    private final Subject<T, T> subject = new SerializedSubject<>(PublishSubject.<T>create());

    public Observable<T> events() {
        return subject.asObservable();
    }

    public void post(T event) {
        subject.onNext(event);
    }
}
