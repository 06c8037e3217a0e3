/*
 * Starts a feed request for a section and turns the answer into state changes and events. load
 * asks for a first page, while fetch with loadMore passes the stored page key. The request runs on
 * an io thread and its answer is handled on the main thread, where the fetching flag is released
 * first. Local sections never reach the network.
 */
package flipboard.service;

import flipboard.io.SectionStorage;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fetches a section's feed from the content API. Emits FetchStarted, FetchFinished, ItemAdded..., PaginationEnd
 * on the section's bus and then tells the section's observers END_UPDATE (EXCEPTION / RELOGIN on failure).
 */
public class SectionLoader {

    public static final int DEFAULT_LIMIT = 30;

    public static void load(Section section, int fetchLimit) {
        fetch(section, false, fetchLimit);
    }

    static void fetch(final Section section, final boolean loadMore, int limit) {
        // Local sections report END_UPDATE with false and never post FetchStarted.
        if (section.localOnly) {
            section.notifyListeners(Section.UpdateState.END_UPDATE, false);
            return;
        }
        // A call made while a fetch is running returns without posting an event or calling a
        // listener.
        if (!section.fetching.compareAndSet(false, true)) {
            return;
        }
        section.post(new Section.Event.FetchStarted(section));
        // A limit of zero or less falls back to DEFAULT_LIMIT; a first-page request sends no page
        // key.
        FlipboardManager.getInstance().getFlapClient().getClient()
                .sectionFeed(section.meta.remoteid, limit > 0 ? limit : DEFAULT_LIMIT, loadMore ? section.pageKey : null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(feed -> {
                    // Reset first on both paths, so a listener can start another fetch from its
                    // own callback.
                    section.fetching.set(false);
                    if (!feed.success) {
                        // An unsuccessful answer with action "relogin" maps to RELOGIN and any
                        // other to EXCEPTION; items, page key and events stay untouched.
                        section.notifyListeners("relogin".equals(feed.action) ? Section.UpdateState.RELOGIN : Section.UpdateState.EXCEPTION, feed.action);
                        return;
                    }
                    section.post(new Section.Event.FetchFinished(section, loadMore));
                    section.applyPage(feed, loadMore);
                    section.post(new Section.Event.PaginationEnd(section, loadMore));
                    SectionStorage.saveSection(section, false);
                    section.notifyListeners(Section.UpdateState.END_UPDATE, true);
                }, error -> {
                    section.fetching.set(false);
                    section.notifyListeners(Section.UpdateState.EXCEPTION, error.getMessage());
                });
    }
}
