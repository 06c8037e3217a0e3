/*
 * Gives fragments their hosting activity as an ArticleHost, or null when detached or hosted by
 * another kind of activity.
 */
package flipboard.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragments.
 */
public abstract class FlipboardFragment extends Fragment {

    public ArticleHost getArticleHost() {
        FragmentActivity activity = getActivity();
        return activity instanceof ArticleHost ? (ArticleHost) activity : null;
    }
}
