package flipboard.service;

import flipboard.activities.ArticleHost;

/**
 * A request callback tied to an activity: results arrive on the main thread and are dropped when the activity is
 * gone or finishing.
 */
public abstract class UiCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onFailure(String errorMessage);

    public void onError(String errorMessage, String errorType) {
        onFailure(errorMessage);
    }

    protected abstract ArticleHost getActivity();

    private void deliver(Runnable runnable) {
        FlipboardManager.getInstance().runOnUiThread(() -> {
            ArticleHost activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                runnable.run();
            }
        });
    }

    void deliverSuccess(T result) {
        deliver(() -> onSuccess(result));
    }

    void deliverFailure(String message) {
        deliver(() -> onFailure(message));
    }

    void deliverError(String message, String type) {
        deliver(() -> onError(message, type));
    }
}
