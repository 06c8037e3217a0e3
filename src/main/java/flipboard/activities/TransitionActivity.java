package flipboard.activities;

import android.os.Bundle;

import flipboard.app.R;

/**
 * An activity that slides in when it opens and out when it closes.
 */
public abstract class TransitionActivity extends ArticleHost {

    protected void initState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.slide_in_from_end, R.anim.fade_out);
        }
    }

    public void closeActivity() {
        finish();
        applyExitTransition();
    }
}
