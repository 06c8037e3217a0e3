/*
 * Ends a stream when a given activity is destroyed, by feeding takeUntil a signal built from
 * application-wide lifecycle callbacks.
 */
package flipboard.toolbox.rx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Transformers that end a stream with the lifecycle of an activity.
 */
public class LifecycleTransformers {

    /** Completes the stream when the activity is destroyed (at once if it already is). */
    public static <T> Observable.Transformer<T, T> bindToActivity(final Activity activity) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> source) {
                return source.takeUntil(destroyed(activity));
            }
        };
    }

    private static Observable<Object> destroyed(final Activity activity) {
        // An already-destroyed activity would never get the callback, so an immediate signal
        // completes the stream at once.
        if (activity.isDestroyed()) return Observable.just(null);
        final BehaviorSubject<Object> subject = BehaviorSubject.create();
        final Application application = activity.getApplication();
        // Callbacks fire for every activity, so only the matching one triggers; the callback
        // removes itself first, so it does not stay registered after that activity is gone.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    // takeUntil completes the source on this emission; the BehaviorSubject also
                    // replays it to any later subscriber.
                    subject.onNext(null);
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
        return subject;
    }
}
