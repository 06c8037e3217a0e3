/*
 * Adapter that feeds a ListView of notification rows. setNotifications replaces the rows and
 * triggers a redraw. getView builds one of two kinds of view. Feed-item rows get a recycled
 * avatar-and-text layout, whose views are reached through a RowHolder stored as the view's tag.
 * The "more" and "shared with you" rows share a plain centred label. Binding the "more" row also
 * asks the notifications section to fetch its next page.
 */
package flipboard.gui.notifications;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.ArticleHost;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.SectionFetcher;
import flipboard.util.ImageLoader;

/**
 * List adapter of notification rows: author avatar and text for items, a single label for the
 * trailing "more" and "shared with you" rows.
 */
public class NotificationsAdapter extends BaseAdapter {

    private final ArticleHost activity;
    private List<NotificationItem> notifications = new ArrayList<>();

    public NotificationsAdapter(ArticleHost activity) {
        this.activity = activity;
    }

    public void setNotifications(List<NotificationItem> notifications) {
        // Copies the list, so later changes to the caller's list don't reach the adapter until
        // this is called again.
        this.notifications = new ArrayList<>(notifications);
        notifyDataSetChanged();
    }

    public NotificationItem getNotification(int position) {
        return notifications.get(position);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across setNotifications calls.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is the item row and type 1 is the label used by both the "more" and "shared with
        // you" kinds. This lets ListView hand back a matching convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return notifications.get(position).type == NotificationItem.TYPE_ITEM ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationItem notification = notifications.get(position);
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        if (notification.type != NotificationItem.TYPE_ITEM) {
            // Label rows only ever recycle a TextView, which only label rows produce.
            TextView label = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            label.setGravity(Gravity.CENTER);
            label.setPadding(pad, pad, pad, pad);
            label.setText(notification.type == NotificationItem.TYPE_MORE ? R.string.loading : R.string.shared_with_you);
            if (notification.type == NotificationItem.TYPE_MORE) {
                // This runs every time the "more" row is bound, which usually happens when it
                // scrolls into view. Reaching the end of the list is what requests the next page.
                SectionFetcher.fetchMore(FlipboardManager.getInstance().getAccountStore().getNotificationsSection());
            }
            return label;
        }
        RowHolder holder;
        // An item row is reused only when its tag is a RowHolder, which RowHolder sets on its own
        // row.
        if (convertView != null && convertView.getTag() instanceof RowHolder) {
            holder = (RowHolder) convertView.getTag();
        } else {
            holder = new RowHolder(activity, pad);
        }
        FeedItem item = notification.feedItem;
        String author = item.getAuthorDisplayName();
        String text = item.getPlainText();
        if (TextUtils.isEmpty(text)) {
            text = item.getTitle();
        }
        // Example: author "Ann" with no plain text and title "Hi" gives "Ann Hi". With no author,
        // the text or title is shown alone.
        holder.text.setText(TextUtils.isEmpty(author) ? text : author + (TextUtils.isEmpty(text) ? "" : " " + text));
        // Clears the previous avatar first, so a recycled row doesn't show another person's
        // picture while the new one loads or when there is none.
        holder.avatar.setImageDrawable(null);
        if (item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
            ImageLoader.with(activity).load(item.getAuthorImage()).circle().into(holder.avatar);
        }
        return holder.row;
    }

    private static class RowHolder {
        final LinearLayout row;
        final ImageView avatar;
        final TextView text;

        RowHolder(ArticleHost activity, int pad) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            // The avatar is three times the padding, which is 36dp with the 12dp padding.
            int size = pad * 3;
            avatar = new ImageView(activity);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(avatar, new LinearLayout.LayoutParams(size, size));
            text = new TextView(activity);
            text.setPadding(pad, 0, 0, 0);
            // Zero width with weight 1 makes the text take whatever width remains after the
            // avatar.
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.setTag(this);
        }
    }
}
