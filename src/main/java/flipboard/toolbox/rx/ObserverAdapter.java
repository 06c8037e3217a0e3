package flipboard.toolbox.rx;

import rx.Observer;

/**
 * An observer that ignores everything, including errors; override what you need.
 */
public class ObserverAdapter<T> implements Observer<T> {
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
