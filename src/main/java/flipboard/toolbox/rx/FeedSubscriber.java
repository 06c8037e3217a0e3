package flipboard.toolbox.rx;

import rx.Subscriber;

/**
 * A subscriber that ignores everything, including errors; override what you need.
 */
public class FeedSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
