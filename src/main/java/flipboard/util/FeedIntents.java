/*
 * Static builders that put screen-specific extras on intents and start the app's activities, some
 * directly from an activity and others through start, which adds the new-task flag for
 * non-activity contexts. openSection and openSectionLink first make sure the account store holds
 * the section, then open it by id; savePreference writes one setting into the app's shared
 * preferences.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.CommentsActivity;
import flipboard.activities.ContributorsActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.SettingsActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.AccountStore;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Builds and starts the intents that open the app's screens.
 */
public final class FeedIntents {

    private FeedIntents() {
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from an application or service context requires
        // FLAG_ACTIVITY_NEW_TASK; from an activity it stays in the current task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Intent createSectionIntent(Context context, String sectionId, String navFrom) {
        Intent intent = new Intent(context, SectionActivity.class);
        // "sid" and "flipboard_nav_from" are the same extra keys the other builders in this class
        // use for a section id and the navigation source.
        intent.putExtra("sid", sectionId);
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    /**
     * Opens a section, keeping it for this run (without following it) if it is not known.
     */
    public static void openSection(Context context, Section section, String navFrom) {
        AccountStore accountStore = FlipboardManager.getInstance().getAccountStore();
        String sectionId = section.meta.getRemoteid();
        // Adds the section only if the store has none with that id, so an existing entry is kept,
        // not replaced; the screen is then given just the id. section and its meta must be
        // non-null.
        if (accountStore.getSection(sectionId) == null) {
            accountStore.addSection(section);
        }
        start(context, createSectionIntent(context, sectionId, navFrom));
    }

    public static void openSectionLink(Context context, FeedSectionLink link, String navFrom) {
        // The store maps the link to a Section, which openSection then adds if needed and opens.
        openSection(context, FlipboardManager.getInstance().getAccountStore().getSectionForLink(link), navFrom);
    }

    public static void openSocialCard(Activity activity, Section section, FeedItem item, String navFrom,
                                      boolean showKeyboard, boolean showPreview, String fromUser) {
        Intent intent = CommentsActivity.createIntent(activity, section, item, navFrom);
        intent.putExtra("show_keyboard", showKeyboard);
        intent.putExtra("show_preview", showPreview);
        intent.putExtra("from_user", fromUser);
        // Started directly on the activity, so no new-task flag is involved.
        activity.startActivity(intent);
    }

    public static void openFlipboardLogin(Activity activity, String navFrom) {
        // The two login entries differ only in the boolean flag and nav source passed to
        // AccountLoginActivity.start; save-account always reports "save_account".
        AccountLoginActivity.start(activity, true, navFrom);
    }

    public static void startSaveAccount(Activity activity) {
        AccountLoginActivity.start(activity, false, "save_account");
    }

    public static Intent createItemIntent(Context context, String itemId, String sectionId, boolean fromBriefing,
                                          boolean showComments, String navFrom) {
        // Only the section id, item id and nav source go on the intent, and the caller starts it.
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("sid", sectionId);
        intent.putExtra("extra_current_item", itemId);
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    /**
     * The people list of the account's service.
     */
    public static void openFindFriends(Context context, Account account, String navFrom) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        // Without an account the list is for the "flipboard" service id.
        intent.putExtra("key_account_id", account != null ? account.getService() : "flipboard");
        intent.putExtra("key_pagekey", "findFriends");
        // The title is resolved now from the given context's resources and passed as a plain
        // string.
        intent.putExtra("key_title", context.getString(R.string.find_people_to_follow_button));
        intent.putExtra("flipboard_nav_from", navFrom);
        start(context, intent);
    }

    public static void openSettings(Context context, int page, String navFrom) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("extra_settings_page", page);
        intent.putExtra("flipboard_nav_from", navFrom);
        start(context, intent);
    }

    public static void openContributors(Context context, String sectionId, String navFrom) {
        Intent intent = new Intent(context, ContributorsActivity.class);
        intent.putExtra("sid", sectionId);
        intent.putExtra("flipboard_nav_from", navFrom);
        start(context, intent);
    }

    /**
     * Stores option {@code value} of the setting named {@code prefKey}; "pref_widget_updates" is
     * stored under "widget_updates" (as a string, like a list preference).
     */
    public static void savePreference(Context context, int value, String prefKey) {
        // Any "pref_" prefix is removed: prefKey "pref_widget_updates" with value 2 stores "2"
        // under "widget_updates", while a key without the prefix is used as is. apply() writes
        // asynchronously.
        String key = prefKey.startsWith("pref_") ? prefKey.substring("pref_".length()) : prefKey;
        FlipboardManager.getInstance().getSharedPreferences().edit().putString(key, String.valueOf(value)).apply();
    }
}
