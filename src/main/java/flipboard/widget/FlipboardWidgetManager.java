/*
 * Holds the process-wide state behind the home-screen widgets: the lazily loaded "coverstories"
 * section, a list of displayable items built from it, per-widget positions, and a repeating alarm
 * that asks each provider to update. getSection must run first, since it loads the section,
 * registers this manager as its observer and builds the list. Each later END_UPDATE from the
 * section rebuilds the list and broadcasts an update to every widget of both providers.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.toolbox.SectionUpdateListener;
import flipboard.util.Log;
import rx.Observable;

/**
 * State shared by the home-screen widgets: the section they show, its items, each widget's position, and the
 * periodic refresh alarm.
 */
public class FlipboardWidgetManager implements SectionUpdateListener {

    public static final Log LOG = Log.getLog("widget");
    static final String WIDGET_SECTION_ID = "coverstories";
    /**
     * Both widget providers; alarms, broadcasts and hasWidgets all go through every entry here.
     */
    private static final Class<?>[] PROVIDERS = {FlipboardWidgetSmall.class, FlipboardWidgetMedium.class};
    private static FlipboardWidgetManager instance;

    public static class WidgetItem {
        public FeedItem item;
        public FeedItem sharedItem;
        public String imageUrl;
        public String avatarUrl;

        WidgetItem(FeedItem feedItem) {
            item = feedItem.getPrimaryItem();
            // sharedItem holds the original feed item only when getPrimaryItem returned a
            // different object; otherwise it is null.
            sharedItem = item != feedItem ? feedItem : null;
        }

        /** Emits this item once its image and avatar URLs are known. */
        public Observable<WidgetItem> load() {
            // fromCallable is lazy, so the URLs stay null until something subscribes.
            return Observable.fromCallable(() -> {
                Image image = item.getAvailableImage();
                imageUrl = image != null ? image.getLargestUrl() : null;
                Image avatar = item.getAuthorImage();
                avatarUrl = avatar != null ? avatar.getSmallestUrl() : null;
                return this;
            });
        }
    }

    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Values are indices into items; rebuildItems resets any that fall out of range to 0.
     */
    public final SparseIntArray positions = new SparseIntArray();
    /**
     * Copy-on-write, so an iteration in progress sees a snapshot rather than the clear-then-addAll
     * in rebuildItems.
     */
    public final List<WidgetItem> items = new CopyOnWriteArrayList<>();
    public boolean waitingForNetwork;
    private Section section;

    private FlipboardWidgetManager(Context context) {
        this.context = context;
        this.prefs = FlipboardManager.getInstance().getSharedPreferences();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, built on the
     * application context.
     */
    public static synchronized FlipboardWidgetManager getInstance() {
        if (instance == null) {
            instance = new FlipboardWidgetManager(FlipboardManager.getInstance().getAppContext());
        }
        return instance;
    }

    private static int[] widgetIds(Context context, Class<?> provider) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
    }

    public static boolean hasWidgets() {
        Context context = FlipboardManager.getInstance().getAppContext();
        for (Class<?> provider : PROVIDERS) {
            if (widgetIds(context, provider).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** Minutes between refreshes, from the "widget_updates" preference; "0", the first option (saved when paging), is hourly. */
    private int updateMinutes() {
        try {
            // The preference is stored as a string: "30" gives 30 minutes, while "0" or a negative
            // value falls back to 60.
            int minutes = Integer.parseInt(prefs.getString("widget_updates", "60"));
            return minutes > 0 ? minutes : 60;
        } catch (RuntimeException e) {
            // A value stored as an int makes getString throw ClassCastException; it is then read
            // with getInt, defaulting to 60.
            return prefs.getInt("widget_updates", 60);
        }
    }

    /** Sets the repeating refresh alarm for each widget provider, or cancels it when there are no widgets or no interval. */
    public void updateSchedule() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean active = hasWidgets() && updateMinutes() > 0;
        for (Class<?> provider : PROVIDERS) {
            Intent intent = new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds(context, provider));
            // Using the provider's class-name hash as the request code gives each provider its own
            // PendingIntent, so cancel finds the same one; FLAG_UPDATE_CURRENT refreshes the
            // widget-id extra.
            PendingIntent pending = PendingIntent.getBroadcast(context, provider.getName().hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (active) {
                // Converts minutes to milliseconds, so 60 gives 3,600,000. The first alarm fires
                // one interval from now, and RTC does not wake the device.
                long interval = updateMinutes() * 60_000L;
                alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pending);
            } else {
                alarms.cancel(pending);
            }
        }
    }

    /** The section the widgets show; loaded from storage, fetched when empty. */
    public synchronized Section getSection() {
        if (section == null) {
            section = FlipboardManager.getInstance().getAccountStore().getSectionById(WIDGET_SECTION_ID, null, null, null, null);
            section.addObserver(this);
            section.ensureItemsLoaded();
            rebuildItems();
            // A network fetch starts only when the stored items are empty and the device is
            // online.
            if (section.items.isEmpty() && FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                SectionLoader.load(section, 0);
            }
        }
        return section;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public void onSectionUpdate(Object source, Object key, Object extra) {
        if (key == Section.UpdateState.END_UPDATE) {
            rebuildItems();
            for (Class<?> provider : PROVIDERS) {
                context.sendBroadcast(new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds(context, provider)));
            }
        }
    }

    private synchronized void rebuildItems() {
        List<WidgetItem> fresh = new ArrayList<>();
        for (FeedItem feedItem : section.items) {
            // Section covers are skipped, as are items whose primary item has no image.
            if (!feedItem.isSectionCover() && feedItem.getPrimaryItem().hasImage()) {
                fresh.add(new WidgetItem(feedItem));
            }
        }
        for (WidgetItem item : fresh) {
            // With no scheduler set, subscribe runs each callable on this thread, so the URLs are
            // filled before the new list is published.
            item.load().subscribe();
        }
        items.clear();
        items.addAll(fresh);
        // Positions past the new end are reset: with 5 items a position of 7 becomes 0, and with
        // no items every position becomes 0.
        for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i) >= items.size()) {
                positions.put(positions.keyAt(i), 0);
            }
        }
    }
}
