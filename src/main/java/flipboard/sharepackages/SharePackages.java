package flipboard.sharepackages;

import android.content.Intent;

import java.util.concurrent.Callable;

import flipboard.activities.ArticleHost;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import rx.Observable;

/**
 * Shares an item to another app as plain text.
 */
public class SharePackages {

    /** Fills the intent with the item's title and URL and starts it when subscribed; emits the intent. */
    public static Observable<Intent> share(final Intent intent, final ArticleHost activity, final Section section,
                                           final FeedItem item, final String navFrom) {
        return Observable.fromCallable(new Callable<Intent>() {
            @Override
            public Intent call() {
                String title = item.getPrimaryItem().getTitle();
                String url = item.getPrimaryItem().getSourceURL() != null ? item.getPrimaryItem().getSourceURL() : item.getSourceURL();
                if (title != null) intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, title != null ? title + " " + url : url);
                activity.startActivity(intent);
                return intent;
            }
        });
    }
}
