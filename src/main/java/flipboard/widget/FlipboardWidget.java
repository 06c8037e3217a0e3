/*
 * Runs a home-screen widget that shows one feed item at a time, with previous and next paging. The
 * provider turns the paging broadcasts into the standard update action and records the direction
 * in itemSelection. For each widget id it then starts UpdateService with that id, the concrete
 * provider class name and the selection. The service builds a new provider subclass by reflection,
 * moves the widget manager's stored position for the id, loads the item's image and avatar, fills
 * the subclass's RemoteViews with text, images and click intents, and pushes them to
 * AppWidgetManager. With no signed-in user, no items or no network it shows the subclass's sample
 * or loading layout instead; a shared pending count stops the service once every started update
 * has finished.
 */
package flipboard.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import rx.Observable;

import flipboard.activities.ArticleHost;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.AccountStore;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.rx.FeedSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FeedIntents;
import flipboard.util.ImageLoader;
import flipboard.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class FlipboardWidget extends AppWidgetProvider {
    /**
     * One logger shared by the provider and the nested UpdateService, so provider and service
     * messages for a widget id can be read together.
     */
    static Log LOG = Log.getLog("widget");

    /**
     * Shared by every call to formatTime; "hh" with "a" gives a 12-hour clock with an AM/PM
     * marker, in the default locale and time zone at class load.
     */
    private static final SimpleDateFormat dateTimeFormat;
    private static final SimpleDateFormat timeFormat;
    static {
        dateTimeFormat = new SimpleDateFormat("EEE hh:mm a");
        timeFormat = new SimpleDateFormat("hh:mm a");
    }

    /**
     * The system makes a new receiver object for each broadcast, and UpdateService makes another
     * by reflection, so the hash code in this log tells those short-lived instances apart.
     */
    public FlipboardWidget() {
        LOG.info("FlipboardWidget: 0x%x", hashCode());
    }

    /**
     * Subclass layout with no item content; createSampleViews builds on it.
     */
    abstract RemoteViews createBaseViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Subclass layout that UpdateService fills with the current item's title, images, author lines
     * and click intents.
     */
    abstract RemoteViews createItemViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Subclass layout showing only the logo; createLoadingViews builds on it.
     */
    abstract RemoteViews createLogoViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    @Override
    public void onEnabled(Context context) {
        LOG.info("onEnabled");
        super.onEnabled(context);
        // A widget of this kind now exists, so the manager's refresh schedule is recomputed.
        FlipboardWidgetManager.getInstance().updateSchedule();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        // Each id gets its own service start; the catch inside the loop means one failing id does
        // not stop the remaining ids from being updated.
        for (int i = 0; i < ids.length; ++i) {
            try {
                int id = ids[i];
                LOG.info("onUpdate, i=%d/%d, id=%d", i, ids.length, id);

                Intent serviceIntent = new Intent(context, UpdateService.class);
                serviceIntent.putExtra("id", id);
                serviceIntent.putExtra("widget", getClass().getName());
                // itemSelection was set by onReceive on this same receiver instance just before
                // super.onReceive dispatched here, so the paging direction travels to the service
                // as an extra.
                serviceIntent.putExtra(EXTRA_NAME_ITEM_SELECTION, itemSelection);
                context.startService(serviceIntent);

                LOG.info("onUpdated %d", id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        LOG.info("onUpdateOptions, id=%d", appWidgetId);
        Intent serviceIntent = new Intent(context, UpdateService.class);
        serviceIntent.putExtra("id", appWidgetId);
        serviceIntent.putExtra("widget", getClass().getName());
        // A resize always asks for the current item (ITEM_SELECTION_LAUNCH) rather than paging, so
        // the widget redraws what it already shows at its new size.
        serviceIntent.putExtra(EXTRA_NAME_ITEM_SELECTION, ITEM_SELECTION_LAUNCH);
        context.startService(serviceIntent);

        LOG.info("onUpdated %d", appWidgetId);
    }

    /**
     * Actions of the broadcasts sent by the chevron buttons; onReceive rewrites them to the
     * standard update action.
     */
    private static final String ACTION_NEXT_ITEM = "action_next_item";
    private static final String ACTION_PREVIOUS_ITEM = "action_previous_item";

    private static final String EXTRA_NAME_ITEM_SELECTION = "item_selection";
    /**
     * Values of the "item_selection" extra: keep the current item, step back one, or step forward
     * one.
     */
    private static final int ITEM_SELECTION_LAUNCH = 0;
    private static final int ITEM_SELECTION_PREVIOUS = 1;
    private static final int ITEM_SELECTION_NEXT = 2;
    /**
     * Set in onReceive and read in onUpdate within one broadcast; because each broadcast gets a
     * fresh receiver object, it does not carry over between broadcasts.
     */
    int itemSelection;

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.info("onReceived, %s", intent);

        String action = intent.getAction();
        // A null action fails all three equals checks, so the string switch below never sees null
        // and cannot throw on it.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) ||
                ACTION_NEXT_ITEM.equals(action) ||
                ACTION_PREVIOUS_ITEM.equals(action)) {

            // Rewriting the action lets AppWidgetProvider.onReceive route chevron taps to
            // onUpdate, taking the ids from the EXTRA_APPWIDGET_IDS extra that the chevron intents
            // carry; the switch still uses the local copy of the original action.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            switch (action) {
                case ACTION_NEXT_ITEM:
                    itemSelection = ITEM_SELECTION_NEXT;
                    break;
                case ACTION_PREVIOUS_ITEM:
                    itemSelection = ITEM_SELECTION_PREVIOUS;
                    break;
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                default:
                    itemSelection = ITEM_SELECTION_LAUNCH;
                    break;
            }

            // When the user pages through items, set the widget refresh interval unless one was already chosen.
            if (itemSelection != ITEM_SELECTION_LAUNCH) {
                FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
                FlipboardWidgetManager.LOG.info("trySetWidgetRefreshInterval");
                // Only acts when at least one widget exists and prefs has no "widget_updates"
                // entry; it then stores 0 through FeedIntents.savePreference.
                if (FlipboardWidgetManager.hasWidgets() && !manager.prefs.contains("widget_updates")) {
                    FeedIntents.savePreference(manager.context, 0, "pref_widget_updates");
                }
            }
        }

        // Must come after itemSelection is set, because this call is what invokes onUpdate, which
        // copies the field into the service intents.
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context) {
        LOG.info("onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LOG.info("onDeleted, n=%d", appWidgetIds.length);
        for (int i = 0; i < appWidgetIds.length; ++i) {
            LOG.info("appWidgetIds[%d]=%d", i, appWidgetIds[i]);
        }

        // After the base handling, the schedule is recomputed because the number of placed widgets
        // has changed.
        super.onDeleted(context, appWidgetIds);

        FlipboardWidgetManager.getInstance().updateSchedule();
    }

    /**
     * Integer size classes returned by getWidgetSize, numbered 1 to 4.
     */
    public static final class WidgetSize {
        private static final int[] SIZES;

        public static final int SMALL;
        public static final int MEDIUM;
        public static final int WIDE;
        public static final int LARGE;

        static {
            // Each constant is assigned inside the array initializer, so SIZES holds {1, 2, 3, 4}
            // in the same order as the constants.
            SIZES = new int[]{SMALL = 1, MEDIUM = 2, WIDE = 3, LARGE = 4};
        }
    }

    /**
     * Shown while an item is expected but not yet available; the logo opens the app. Callers are
     * the update service when the network is up but no item is ready, and the paging case with an
     * empty item list.
     */
    final RemoteViews createLoadingViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = createLogoViews(context, appWidgetManager, appWidgetId);

        int widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        // WIDE has no string of its own and is reported as "medium", like MEDIUM.
        String sz = widgetSize == WidgetSize.SMALL ? "small" :
                widgetSize == WidgetSize.LARGE ? "large" : "medium";

        Intent launchIntent = LaunchActivity.createIntent(context);
        // A timestamped action makes each launch intent unique under Intent.filterEquals, so the
        // system does not merge it with an older PendingIntent that has different extras.
        launchIntent.setAction("launch" + System.currentTimeMillis());
        launchIntent.putExtra("appWidgetIds", new int[]{appWidgetId});
        launchIntent.putExtra("launch_from", "widget");
        launchIntent.putExtra(ArticleHost.EXTRA_WIDGET_SIZE, sz);
        launchIntent.putExtra(ArticleHost.EXTRA_WIDGET_TAP_TARGET, "logo");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // When the manager asks for it, the app opens at page index 1 instead of its first page.
        if (FlipboardManager.getInstance().shouldOpenSecondPage()) {
            launchIntent.putExtra("extra_start_page_index", 1);
        }
        // Request code appWidgetId keeps one PendingIntent per widget; FLAG_ONE_SHOT lets it fire
        // only once, so a second tap before the next update does nothing.
        views.setOnClickPendingIntent(R.id.logo, PendingIntent.getActivity(
                context, appWidgetId, launchIntent, PendingIntent.FLAG_ONE_SHOT));

        return views;
    }

    /**
     * Shown to signed-out or guest users, when offline, or when there are no items; a tap anywhere
     * on the widget opens the app's launch screen, and the tagline and tap arrow are made visible.
     */
    final RemoteViews createSampleViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = createBaseViews(context, appWidgetManager, appWidgetId);

        Intent launchIntent = new Intent(context, LaunchActivity.class);
        launchIntent.setAction("launch" + System.currentTimeMillis());
        launchIntent.putExtra("appWidgetIds", new int[]{appWidgetId});
        launchIntent.putExtra("launch_from", "widget");

        int widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        String sz = widgetSize == WidgetSize.SMALL ? "small" :
                widgetSize == WidgetSize.LARGE ? "large" : "medium";
        launchIntent.putExtra(ArticleHost.EXTRA_WIDGET_SIZE, sz);
        launchIntent.putExtra(ArticleHost.EXTRA_WIDGET_TAP_TARGET, "sample");
        // Request code 0 and no flags, so every widget's whole-widget tap goes through one shared
        // PendingIntent slot; the unique action still keeps intents apart.
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(
                context, 0, launchIntent, 0));
        views.setViewVisibility(R.id.tagline, View.VISIBLE);
        views.setViewVisibility(R.id.tap_arrow, View.VISIBLE);
        return views;
    }

    abstract boolean isSupported();

    /**
     * Picks a size class from the widget's minimum size in dp reported by the launcher. Examples:
     * 400x450 gives LARGE; 320x250 gives WIDE; 250x150 gives MEDIUM; 250x100 gives SMALL. A
     * missing key reads as 0, so empty options give height 0 and SMALL.
     */
    public static int getWidgetSize(AppWidgetManager manager, int appWidgetId) {
        // MEDIUM is the fallback when the options bundle is null or no rule below matches.
        int widgetSize = WidgetSize.MEDIUM;

        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        if (options != null) {
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String model = Build.MODEL.toLowerCase();
            // For manufacturer "sony" with a model starting "c660" or "c650", WIDE is used
            // whatever sizes the options report.
            if (manufacturer.equals("sony") && (model.startsWith("c660") || model.startsWith("c650"))) {
                widgetSize = WidgetSize.WIDE;
            } else if (width > 380 && height > 420) {
                widgetSize = WidgetSize.LARGE;
            } else if (width > 300 && height > 200) {
                widgetSize = WidgetSize.WIDE;
            } else if (height < 130) {
                widgetSize = WidgetSize.SMALL;
            }
        }
        return widgetSize;
    }

    /**
     * Started service that does the slow part of an update off the receiver: image loading and
     * view filling. It runs one update per start command and stops when the count reaches zero.
     */
    public static class UpdateService extends Service {
        /**
         * Number of start commands whose update has not yet reached finishUpdate; it is changed
         * only while holding this object's lock.
         */
        int pendingUpdates;

        @Override
        public void onCreate() {
            LOG.info("UpdateService.onCreate 0x%x", hashCode());
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            synchronized (this) {
                // Counted before any work, so the finishUpdate call that each path ends with, in
                // the observable or in the catch, has a matching increment.
                ++pendingUpdates;
            }

            // -1 if the extra is missing; the widget class name comes from the provider's
            // getClass, so it names the concrete subclass.
            final int id = intent.getIntExtra("id", -1);
            String widget = intent.getStringExtra("widget");
            final int itemSelection = intent.getIntExtra(EXTRA_NAME_ITEM_SELECTION, ITEM_SELECTION_LAUNCH);

            try {
                // Needs a public no-argument constructor on the subclass; a missing or wrong class
                // name throws here and lands in the Throwable catch, which still calls
                // finishUpdate.
                final FlipboardWidget w = (FlipboardWidget) Class.forName(widget).newInstance();

                LOG.info("UpdateService.onStartCommand, intent=%s, flags=%d, startId=%d, id=%d, count=%d, widget=%s",
                        intent, flags, startId, id, pendingUpdates, widget);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                final FlipboardWidgetManager wm = FlipboardWidgetManager.getInstance();
                LOG.info("updating: %d, %s", id, w.getClass().getName());

                // Each paging tap is logged as a usage event, with the size class as the type and
                // "next" or "previous" as the target id.
                if (itemSelection == ITEM_SELECTION_NEXT || itemSelection == ITEM_SELECTION_PREVIOUS) {
                    int widgetSize = getWidgetSize(appWidgetManager, id);
                    String sz = widgetSize == WidgetSize.SMALL ? "small" :
                            widgetSize == WidgetSize.LARGE ? "large" : "medium";
                    String itemSelectionEventStr = itemSelection == ITEM_SELECTION_NEXT ? "next" : "previous";
                    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.widget)
                            .set(UsageEvent.CommonEventData.type, sz)
                            .set(UsageEvent.CommonEventData.target_id, itemSelectionEventStr)
                            .submit();
                }

                // Stays null when no item observable is built; later the null is replaced by an
                // empty observable, so finishUpdate still runs.
                Observable<FlipboardWidgetManager.WidgetItem> getNewWidgetItemSequence = null;
                AccountStore accountStore = FlipboardManager.getInstance().getAccountStore();
                // Signed-out and guest users get the sample layout and no item loading.
                if (!accountStore.hasUser() || accountStore.isGuest()) {
                    LOG.info("no user");
                    RemoteViews views = w.createSampleViews(this, appWidgetManager, id);
                    appWidgetManager.updateAppWidget(id, views);
                } else {
                    final Section section = wm.getSection();
                    if (section != null) {
                        LOG.info("section %s, items=%d", section, section.items.size());
                    }

                    if (wm.hasItems()) {
                        final FlipboardWidgetManager.WidgetItem existingItem;
                        if (wm.hasItems()) {
                            // Position of the item this widget shows, an index into wm.items kept
                            // per widget id by the manager.
                            int position = wm.positions.get(id);
                            existingItem = wm.items.get(position);
                            FlipboardWidgetManager.LOG.info("Getting Item %d for widget-%d: %s", position, id, existingItem.item.getTitle());
                        } else {
                            existingItem = null;
                        }

                        // A plain refresh re-renders the stored item directly, without calling
                        // load() on it.
                        if (existingItem != null && itemSelection == ITEM_SELECTION_LAUNCH) {
                            getNewWidgetItemSequence = Observable.just(existingItem);
                        } else {
                            switch (itemSelection) {
                                case ITEM_SELECTION_LAUNCH:
                                    LOG.info("onUpdateWidget wanted to use the current item when the current item was null");
                                    break;
                                case ITEM_SELECTION_NEXT:
                                    if (!wm.items.isEmpty()) {
                                        int currentPosition = wm.positions.get(id);
                                        // Wraps forward: with 5 items and position 4, (4 + 1) % 5
                                        // gives 0.
                                        int newPosition = (currentPosition + 1) % wm.items.size();
                                        // The new position is stored before the item loads, so a
                                        // later tap steps on from it even if this load fails.
                                        wm.positions.put(id, newPosition);
                                        FlipboardWidgetManager.WidgetItem newItem = wm.items.get(newPosition);
                                        FlipboardWidgetManager.LOG.info("Getting NEXT Item at pos %d for widget-%d: %s", newPosition, id, newItem.item.getTitle());
                                        getNewWidgetItemSequence = newItem.load();
                                    } else {
                                        getNewWidgetItemSequence = Observable.empty();
                                    }
                                    break;
                                case ITEM_SELECTION_PREVIOUS:
                                    if (!wm.items.isEmpty()) {
                                        int currentPosition = wm.positions.get(id);
                                        // Wraps backward: at position 0 this gives -1, which
                                        // becomes size - 1, e.g. 4 for 5 items.
                                        int newPosition = (currentPosition - 1);
                                        if (newPosition < 0) {
                                            newPosition = wm.items.size() - 1;
                                        }
                                        wm.positions.put(id, newPosition);
                                        FlipboardWidgetManager.WidgetItem newItem = wm.items.get(newPosition);
                                        FlipboardWidgetManager.LOG.info("Getting PREVIOUS Item at pos %d for widget-%d: %s", newPosition, id, newItem.item.getTitle());
                                        getNewWidgetItemSequence = newItem.load();
                                    } else {
                                        getNewWidgetItemSequence = Observable.empty();
                                    }
                                    break;
                                default:
                                    LOG.info("onUpdateWidget:itemSelection was set to in invalid value: %d", itemSelection);
                                    break;
                            }
                        }

                        if (getNewWidgetItemSequence != null) {
                            // One RemoteViews object is built here; the lambdas below fill it and
                            // then push that same object.
                            final RemoteViews views = w.createItemViews(this, appWidgetManager, id);
                            getNewWidgetItemSequence = getNewWidgetItemSequence.flatMap(widgetItem -> {
                                final FeedItem item = widgetItem.item;
                                final FeedItem sharedItem = widgetItem.sharedItem;
                                LOG.info("setItem: %s", item != null && item.getId() != null ? item.getId() : "null");

                                // The item image is fetched at screen size in pixels; the avatar
                                // at a fixed 64x64.
                                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                Observable<Bitmap> image = ImageLoader.with(UpdateService.this).load(widgetItem.imageUrl)
                                        .asBitmap().fetch(displayMetrics.widthPixels, displayMetrics.heightPixels);
                                // Without an avatar URL a single null is emitted, so the zip below
                                // still pairs it with the image.
                                Observable<Bitmap> avatar = widgetItem.avatarUrl != null ?
                                        ImageLoader.with(UpdateService.this).load(widgetItem.avatarUrl).asBitmap().fetch(64, 64) :
                                        Observable.just(null);

                                // The zip waits for both bitmaps; after 30 seconds, or on any load
                                // error, onErrorResumeNext swaps in a two-slot array of nulls, so
                                // the widget still renders with placeholder image and avatar.
                                return Observable.zip(image, avatar, (imageBitmap, avatarBitmap) -> {
                                    return new Bitmap[]{imageBitmap, avatarBitmap};
                                }).timeout(30000L, TimeUnit.MILLISECONDS).onErrorResumeNext(timeout -> {
                                    LOG.info("Timeout loading image: %s", w.getClass().getName());
                                    return Observable.just(new Bitmap[2]);
                                }).map(bitmaps -> {
                                    // Either bitmap may be null, from a failed or timed-out load
                                    // or from a missing avatar URL.
                                    Bitmap image1 = bitmaps[0];
                                    Bitmap avatar1 = bitmaps[1];

                                    // Size is read again at render time, so a resize during image
                                    // loading is reflected.
                                    int widgetSize = getWidgetSize(appWidgetManager, id);
                                    if (widgetSize != WidgetSize.SMALL) {
                                        // Flip button
                                        AccountStore accountStore1 = FlipboardManager.getInstance().getAccountStore();
                                        // The flip button appears only for non-small widgets and
                                        // only when the account has at least one magazine.
                                        if (accountStore1.getMagazines() == null || accountStore1.getMagazines().isEmpty()) {
                                            views.setViewVisibility(R.id.flipit, View.GONE);
                                        } else {
                                            Intent shareIntent = new Intent(UpdateService.this, ShareActivity.class);
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getSourceURL());
                                            if (section != null) {
                                                shareIntent.putExtra("extra_section_id", section.meta.getRemoteid());
                                            }
                                            shareIntent.putExtra("flipboard.extra.navigating.from", "widget");
                                            shareIntent.putExtra("flipboard.extra.magazine.share.item.section.id", item.getSectionID());
                                            shareIntent.putExtra("flipboard.extra.magazine.share.item.partner.id", item.getPartnerID());
                                            views.setViewVisibility(R.id.flipit, View.VISIBLE);
                                            // Request code id with FLAG_UPDATE_CURRENT gives each
                                            // widget its own share PendingIntent and refreshes its
                                            // extras to the current item's.
                                            views.setOnClickPendingIntent(R.id.flipit, PendingIntent.getActivity(
                                                    UpdateService.this, id, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                                        }
                                    }

                                    views.setTextViewText(R.id.title, item.getTitle() == null ? "" : item.getTitle());
                                    if (widgetSize == WidgetSize.LARGE) {
                                        // Only LARGE widgets show the list of section authors.
                                        views.setTextViewText(R.id.list, getAuthorList(section, UpdateService.this));
                                    }
                                    String sz = widgetSize == WidgetSize.SMALL ? "small" :
                                            widgetSize == WidgetSize.LARGE ? "large" : "medium";

                                    // A loaded image brings the logo, both chevrons and a logo tap
                                    // that opens the app; without one, only the logo drawable and
                                    // a dark gray image are set, and no logo tap is set here.
                                    if (image1 != null) {
                                        int resid = widgetSize == WidgetSize.SMALL ? R.drawable.widget_logo_small_selector : R.drawable.widget_logo_selector;
                                        views.setImageViewResource(R.id.logo, resid);
                                        views.setImageViewResource(R.id.widget_chevron_next, R.drawable.widget_chevron_selector);
                                        views.setImageViewResource(R.id.widget_chevron_previous, R.drawable.widget_chevron_previous_selector);

                                        views.setImageViewBitmap(R.id.image, image1);
                                        Intent launchIntent = LaunchActivity.createIntent(UpdateService.this);
                                        launchIntent.setAction("launch" + System.currentTimeMillis());
                                        launchIntent.putExtra("appWidgetIds", new int[]{id});
                                        launchIntent.putExtra("launch_from", "widget");
                                        launchIntent.putExtra(ArticleHost.EXTRA_WIDGET_SIZE, sz);
                                        launchIntent.putExtra(ArticleHost.EXTRA_WIDGET_TAP_TARGET, "logo");
                                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        if (FlipboardManager.getInstance().shouldOpenSecondPage()) {
                                            launchIntent.putExtra("extra_start_page_index", 1);
                                        }
                                        // Request code 0 and flags 0: all widgets share this slot,
                                        // and the unique timestamped action keeps the intents
                                        // distinct.
                                        views.setOnClickPendingIntent(R.id.logo, PendingIntent.getActivity(
                                                UpdateService.this, 0, launchIntent, 0));
                                    } else {
                                        LOG.info("image not found: %s", image1);

                                        int resid = widgetSize == WidgetSize.SMALL ? R.drawable.widget_logo_small_selector : R.drawable.widget_logo_selector;
                                        views.setImageViewResource(R.id.logo, resid);
                                        views.setImageViewResource(R.id.image, R.color.gray_dark);
                                    }

                                    if (avatar1 != null) {
                                        views.setImageViewBitmap(R.id.avatar, avatar1);
                                    } else {
                                        views.setImageViewResource(R.id.avatar, R.drawable.icon_profile_down);
                                    }

                                    if (item.getAuthorDisplayName() != null) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append(item.getAuthorDisplayName());
                                        if (item.getSourceURL() != null) {
                                            sb.append(", ");
                                            String host = UrlUtil.getHost(item.getSourceURL());
                                            if (host.startsWith("www.")) {
                                                host = host.substring(4);
                                            }
                                            sb.append(host);
                                        }
                                        views.setTextViewText(R.id.author, sb.toString());

                                        // The referrer line is "shared by" text plus the share
                                        // time; when the sharer has neither display name nor
                                        // username it is just the time.
                                        if (sharedItem != null) {
                                            sb = new StringBuilder();
                                            if (sharedItem.getAuthorDisplayName() != null) {
                                                sb.append(StringUtil.format(
                                                        getString(R.string.shared_by_format), sharedItem.getAuthorDisplayName()));
                                            } else if (sharedItem.getAuthorUsername() != null) {
                                                sb.append(StringUtil.format(
                                                        getString(R.string.shared_by_format), sharedItem.getAuthorUsername()));
                                            }

                                            if (sb.length() > 0) {
                                                sb.append(", ");
                                            }
                                            // getDateCreated is treated as seconds and scaled to
                                            // milliseconds for Date; the 1000L keeps the product
                                            // in long arithmetic, so 1000 becomes 1,000,000 ms.
                                            sb.append(formatTime(sharedItem.getDateCreated() * 1000L));
                                            views.setTextViewText(R.id.referrer, sb.toString());
                                        } else {
                                            views.setTextViewText(R.id.referrer,
                                                    formatTime(item.getDateCreated() * 1000L));
                                        }
                                    } else if (sharedItem != null) {
                                        StringBuilder sb = new StringBuilder();
                                        if (sharedItem.getAuthorDisplayName() != null) {
                                            sb.append(sharedItem.getAuthorDisplayName());
                                        } else if (sharedItem.getAuthorUsername() != null) {
                                            sb.append(sharedItem.getAuthorUsername());
                                        }

                                        if (sb.length() > 0) {
                                            sb.append(", ");
                                        }

                                        sb.append(formatTime(sharedItem.getDateCreated() * 1000L));
                                        views.setTextViewText(R.id.referrer, sb.toString());

                                        // When the shared text equals the item title, the title
                                        // slot is emptied and the text goes to the author line, so
                                        // the same text is not shown twice.
                                        if (item.getTitle() != null && item.getTitle().equals(sharedItem.getText())) {
                                            w.isSupported();
                                            views.setTextViewText(R.id.title,  "");
                                            views.setTextViewText(R.id.author, item.getTitle());
                                        } else if (sharedItem.getText() != null) {
                                            views.setTextViewText(R.id.author, sharedItem.getText());
                                        } else {
                                            views.setTextViewText(R.id.author, "");
                                        }
                                    } else {
                                        // No author and no sharer: the author line is cleared and
                                        // the referrer line shows only the item's time.
                                        views.setTextViewText(R.id.author, "");
                                        views.setTextViewText(R.id.referrer, formatTime(item.getDateCreated() * 1000L));
                                    }

                                    // Whole-widget tap opens this item within the section, marked
                                    // as coming from the widget and tagged with the "main" tap
                                    // target.
                                    Intent launchIntent = FeedIntents.createItemIntent(
                                            UpdateService.this, item.getId(), section.meta.getRemoteid(), false, false, "widget");
                                    launchIntent.setAction("launch" + System.currentTimeMillis());
                                    launchIntent.putExtra("appWidgetIds", new int[]{id});
                                    launchIntent.putExtra("extra_opened_from_widget", true);
                                    launchIntent.putExtra(ArticleHost.EXTRA_WIDGET_SIZE, sz);
                                    launchIntent.putExtra(ArticleHost.EXTRA_WIDGET_TAP_TARGET, "main");
                                    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent in the
                                    // shared request-code-0 slot before making this one.
                                    views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(
                                            UpdateService.this, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                                    // Chevron taps are broadcasts to the same provider class;
                                    // onReceive maps the action to a paging direction and then to
                                    // an update of this single id.
                                    Intent prevIntent = new Intent(UpdateService.this, w.getClass());
                                    prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
                                    prevIntent.setAction(ACTION_PREVIOUS_ITEM);
                                    // The previous and next intents share request code id but
                                    // differ in action, so they stay separate one-shot
                                    // PendingIntents.
                                    views.setOnClickPendingIntent(R.id.widget_chevron_previous, PendingIntent.getBroadcast(
                                            UpdateService.this, id, prevIntent, PendingIntent.FLAG_ONE_SHOT));
                                    Intent nextIntent = new Intent(UpdateService.this, w.getClass());
                                    nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
                                    nextIntent.setAction(ACTION_NEXT_ITEM);
                                    views.setOnClickPendingIntent(R.id.widget_chevron_next, PendingIntent.getBroadcast(
                                            UpdateService.this, id, nextIntent, PendingIntent.FLAG_ONE_SHOT));

                                    // The item is passed on to the next step, which pushes the
                                    // filled views.
                                    return widgetItem;
                                });
                            }).flatMap(widgetItem -> {
                                // Push the filled-in views to the widget
                                appWidgetManager.updateAppWidget(id, views);
                                return Observable.just(widgetItem);
                            });
                        } else {
                            LOG.info("no item found: network=%s", FlipboardManager.getInstance().getNetworkManager().isConnected());
                        }

                        if (existingItem == null) { // No item available yet
                            RemoteViews views;
                            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) { // Network available
                                LOG.info("creating loading views");
                                views = w.createLoadingViews(this, appWidgetManager, id);
                            } else { // No network available
                                LOG.info("creating sample views");
                                views = w.createSampleViews(this, appWidgetManager, id);
                            }
                            appWidgetManager.updateAppWidget(id, views);
                            // Records whether the widget is waiting for the network, so the
                            // manager can tell that this widget still needs an item.
                            wm.waitingForNetwork = !FlipboardManager.getInstance().getNetworkManager().isConnected();
                        }
                    } else {
                        LOG.info("Widget updated but widget items not available");
                        RemoteViews views;
                        // With no items, a plain refresh gets the sample layout, but a paging tap
                        // gets the loading layout.
                        if (itemSelection != ITEM_SELECTION_NEXT && itemSelection != ITEM_SELECTION_PREVIOUS) {
                            LOG.info("creating sample views");
                            views = w.createSampleViews(this, appWidgetManager, id);
                        } else {
                            LOG.info("creating loading views");
                            views = w.createLoadingViews(this, appWidgetManager, id);
                        }
                        appWidgetManager.updateAppWidget(id, views);
                        wm.waitingForNetwork = !FlipboardManager.getInstance().getNetworkManager().isConnected();
                    }
                }

                LOG.info("updated: %d, %s", id, w.getClass().getName());

                // Every path joins here: a null sequence becomes empty, so doOnTerminate calls
                // finishUpdate on completion or error.
                Observable<FlipboardWidgetManager.WidgetItem> finalObservable = ((getNewWidgetItemSequence == null) ? Observable.<FlipboardWidgetManager.WidgetItem>empty() : getNewWidgetItemSequence)
                        .observeOn(FlipboardManager.getInstance().getNetworkManager().getScheduler("Widget images"))
                        .doOnTerminate(() -> finishUpdate());

                finalObservable.subscribe(new FeedSubscriber());
            } catch (Throwable t) {
                Log.main.error(t);
                finishUpdate();
            }
            // START_NOT_STICKY: if the process is killed, the system does not restart the service,
            // so no call with a null intent is made for a restart.
            return Service.START_NOT_STICKY;
        }

        /**
         * Ends one update. The decrement is posted to the UI thread and done under the lock; with
         * two starts the count goes 2, then 1, then 0, and only at 0 does stopSelf run.
         */
        final void finishUpdate() {
            // The count logged here is the value before this update's decrement.
            LOG.info("UpdateService.done, count=%d", pendingUpdates);
            FlipboardManager.getInstance().runOnUiThread(() -> {
                synchronized (UpdateService.this) {
                    if (--pendingUpdates == 0) {
                        LOG.info("UpdateService.done, stopping");
                        stopSelf();
                    }
                }
            });
        }

        @Override
        public IBinder onBind(Intent intent) {
            LOG.info("UpdateService.onBind: %s", intent);
            return null;
        }

        @Override
        public void onDestroy() {
            LOG.info("UpdateService.onDestroy 0x%x", hashCode());
        }
    }

    /**
     * Collects upper-cased author names from the section's items, skipping items whose primary
     * item has no author, and stops after five names. The first four are joined with newlines, and
     * a fifth name adds one more line with the "and more" string.
     */
    static String getAuthorList(Section section, Context context) {
        List<String> l = new ArrayList<String>();
        // Makes sure the section's items are loaded before they are read.
        section.ensureItemsLoaded();
        for (FeedItem item: section.items) {
            String author = item.getPrimaryItem().getAuthorDisplayName();
            if (author != null) {
                l.add(author.toUpperCase());
            }
            // A fifth name is kept only to show there are more than four; it is never printed.
            if (l.size() == 5) {
                break;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = Math.min(4, l.size()); i < n; ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(l.get(i));
        }

        // Example: six named authors gives l of size 5, so the output is four names and then the
        // "and more" line; exactly four names gives just those four lines.
        if (l.size() > 4) {
            sb.append('\n');
            sb.append(context.getResources().getString(R.string.cover_stories_provenance_and_more));
        }

        return sb.toString();
    }

    /**
     * Turns epoch milliseconds into display text, using the default time zone for both the day
     * comparison and the formatting.
     */
    static String formatTime(long time) {
        Date today = new Date();
        Date when = new Date(time);
        String date;
        // When the day differs from today's, the weekday is included, e.g. "Tue 09:15 PM";
        // otherwise only the time is shown, e.g. "09:15 PM".
        if (today.getDate() != when.getDate() || today.getMonth() != when.getMonth() || today.getYear() != when.getYear()) {
            // SimpleDateFormat is not thread-safe and both formats are shared statics, so each
            // format call holds that format's own lock.
            synchronized (dateTimeFormat) {
                date = dateTimeFormat.format(when);
            }
        } else {
            synchronized (timeFormat) {
                date = timeFormat.format(when);
            }
        }

        return date;
    }
}
