/*
 * Builds in code the sheet for flipping a feed item into one of the user's magazines: a white
 * vertical panel with the item's title above a list of magazine titles. The magazines are read
 * from the account store when the sheet is constructed, so the list shows the store as it was at
 * that moment. Tapping a row sends a flip request on the io scheduler and handles the answer on
 * the main thread. Success calls the flip listener; anything else shows a generic error toast. The
 * caller shows contentView and sets dismissListener, which dismiss() calls.
 */
package flipboard.gui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.ArticleHost;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The "flip into a magazine" sheet: lists the user's magazines; picking one flips the item into it.
 */
public class FlipSheet {

    public interface FlipListener {
        void onFlipped();
    }

    public interface DismissListener {
        void onDismiss();
    }

    public final View contentView;
    public DismissListener dismissListener;

    private final ArticleHost activity;
    private final Section section;
    private final FeedItem item;
    private final String navFrom;
    private final FlipListener flipListener;
    /**
     * Kept in the same order as the adapter's names, so a clicked row position indexes the
     * matching magazine directly.
     */
    private final List<Magazine> magazines = new ArrayList<>();

    public FlipSheet(ArticleHost activity, Section section, FeedItem item, String navFrom, FlipListener flipListener) {
        this.activity = activity;
        this.section = section;
        this.item = item;
        this.navFrom = navFrom;
        this.flipListener = flipListener;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(android.graphics.Color.WHITE);
        TextView title = new TextView(activity);
        // The title shown belongs to the primary item, the same item whose URL and id get flipped.
        title.setText(item.getPrimaryItem().getTitle());
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.container_margin);
        title.setPadding(padding, padding, padding, padding);
        root.addView(title);

        List<String> names = new ArrayList<>();
        // A null list from the account store leaves both lists empty, which gives an empty sheet
        // rather than a crash.
        List<Magazine> userMagazines = FlipboardManager.getInstance().getAccountStore().getMagazines();
        if (userMagazines != null) {
            for (Magazine magazine : userMagazines) {
                magazines.add(magazine);
                names.add(magazine.title);
            }
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                flipInto(magazines.get(position));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView = root;
    }

    void flipInto(Magazine magazine) {
        FeedItem primary = item.getPrimaryItem();
        // The section id sent is null when the sheet was opened without a section; navFrom is
        // passed through unchanged.
        FlipboardManager.getInstance().getFlapClient().getClient()
                .flipItem(magazine.remoteid, primary.getSourceURL(), primary.getId(), section != null ? section.meta.getRemoteid() : null, navFrom)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<FlipboardBaseResponse>() {
                    @Override
                    public void call(FlipboardBaseResponse response) {
                        // A response that arrives but reports success as false gets the same
                        // generic message as a network error.
                        if (response.success) {
                            flipListener.onFlipped();
                        } else {
                            Toaster.showError(activity, activity.getString(R.string.flip_error_generic));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toaster.showError(activity, activity.getString(R.string.flip_error_generic));
                    }
                });
    }

    /**
     * Does nothing when no dismiss listener is set; the sheet itself holds no window to close.
     */
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
