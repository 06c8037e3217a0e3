/*
 * Keeps the signed-in user's state in memory and mirrors it to one JSON string in shared
 * preferences. load rebuilds it from that string, merge and syncUserState take in server answers,
 * and mutating methods such as follow or muteSourceDomain change fields under the object's lock
 * and then call save, which snapshots under the lock and writes outside it. Sections live in one
 * map keyed by remote id; the followed set picks out the ones the user follows, and only those are
 * persisted. Hidden URLs, muted domains and muted authors live in state, which isHidden reads and
 * syncUserState exchanges with the server.
 */
package flipboard.service;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.UserState;
import rx.schedulers.Schedulers;

/**
 * The user's state: id, linked service accounts, sections, magazines, and mutes/hidden items. Kept as JSON in the
 * preference "account_store" and refreshed from the content API (v1/users/me).
 */
public class AccountStore {

    /**
     * Fixed remote id that getNotificationsSection finds or creates.
     */
    public static final String NOTIFICATIONS_SECTION_ID = "auth/flipboard/curator/notifications";
    private static final String PREF_KEY = "account_store";

    /**
     * Posted on hiddenItemEvents; muteAuthors posts one with a null item and a zero resource id.
     */
    public static class HiddenItemEvent {
        public final FeedItem item;
        public final int messageResId;

        public HiddenItemEvent(FeedItem item, int messageResId) {
            this.item = item;
            this.messageResId = messageResId;
        }
    }

    public enum ItemEventType {
        FLAGGED_ITEM, HIDDEN_ITEM
    }

    /**
     * Carries a flagged or hidden item on itemEvents.
     */
    public static class ItemEvent {
        public final ItemEventType type;
        public final FeedItem item;

        public ItemEvent(ItemEventType type, FeedItem item) {
            this.type = type;
            this.item = item;
        }
    }

    /** What is persisted. */
    private static class Data {
        String userId;
        boolean privateProfile;
        int likeCount;
        List<Account> accounts = new ArrayList<>();
        /**
         * Holds only the metas of followed sections; sections that were only opened are not
         * written, so they are gone after the next load.
         */
        List<SectionMeta> sections = new ArrayList<>();
        List<Magazine> magazines = new ArrayList<>();
        FlapNetwork.UserStateData state = new FlapNetwork.UserStateData();
    }

    public String userId;
    /**
     * The account whose service is "flipboard"; null means the user is a guest.
     */
    public Account account;
    public boolean privateProfile;
    public final TypedEventBus<HiddenItemEvent> hiddenItemEvents = new TypedEventBus<>();
    public final TypedEventBus<ItemEvent> itemEvents = new TypedEventBus<>();

    private final FlipboardManager manager;
    private final Gson gson = new Gson();
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Insertion-ordered by remote id; holds followed and merely opened sections alike.
     */
    private final Map<String, Section> sections = new LinkedHashMap<>();
    /** The ids of the sections the user follows; the others in sections were only opened. */
    private final Set<String> followed = new LinkedHashSet<>();
    private List<Magazine> magazines = new ArrayList<>();
    private FlapNetwork.UserStateData state = new FlapNetwork.UserStateData();
    private int likeCount;
    /**
     * Set only in load and not changed afterward.
     */
    private boolean existingUser;

    private AccountStore(FlipboardManager manager) {
        this.manager = manager;
    }

    /**
     * Returns an empty store when nothing was saved or the JSON parses to null; otherwise
     * existingUser is true only if the stored data had a user id.
     */
    static AccountStore load(FlipboardManager manager) {
        AccountStore store = new AccountStore(manager);
        String json = manager.getSharedPreferences().getString(PREF_KEY, null);
        if (json != null) {
            Data data = store.gson.fromJson(json, Data.class);
            if (data != null) {
                store.apply(data);
                store.existingUser = store.userId != null;
            }
        }
        return store;
    }

    /**
     * Replaces the scalars and accounts but only adds sections through followAll; missing
     * magazines or state become empty defaults.
     */
    private synchronized void apply(Data data) {
        userId = data.userId;
        privateProfile = data.privateProfile;
        likeCount = data.likeCount;
        accounts.clear();
        if (data.accounts != null) {
            accounts.addAll(data.accounts);
        }
        // Looked up after the list is filled, so it sees the stored accounts.
        account = findAccount("flipboard");
        followAll(data.sections);
        magazines = data.magazines != null ? data.magazines : new ArrayList<Magazine>();
        state = data.state != null ? data.state : new FlapNetwork.UserStateData();
    }

    /** Loads the user from the content API and merges it in. */
    public void refreshFromServer() {
        // Runs on the IO scheduler; an unsuccessful response or an error leaves the store
        // unchanged.
        manager.getFlapClient().getClient().currentUser()
                .subscribeOn(Schedulers.io())
                .subscribe(user -> {
                    if (user.success) {
                        merge(user);
                    }
                }, error -> {
                });
    }

    /** Takes over the user the server sent; fires FLIPBOARD_ACCOUNT_CREATED when the app account appears. */
    void merge(FlapNetwork.UserData user) {
        // hadAccount is read in the same lock as the update, so the event at the end fires only on
        // a change from no app account to one, e.g. a guest whose new account list contains a
        // "flipboard" entry.
        boolean hadAccount;
        synchronized (this) {
            hadAccount = account != null;
            userId = user.userId;
            privateProfile = user.privateProfile;
            // A null list keeps the current accounts and account; magazines and state behave the
            // same way.
            if (user.accounts != null) {
                accounts.clear();
                accounts.addAll(user.accounts);
                account = findAccount("flipboard");
            }
            // Sections are only added: ones the server no longer lists stay followed.
            followAll(user.sections);
            if (user.magazines != null) {
                magazines = user.magazines;
            }
            if (user.state != null) {
                state = user.state;
            }
        }
        // Saved before observers are told, so the persisted copy already holds the new account
        // when they run.
        save();
        if (!hadAccount && account != null) {
            manager.notifyObservers(FlipboardManager.EventType.FLIPBOARD_ACCOUNT_CREATED, account);
        }
    }

    /**
     * A meta whose id is already known keeps its existing Section object but is still marked
     * followed; null metas and metas without a remoteid are skipped.
     */
    private void followAll(List<SectionMeta> metas) {
        if (metas != null) {
            for (SectionMeta meta : metas) {
                if (meta != null && meta.remoteid != null && !sections.containsKey(meta.remoteid)) {
                    Section section = new Section();
                    section.meta = meta;
                    section.boardId = meta.boardId;
                    sections.put(meta.remoteid, section);
                }
                if (meta != null && meta.remoteid != null) {
                    followed.add(meta.remoteid);
                }
            }
        }
    }

    /**
     * Returns the first account whose service equals serviceId; an account with a null service
     * never matches.
     */
    private Account findAccount(String serviceId) {
        for (Account a : accounts) {
            if (serviceId.equals(a.service)) {
                return a;
            }
        }
        return null;
    }

    /**
     * A copy, so callers can iterate while the store changes.
     */
    public synchronized List<Account> getAccounts() {
        return new ArrayList<>(accounts);
    }

    public synchronized Account getAccount(String serviceId) {
        return serviceId == null ? null : findAccount(serviceId);
    }

    /** Signs out of the service: removed here and on the server. */
    public void removeAccount(String accountId) {
        synchronized (this) {
            // Looked up by service, so removing the "flipboard" account also clears account and
            // makes the user a guest.
            Account removed = findAccount(accountId);
            if (removed == null) {
                return;
            }
            accounts.remove(removed);
            if (removed == account) {
                account = null;
            }
        }
        // Local state is saved before the server logout starts; its result and errors are ignored
        // and observers are told at once.
        save();
        manager.getFlapClient().getClient().logoutService(accountId)
                .subscribeOn(Schedulers.io())
                .subscribe(r -> {
                }, e -> {
                });
        manager.notifyObservers(FlipboardManager.EventType.ACCOUNT_REMOVED, accountId);
    }

    public synchronized Section getSection(String remoteId) {
        return sections.get(remoteId);
    }

    /** Keeps the section for this run, so that its id finds it; it is not followed. */
    public synchronized void addSection(Section section) {
        // Replaces any section stored under the same id; the followed set is untouched.
        sections.put(section.meta.remoteid, section);
    }

    /** Adds the section to the ones the user follows. */
    public Section follow(Section section) {
        synchronized (this) {
            sections.put(section.meta.remoteid, section);
            followed.add(section.meta.remoteid);
        }
        save();
        return section;
    }

    /** Finds the section or creates and keeps it, without following it. */
    public Section getSectionById(String remoteId, String title, String feedType, String service, String imageUrl) {
        Section section = getSection(remoteId);
        if (section == null) {
            // A null service defaults to "flipboard".
            section = new Section(remoteId, title, feedType, service != null ? service : "flipboard", imageUrl, false);
            addSection(section);
        }
        return section;
    }

    public Section getSectionForLink(FeedSectionLink link) {
        return getSectionById(link.remoteid, link.title, link.feedType, link.service, null);
    }

    public Section getNotificationsSection() {
        // Guests get null, so no notifications section is created for them.
        if (isGuest()) {
            return null;
        }
        return getSectionById(NOTIFICATIONS_SECTION_ID, null, "notifications", "flipboard", null);
    }

    /** The sections the user follows. */
    public synchronized List<Section> getSections() {
        // Order follows the followed set, i.e. the order in which sections were first followed or
        // loaded.
        List<Section> list = new ArrayList<>();
        for (String id : followed) {
            list.add(sections.get(id));
        }
        return list;
    }

    public synchronized List<Magazine> getMagazines() {
        // Returns the list itself, which merge may later swap for another.
        return magazines;
    }

    public synchronized boolean isGuest() {
        return account == null;
    }

    public synchronized boolean hasUser() {
        return userId != null;
    }

    /** A user that was already stored on this device before this start. */
    public boolean isExistingUser() {
        return existingUser;
    }

    /** True when one of the user's magazines has this magazine target. */
    public synchronized boolean isContributor(String magazineTarget) {
        // Matches on the magazines' remoteid; a null target is never a contributor.
        if (magazineTarget == null) {
            return false;
        }
        for (Magazine magazine : magazines) {
            if (magazineTarget.equals(magazine.remoteid)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isHidden(FeedItem item) {
        // An item is hidden if its source URL was hidden, its source domain is muted, or a
        // muted-author entry matches it.
        if (state.hiddenUrls != null && item.getSourceURL() != null && state.hiddenUrls.contains(item.getSourceURL())) {
            return true;
        }
        if (state.mutedDomains != null && item.getSourceDomain() != null && state.mutedDomains.contains(item.getSourceDomain())) {
            return true;
        }
        if (state.mutedAuthors != null) {
            for (UserState.MutedAuthor author : state.mutedAuthors) {
                // An author matches by username or by author ID; an entry with a null service
                // applies to every service, otherwise it must equal the item's service. E.g. an
                // entry with authorID "42" and no service hides items by author ID "42" on any
                // service.
                if ((item.getAuthorUsername() != null && item.getAuthorUsername().equals(author.authorUsername)
                        || item.getAuthorID() != null && item.getAuthorID().equals(author.authorID))
                        && (author.serviceName == null || author.serviceName.equals(item.getService()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void hideItemBySourceUrl(FeedItem item) {
        synchronized (this) {
            // The list is created even when the URL is null; save and sync still run then.
            if (state.hiddenUrls == null) {
                state.hiddenUrls = new ArrayList<>();
            }
            if (item.getSourceURL() != null && !state.hiddenUrls.contains(item.getSourceURL())) {
                state.hiddenUrls.add(item.getSourceURL());
            }
        }
        save();
        syncUserState(false);
    }

    public void muteSourceDomain(String domain) {
        synchronized (this) {
            if (state.mutedDomains == null) {
                state.mutedDomains = new ArrayList<>();
            }
            if (!state.mutedDomains.contains(domain)) {
                state.mutedDomains.add(domain);
            }
        }
        save();
        syncUserState(false);
    }

    public void muteAuthors(List<UserState.MutedAuthor> authors) {
        synchronized (this) {
            if (state.mutedAuthors == null) {
                state.mutedAuthors = new ArrayList<>();
            }
            // Appended as given, with no duplicate check.
            state.mutedAuthors.addAll(authors);
        }
        save();
        syncUserState(false);
        // The muted authors' items leave the open feeds at once.
        hiddenItemEvents.post(new HiddenItemEvent(null, 0));
    }

    public synchronized String getReadLaterServiceId() {
        // Returns the service of the first account flagged readLater, or null.
        for (Account a : accounts) {
            if (a.readLater) {
                return a.service;
            }
        }
        return null;
    }

    public void onLikeChanged(boolean liked) {
        synchronized (this) {
            // Clamped at zero: unliking at a count of 0 leaves 0, not -1.
            likeCount = Math.max(0, likeCount + (liked ? 1 : -1));
        }
        save();
    }

    public void notifyChanged() {
        // Only persists the current fields.
        save();
    }

    /** Sends mutes and hidden items to the server and keeps the state it answers with. Blocks when wait is true. */
    public void syncUserState(boolean wait) {
        FlapNetwork.UserStateData sent;
        synchronized (this) {
            // Takes the current state reference under the lock; the network call and the answer's
            // handling run outside it.
            sent = state;
        }
        rx.Observable<FlapNetwork.UserStateData> call = manager.getFlapClient().getClient().syncUserState(sent);
        rx.functions.Action1<FlapNetwork.UserStateData> keep = answer -> {
            synchronized (this) {
                // The answer replaces the whole local state object.
                state = answer;
            }
            save();
        };
        if (wait) {
            // Runs on the caller's thread; toBlocking().single() throws if the call fails or does
            // not emit exactly one value.
            keep.call(call.toBlocking().single());
        } else {
            // In the background variant, failures are dropped and state stays as it was.
            call.subscribeOn(Schedulers.io()).subscribe(keep, e -> {
            });
        }
    }

    public void save() {
        Data data = new Data();
        synchronized (this) {
            data.userId = userId;
            data.privateProfile = privateProfile;
            data.likeCount = likeCount;
            data.accounts = new ArrayList<>(accounts);
            // Each followed id has a Section in the map, since followAll and follow always add to
            // both.
            for (String id : followed) {
                data.sections.add(sections.get(id).meta);
            }
            data.magazines = new ArrayList<>(magazines);
            // The state object is stored by reference, not copied; Gson serializes it after the
            // lock is released.
            data.state = state;
        }
        SharedPreferences.Editor editor = manager.getSharedPreferences().edit();
        // apply() writes in the background; the in-memory fields stay the source of truth for this
        // run.
        editor.putString(PREF_KEY, gson.toJson(data)).apply();
    }
}
