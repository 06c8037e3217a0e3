/*
 * Holds one feed's metadata, its loaded items, the authors and cover found among them, and the
 * paging state for fetching more. Items come from three paths: the local constructors,
 * SectionStorage when ensureItemsLoaded first runs on an empty list, and applyPage, which
 * SectionLoader calls for each fetched page. Changes are announced on two event streams, the
 * section's own bus and one global bus, both fed by post. SectionUpdateListener observers are told
 * separately through notifyListeners. The item and author lists are copy-on-write, so readers can
 * iterate while a page is being applied.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import flipboard.io.SectionStorage;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.toolbox.SectionUpdateListener;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * A feed (magazine, topic, profile, notifications ...) and its loaded items.
 */
public class Section {

    public static final String FEED_TYPE_TOPIC = "topic";

    public enum UpdateState {
        BEGIN_UPDATE, END_UPDATE, EXCEPTION, RELOGIN, NEW_TOC_ITEM
    }

    /**
     * Each event carries its section, so a subscriber of the global bus can tell the sections
     * apart.
     */
    public abstract static class Event {
        public final Section section;

        Event(Section section) {
            this.section = section;
        }

        public static class FetchStarted extends Event {
            public FetchStarted(Section section) {
                super(section);
            }
        }

        public static class FetchFinished extends Event {
            public final boolean loadMore;

            public FetchFinished(Section section, boolean loadMore) {
                super(section);
                this.loadMore = loadMore;
            }
        }

        public static class ItemAdded extends Event {
            public final FeedItem item;

            public ItemAdded(Section section, FeedItem item) {
                super(section);
                this.item = item;
            }
        }

        public static class PaginationEnd extends Event {
            public final boolean loadMore;

            public PaginationEnd(Section section, boolean loadMore) {
                super(section);
                this.loadMore = loadMore;
            }
        }

        public static class Updated extends Event {
            public Updated(Section section) {
                super(section);
            }
        }
    }

    /** Receives the magazineContributors answer, stores the list and announces the update. */
    public static class ContributorsObserver implements rx.Observer<FlapNetwork.ContributorsResponse> {
        private final Section section;

        public ContributorsObserver(Section section) {
            this.section = section;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(FlapNetwork.ContributorsResponse response) {
            // A null list becomes an empty one so readers need no null check; the Updated event
            // goes out on both buses.
            section.contributors = response.contributors != null ? response.contributors : new ArrayList<FeedItem>();
            section.post(new Event.Updated(section));
        }
    }

    /**
     * Shared by every section; post sends each event here as well as to the section's own bus, so
     * one subscriber can follow all sections.
     */
    private static final TypedEventBus<Event> globalBus = new TypedEventBus<>();

    public static TypedEventBus<Event> getEventBus() {
        return globalBus;
    }

    public SectionMeta meta = new SectionMeta();
    /**
     * Copy-on-write so that iteration in findItemById and cachedEvents works on a stable snapshot
     * while applyPage clears and refills the list.
     */
    public final List<FeedItem> items = new CopyOnWriteArrayList<>();
    public boolean endOfFeed;
    public FeedItem coverFeedItem;
    public List<FeedItem> contributors;
    /**
     * Distinct author usernames in item order, kept by addItem and cleared together with items
     * when a first page arrives.
     */
    public final List<String> authors = new CopyOnWriteArrayList<>();
    public boolean needsRefresh = true;
    public boolean itemsChanged;
    public boolean hideLegalText;
    public boolean inUse;
    public boolean preselectTopics;
    public String boardId;
    /**
     * SectionLoader takes this with compareAndSet, so at most one fetch per section runs at a
     * time; canFetchMore reads it too.
     */
    public final AtomicBoolean fetching = new AtomicBoolean();
    public final TypedEventBus<Event> eventBus = new TypedEventBus<>();
    public Object listener;

    /**
     * Cursor for the next page, taken from the last fetched page; null means no further page can
     * be requested.
     */
    public String pageKey;
    /**
     * Set by the item constructors; such a section is never fetched, and SectionLoader only
     * reports END_UPDATE for it.
     */
    boolean localOnly;
    boolean coverChanged;
    /**
     * Becomes true once items came from a constructor, from storage or from a fetched page, so
     * ensureItemsLoaded reads storage at most once.
     */
    private boolean itemsLoaded;
    /**
     * Items of the latest page whose ids were not in the list before it; replaced, not appended
     * to, on each page.
     */
    private List<FeedItem> newItems = new ArrayList<>();
    /**
     * Ads are kept out of items, but findItemById still searches them and isAdItem recognizes
     * them.
     */
    private final Set<FeedItem> adItems = Collections.synchronizedSet(new HashSet<FeedItem>());
    private final List<SectionUpdateListener> observers = new CopyOnWriteArrayList<>();

    public Section(String remoteId, String title, String feedType, String service, String imageUrl, boolean isPrivate) {
        meta.remoteid = remoteId;
        meta.title = title;
        meta.feedType = feedType;
        meta.service = service;
        meta.imageUrl = imageUrl;
        meta.isPrivate = isPrivate;
    }

    /** A local section that holds just this item. */
    public Section(FeedItem item) {
        // The remote id is "item/" plus the item id, so an item with id abc gives item/abc;
        // endOfFeed and itemsLoaded block both paging and storage loads.
        this("item/" + item.getId(), item.getTitle(), "item", item.getService(), null, false);
        localOnly = true;
        endOfFeed = true;
        itemsLoaded = true;
        addItem(item);
    }

    /** A local detail section for a status or album item: its children, or the item itself. */
    public Section(FeedItem item, FeedItem primaryItem) {
        // The title falls back to the author display name when the primary item has none.
        this("detail/" + primaryItem.getId(), primaryItem.getTitle() != null ? primaryItem.getTitle() : primaryItem.getAuthorDisplayName(),
                "detail", primaryItem.getService(), null, false);
        localOnly = true;
        endOfFeed = true;
        itemsLoaded = true;
        List<FeedItem> children = item.getItems();
        // The children stand in for the item; with a null or empty child list, the item alone is
        // added.
        if (children != null && !children.isEmpty()) {
            for (FeedItem child : children) {
                addItem(child);
            }
        } else {
            addItem(item);
        }
    }

    Section() {
    }

    public String getTitle() {
        return meta.title;
    }

    public String getAuthorName() {
        return meta.authorDisplayName;
    }

    public boolean isPublic() {
        return !meta.isPrivate;
    }

    public boolean isMagazine() {
        return "magazine".equals(meta.feedType);
    }

    public boolean isProfile() {
        return "profile".equals(meta.feedType);
    }

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(meta.feedType);
    }

    public boolean isSameAs(Section other) {
        // Compares by remote id only; a section whose remote id is null matches no section, not
        // even itself.
        return other != null && meta.remoteid != null && meta.remoteid.equals(other.meta.remoteid);
    }

    public boolean isOwnedBy(AccountStore store) {
        // Compares the store's user id with the section's userid; the result is false when either
        // one is missing.
        return store != null && store.userId != null && store.userId.equals(meta.userid);
    }

    public boolean isBlockingAuthor() {
        return meta.blockingAuthor;
    }

    public boolean canFetchMore() {
        // Needs a section that is fetched remotely, no fetch in progress and a page key.
        return !localOnly && !fetching.get() && pageKey != null;
    }

    public boolean limitsPagination() {
        return meta.limitsPagination;
    }

    public FeedItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        // Searches a copy that holds items before ads, so a match in items wins; a miss falls
        // through to FeedItemCache.
        List<FeedItem> all = new ArrayList<>(items);
        all.addAll(adItems);
        for (FeedItem item : all) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return FeedItemCache.get(id);
    }

    public void ensureItemsLoaded() {
        // The flag is set before loading, so a storage load that adds nothing is not retried, and
        // a list that already has items is never reloaded.
        if (!itemsLoaded) {
            itemsLoaded = true;
            if (items.isEmpty()) {
                SectionStorage.loadSection(this);
            }
        }
    }

    public List<FeedItem> getNewItems() {
        return newItems;
    }

    public void registerAdItems(List<FeedItem> ads) {
        adItems.addAll(ads);
    }

    public boolean isAdItem(FeedItem item) {
        return adItems.contains(item);
    }

    /** The stored items as ItemAdded events, then PaginationEnd(false). */
    public Observable<Event> cachedEvents() {
        // Deferred so that storage is read and the list is snapshotted at subscribe time, not when
        // the Observable is built; an empty section yields only the PaginationEnd event.
        return Observable.defer(() -> {
            ensureItemsLoaded();
            List<Event> events = new ArrayList<>();
            for (FeedItem item : items) {
                events.add(new Event.ItemAdded(this, item));
            }
            events.add(new Event.PaginationEnd(this, false));
            return Observable.from(events);
        });
    }

    public Observable<List<SidebarGroup>> getSidebarGroups() {
        // The request runs on the io scheduler and its result is delivered on the Android main
        // thread.
        return FlipboardManager.getInstance().getFlapClient().getClient().sidebarGroups(meta.remoteid)
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    public void markCoverChanged() {
        // Also marks the items as changed; save later clears coverChanged but leaves itemsChanged
        // set.
        coverChanged = true;
        itemsChanged = true;
    }

    /** Refreshes the section's table-of-contents entry (its image) from the cover item. */
    public void updateTocItem() {
        if (coverFeedItem != null) {
            // Prefers the cover's main item when it has one; a null largest URL keeps the old
            // image.
            FeedItem main = coverFeedItem.getMainItem() != null ? coverFeedItem.getMainItem() : coverFeedItem;
            String url = main.getLargestUrl();
            if (url != null) {
                meta.imageUrl = url;
            }
        }
    }

    public void save() {
        // The flag is reset only after saving, so an exception from saveSection leaves it set.
        SectionStorage.saveSection(this, true);
        coverChanged = false;
    }

    public void addObserver(SectionUpdateListener observer) {
        observers.add(observer);
    }

    public void removeObserver(SectionUpdateListener observer) {
        observers.remove(observer);
    }

    public void notifyListeners(UpdateState message, Object arg) {
        // Observers are called in order on the caller's thread; the copy-on-write list lets one of
        // them remove itself during the call.
        for (SectionUpdateListener observer : observers) {
            observer.onSectionUpdate(this, message, arg);
        }
    }

    void post(Event event) {
        // The section's own bus gets the event before the global bus.
        eventBus.post(event);
        globalBus.post(event);
    }

    void addItem(FeedItem item) {
        // Only the first cover item is kept; a later one does not replace it until a first page
        // resets the cover.
        if (item.isSectionCover() && coverFeedItem == null) {
            coverFeedItem = item;
        }
        items.add(item);
        String author = item.getAuthorUsername();
        // A username already in the list is skipped, so each author appears once.
        if (author != null && !authors.contains(author)) {
            authors.add(author);
        }
    }

    /** Applies one page of the feed answer; a first page replaces the items. Runs on the main thread. */
    void applyPage(FlapNetwork.SectionFeed feed, boolean loadMore) {
        // The fetched meta replaces the whole object, but the old remote id is carried over when
        // the answer lacks one, and boardId is overwritten only by a non-null value.
        if (feed.meta != null) {
            String remoteId = meta.remoteid;
            meta = feed.meta;
            if (meta.remoteid == null) {
                meta.remoteid = remoteId;
            }
            if (meta.boardId != null) {
                boardId = meta.boardId;
            }
        }
        // On a first page the old items are copied before clearing so new items can be found by
        // id; on loadMore nothing counts as known, so every added item is fresh.
        List<FeedItem> previous = loadMore ? Collections.<FeedItem>emptyList() : new ArrayList<>(items);
        if (!loadMore) {
            items.clear();
            authors.clear();
            coverFeedItem = null;
        }
        itemsLoaded = true;
        List<FeedItem> added = new ArrayList<>();
        if (feed.items != null) {
            for (FeedItem item : feed.items) {
                // Null entries in the answer are skipped.
                if (item == null) {
                    continue;
                }
                addItem(item);
                added.add(item);
            }
        }
        List<FeedItem> fresh = new ArrayList<>();
        // Example: old ids a and b and a first page with b and c give newItems [c]. Items with a
        // null id never match, so they always count as new.
        for (FeedItem item : added) {
            boolean known = false;
            for (FeedItem old : previous) {
                if (old.getId() != null && old.getId().equals(item.getId())) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                fresh.add(item);
            }
        }
        newItems = fresh;
        pageKey = feed.pageKey;
        // A page without a page key ends the feed even if the server did not say so.
        endOfFeed = feed.endOfFeed || feed.pageKey == null;
        needsRefresh = false;
        // ItemAdded events go out only after all state is set, so subscribers see the full page
        // and the new page key.
        for (FeedItem item : added) {
            post(new Event.ItemAdded(this, item));
        }
    }

    @Override
    public String toString() {
        return "Section[" + meta.remoteid + "]";
    }
}
