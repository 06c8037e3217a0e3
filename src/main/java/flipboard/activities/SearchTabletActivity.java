/*
 * Hosts an FLSearchView on tablets and feeds launch intents into it. Both onCreate and onNewIntent
 * hand the intent to handleIntent. That method acts only when the "search_requested" extra is
 * true: a "search_term" fills the query, and without one the search field takes focus. The view's
 * state is saved and restored with the activity bundle and released in onDestroy. Back presses go
 * to the view first.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.gui.FLSearchView;
import flipboard.res.R;

public class SearchTabletActivity extends TransitionActivity {
    protected FLSearchView searchView;

    @Override
    protected void onCreate(Bundle bundle) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.SearchTabletActivity");
        super.onCreate(bundle);
        this.setContentView(R.layout.search_tablet);
        this.searchView = (FLSearchView)this.findViewById(R.id.search_view);
        this.initState(bundle);
        this.handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running instance is handled like the first one, so a repeated
        // search request updates the existing view.
        this.handleIntent(intent);
    }

    @Override
    protected final void applyExitTransition() {
        this.overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    public void onBackPressed() {
        // The search view gets the first chance to consume back. The activity closes only when the
        // view returns false.
        if (!this.searchView.handleBackPressed()) {
            this.closeActivity();
        }
    }

    public void onClickOutside(View view) {
        this.closeActivity();
    }

    @Override
    public final void closeActivity() {
        // overridePendingTransition is called right after finish so the exit uses these animations
        // instead of the default ones.
        this.finish();
        this.overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.searchView.saveState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.searchView.restoreState(bundle);
    }

    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing extras bundle or a false "search_requested" flag leaves the view untouched.
        if (extras != null && extras.getBoolean("search_requested")) {
            String searchTerm = extras.getString("search_term");
            if (searchTerm != null) {
                this.searchView.setSearchQuery(searchTerm);
            } else {
                this.searchView.requestSearchFocus();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is released after super.onDestroy, once the activity has been torn down.
        this.searchView.release();
    }

    @Override
    public final String getPageName() {
        return "search_tablet";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.SearchTabletActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.SearchTabletActivity");
        super.onStart();
    }

}
