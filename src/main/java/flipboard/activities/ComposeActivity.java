/*
 * Hosts a ComposeFragment under a toolbar and asks for confirmation before leaving when the
 * fragment reports unsaved changes. onCreate adds the fragment with the intent extras on first
 * creation and finds it again by the "compose" tag after recreation. send forwards to it. Back and
 * up navigation both go through showClearConfirmDialog when changes are unsaved. finish reports
 * time on screen for the fragment's usage target and returns RESULT_OK.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.res.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogCallback;
import flipboard.gui.section.ItemViewTimeEvent;
import flipboard.gui.section.SectionViewUsageTracker;

public class ComposeActivity extends ArticleHost {

    FLToolbar toolbar;
    ComposeFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ComposeActivity");
        // When already finishing, super gets a null state and setup is skipped; fragment stays
        // null, which every later method checks.
        if (isFinishing() || finishOnCreate) {
            super.onCreate(null);
            return;
        }
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.background_light);
        setContentView(R.layout.fragment_container_with_toolbar);

        toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);

        toolbar.getStyled().setShowUpButton(true);

        if (savedInstanceState == null) {
            fragment = new ComposeFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "compose").commit();
        } else {
            fragment = (ComposeFragment) getSupportFragmentManager().findFragmentByTag("compose");
        }
    }

    /**
     * Forwards to the fragment; it does nothing before the fragment exists.
     */
    public void send(View v) {
        if (fragment != null) {
            fragment.send();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment != null && fragment.hasUnsavedChanges()) {
            showClearConfirmDialog(new Runnable() {
                @Override
                public final void run() {
                    ComposeActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onUpNavigation() {
        // If launched from the app this behaves like back. Otherwise it opens the launch screen
        // with CLEAR_TOP and SINGLE_TOP, which brings an existing instance forward.
        final Runnable launch = new Runnable() {
            @Override
            public void run() {
                if (launchedFromApp) {
                    ComposeActivity.super.onBackPressed();
                } else {
                    Intent home = LaunchActivity.createIntent(ComposeActivity.this);
                    home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchActivity(home);
                }
            }
        };

        if (fragment != null && fragment.hasUnsavedChanges()) {
            showClearConfirmDialog(launch);
        } else {
            launch.run();
        }
    }

    /**
     * onConfirm runs only on the positive button; the negative button has no callback.
     */
    void showClearConfirmDialog(final Runnable onConfirm) {
        final AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(R.string.compose_clear_title);
        dialog.setMessage(R.string.compose_clear_msg);
        dialog.setNegativeButton(R.string.cancel_button);
        dialog.setPositiveButton(R.string.ok_button);
        dialog.callback = new DialogCallback() {
            @Override
            public final void onPositive(android.support.v4.app.DialogFragment dialogFragment) {
                onConfirm.run();
            }
        };
        dialog.show(getSupportFragmentManager(), "data_loss");
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        // Elapsed time is the stored activeDuration plus the current resumed stretch when
        // resumedAt > 0. For example, 4000 + 1500 = 5500 ms.
        long elapsedTime = activeDuration;
        if (resumedAt > 0) {
            elapsedTime += System.currentTimeMillis() - resumedAt;
        }
        if (fragment != null && fragment.usageTarget != null) {
            SectionViewUsageTracker.bus.post(new ItemViewTimeEvent(fragment.usageTarget, elapsedTime, fragment.args().getString("extra_section_id")));
        }
        // Always RESULT_OK with an empty intent, whether or not anything was sent.
        setResult(RESULT_OK, result);
        super.finish();
    }

    @Override
    public final String getPageName() {
        return "compose";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ComposeActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ComposeActivity");
        super.onStart();
    }
}
