/*
 * Debounces search as the user types. Each text change cancels the pending search and any request
 * in flight. Blank text then reports a cleared search at once; any other text schedules a search
 * 300 ms later. The search runs on the io scheduler, and its results or error reach the observer
 * on the main thread together with the query that produced them. Detaching from the window stops
 * pending and running work, and release() also drops the observer.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.List;

import flipboard.model.SearchResultCategory;
import flipboard.service.FlipboardManager;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Search input: runs a search for the typed query shortly after the user stops typing and
 * reports the results to its observer.
 */
public class SectionSearchBar extends EditText {

    public interface SearchResultObserver {
        void onSearchResults(List<SearchResultCategory> results, String query);

        void onSearchError(Throwable throwable);

        void onSearchCleared();
    }

    /**
     * Example: typing 'ne', 'new' and 'news' within 300 ms of each other reposts the runnable each
     * time, so only 'news' is searched.
     */
    private static final long SEARCH_DELAY_MS = 300;

    private SearchResultObserver observer;
    private Subscription searchSubscription;
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the text when the delay ends, not when the runnable was posted, and trims it
            // the same way as the blank check.
            runSearch(getText() == null ? "" : getText().toString().trim());
        }
    };

    public SectionSearchBar(Context context) {
        super(context);
        init();
    }

    public SectionSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                removeCallbacks(searchRunnable);
                cancelSearch();
                if (s.toString().trim().isEmpty()) {
                    if (observer != null) {
                        observer.onSearchCleared();
                    }
                } else {
                    postDelayed(searchRunnable, SEARCH_DELAY_MS);
                }
            }
        });
    }

    public void setSearchResultObserver(SearchResultObserver observer) {
        this.observer = observer;
    }

    private void runSearch(final String query) {
        // Nothing is requested without an observer, since no one would receive the results.
        if (query.isEmpty() || observer == null) {
            return;
        }
        searchSubscription = FlipboardManager.getInstance().getFlapClient().getClient().search(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SearchResultCategory>>() {
                    @Override
                    public void call(List<SearchResultCategory> results) {
                        // The observer may have been released while the request ran, so it is
                        // checked again before each callback.
                        if (observer != null) {
                            observer.onSearchResults(results, query);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (observer != null) {
                            observer.onSearchError(throwable);
                        }
                    }
                });
    }

    private void cancelSearch() {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
            searchSubscription = null;
        }
    }

    public void release() {
        removeCallbacks(searchRunnable);
        cancelSearch();
        observer = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The observer stays set here, so a bar that is attached again keeps reporting for new
        // typing.
        removeCallbacks(searchRunnable);
        cancelSearch();
        super.onDetachedFromWindow();
    }
}
