/*
 * Static UI helpers: picking a layout direction from a language list, setting a view's selected
 * and enabled flags, opening URLs, web views and login screens through intents, and showing an
 * undo snackbar. The intent helpers fall back to the application context when no activity is given
 * and then add FLAG_ACTIVITY_NEW_TASK, which Android requires to start an activity from a
 * non-activity context.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ArticleHost;
import flipboard.activities.DetailActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.service.FlipboardManager;

/**
 * UI helpers around text, links and login.
 */
public class StringUtils {

    /** View.LAYOUT_DIRECTION_RTL for right-to-left languages, else LAYOUT_DIRECTION_LTR. */
    public static int getTextDirection(String language) {
        if (TextUtils.isEmpty(language)) return View.LAYOUT_DIRECTION_LTR;
        // Only the first entry of a comma-separated list counts, so "ar, en" gives "ar", which is
        // right-to-left; a null or empty language has already returned LTR.
        String first = language.split(",")[0].trim();
        return TextUtils.getLayoutDirectionFromLocale(new Locale(first)) == View.LAYOUT_DIRECTION_RTL
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    public static void setViewEnabled(View view, boolean selected, boolean disabled) {
        view.setSelected(selected);
        // The flag is inverted, so disabled=true leaves the view not enabled.
        view.setEnabled(!disabled);
    }

    public static void openUrl(Context context, String url, String navFrom) {
        // A null URL does nothing, so Uri.parse is never reached with null.
        if (url == null) return;
        Context ctx = context != null ? context : FlipboardManager.getInstance().getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (navFrom != null) intent.putExtra("nav_from", navFrom);
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void openInWebView(ArticleHost host, String url, String sectionId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), host, DetailActivity.class);
        if (sectionId != null) intent.putExtra("sid", sectionId);
        host.startActivity(intent);
    }

    public static void showHiddenItemBanner(View contentView, ArticleHost host, @StringRes int message, View.OnClickListener undoListener) {
        if (contentView == null) return;
        Snackbar snackbar = Snackbar.make(contentView, message, Snackbar.LENGTH_LONG);
        // The undo action, labeled with the platform's cancel string, is added only when a
        // listener is given.
        if (undoListener != null) snackbar.setAction(android.R.string.cancel, undoListener);
        snackbar.show();
    }

    /**
     * Starts the login for the service: the app's own account screen for "flipboard", the
     * service login screen otherwise. Without an activity the screen opens in a new task.
     */
    public static void startLogin(Activity activity, String navFrom, String service, boolean login) {
        // With an activity, "flipboard" goes through AccountLoginActivity.start; without one, the
        // same screen is built by hand below so that the new-task flag can be added.
        if ("flipboard".equals(service) && activity != null) {
            AccountLoginActivity.start(activity, login, navFrom);
            return;
        }
        Context ctx = activity != null ? activity : FlipboardManager.getInstance().getAppContext();
        Intent intent;
        if ("flipboard".equals(service)) {
            intent = new Intent(ctx, AccountLoginActivity.class);
            intent.putExtra("login", login);
            intent.putExtra("nav_from", navFrom);
        } else {
            // Every other service uses ServiceLoginActivity and is told not to open the section
            // after signing in.
            intent = new Intent(ctx, ServiceLoginActivity.class);
            intent.putExtra("service", service);
            intent.putExtra("viewSectionAfterSuccess", false);
            intent.putExtra("extra_usage_login_opened_from", navFrom);
        }
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
