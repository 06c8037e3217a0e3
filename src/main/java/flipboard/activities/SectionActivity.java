/*
 * Shows one section inside a SectionFragment, under a toolbar whose menu follows the section's
 * state. On first launch onCreate uses a layout with a bottom bar that swaps a swipe hint for a
 * save-account button once the user flips past page 0, and it remembers this in the
 * "has_swiped_in_section" preference. The section comes from the "sid" extra. The fragment is
 * either created new or found by its "section" tag after recreation. Clicks, activity results and
 * item queries are then forwarded to that fragment and its presenter.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.firebase.perf.metrics.AppStartTrace;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import flipboard.app.flipping.FlipMonitor;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.TopicCustomizeSheet;
import flipboard.gui.section.MagazineListFragment;
import flipboard.gui.section.LegalTextStyler;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SectionPresenter;
import flipboard.model.FeedItem;
import flipboard.service.AudioPlayer;
import flipboard.res.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.SectionUpdateListener;
import flipboard.toolbox.rx.FeedSubscriber;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.util.Callback;
import flipboard.util.FeedIntents;
import flipboard.util.SocialHelper;

import java.util.List;

public class SectionActivity extends FeedActivity {

    private TextView swipeHintView;
    private ViewSwitcher bottomBarFlipper;
    private View saveAccountButton;
    /**
     * Set when the save-account button is tapped, and cleared on every onResume.
     */
    boolean saveAccountClicked;
    /**
     * The fragment held in R.id.fragment_container under the tag "section". It stays null if
     * onCreate took the finishing path.
     */
    public SectionFragment sectionFragment;
    /**
     * Section change callbacks reach updateMenu through runOnUiThread because it touches toolbar
     * views. The listener is added in onCreate and removed in onDestroy.
     */
    private final SectionUpdateListener menuUpdater = (source, key, extra) -> runOnUiThread(this::updateMenu);

    /*
     * Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.SectionActivity");
        // super.onCreate must still run, but it gets null state so no saved fragments are
        // restored, and nothing else is built for an activity that is ending.
        if (isFinishing() || finishOnCreate) {
            super.onCreate(null);
        } else {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            showsSection = true;

            if (FlipboardManager.getInstance().isFirstLaunch()) {
                setContentView(R.layout.section_activity_view);
                saveAccountButton = this.findViewById(R.id.section_bottom_bar_save_account);
                swipeHintView = (TextView) this.findViewById(R.id.section_bottom_bar_swipe_hint);
                bottomBarFlipper = (ViewSwitcher) this.findViewById(R.id.section_bottom_bar_viewflipper);
                saveAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        FeedIntents.startSaveAccount(SectionActivity.this);
                        saveAccountClicked = true;
                    }
                });
                saveAccountButton.setBackground(LegalTextStyler.createBackground(ContextCompat.getColor(this, R.color.blue_dark)));

                if (!FlipboardManager.getInstance().isPhone()) {
                    swipeHintView.setText(R.string.first_launch_category_picker_keep_flipping_to_continue_tablet);
                }

                SharedPreferences sharedPreferences = FlipboardManager.getInstance().getSharedPreferences();
                // A ViewSwitcher with two children wraps around on showNext, so the current-view
                // check keeps an earlier swipe from toggling the bar back to the hint.
                if (sharedPreferences.getBoolean("has_swiped_in_section", false) && bottomBarFlipper.getCurrentView() != saveAccountButton) {
                    bottomBarFlipper.showNext();
                } else {
                    // Swap the swipe hint for the save-account button once the user has flipped past the first page
                    Observable stateEvents = FlipMonitor.events().filter(new Func1<FlipMonitor.FlipEvent, Boolean>() {
                        @Override
                        public final Boolean call(FlipMonitor.FlipEvent event) {
                            // Only flips about to complete and idle flips count, since these carry
                            // the page index the user is landing on.
                            return event.type == FlipMonitor.EventType.FLIP_WILL_COMPLETE || event.type == FlipMonitor.EventType.FLIPS_IDLE;
                        }
                    }).compose(LifecycleTransformers.bindToActivity(this)).subscribeOn(AndroidSchedulers.mainThread());
                    stateEvents.subscribe(new FeedSubscriber() {
                        @Override
                        public final void onNext(Object object) {
                            FlipMonitor.FlipEvent event = (FlipMonitor.FlipEvent) object;
                            // Example: flipping from page 0 to page 1 gives pageIndex 1. That
                            // shows the button, stores the flag and unsubscribes, so later flips
                            // cannot switch the bar back.
                            if (event.pageIndex > 0 && (bottomBarFlipper.getCurrentView() != saveAccountButton)) {
                                bottomBarFlipper.showNext();
                                FlipboardManager.getInstance().getSharedPreferences().edit().putBoolean("has_swiped_in_section", true).apply();
                                unsubscribe();
                            }
                        }
                    });
                }
            } else {
                setContentView(R.layout.fragment_container_with_toolbar);
            }
            currentSection = user.getSectionById(intent.getStringExtra("sid"), null, null, null, null);
            FLToolbar toolbar = getToolbar();
            if (toolbar != null) {
                toolbar.inflateMenu(R.menu.section_screen);
                toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
                // The observer and the menu are set up only when a toolbar exists.
                currentSection.addObserver(menuUpdater);
                updateMenu();
            }

            // On a fresh start a new fragment is added. After recreation the fragment manager has
            // already restored it, so it is looked up by tag rather than added a second time.
            if (savedInstanceState == null) {
                String sectionId = intent.getStringExtra("sid");
                String referringAppName = intent.getStringExtra("flipboard_nav_from");
                boolean launchedFromSamsung = getIntent().getBooleanExtra("extra_launched_from_samsung", false);
                // The fragment is treated as externally opened when the launch came from outside,
                // from a Samsung launch extra, or not from within the app.
                sectionFragment = SectionFragment.Companion.newInstance(sectionId, referringAppName, launchedFromExternal || launchedFromSamsung || !launchedFromApp);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, sectionFragment, "section").commit();
            } else {
                sectionFragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag("section");
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.SectionActivity");
        super.onResume();
        saveAccountClicked = false;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.SectionActivity");
        super.onStart();
        // When the intent asks for it, every other SectionActivity is finished after 300 ms. The
        // extra is then removed so a later onStart of this instance does not repeat the sweep.
        if (super.getIntent().getBooleanExtra("should_finish_other_section_activites", false)) {
            FlipboardManager.getInstance().postDelayed(300L, new Runnable() {
                @Override
                public final void run() {
                    ArticleHost.forEachActivity(SectionActivity.class, new Callback() {
                        @Override
                        public final void invoke(Object object) {
                            SectionActivity sectionActivity = (SectionActivity) object;
                            if (sectionActivity != SectionActivity.this) {
                                sectionActivity.finish();
                            }
                        }
                    });
                    getIntent().removeExtra("should_finish_other_section_activites");
                }
            });
        }
    }

    @Override
    protected final void recreateSection() {
        String sectionId = getSectionRemoteId();
        // The fragment is replaced with a new one for the same remote id, using "recreate" as the
        // referrer and the non-external flag.
        sectionFragment = SectionFragment.Companion.newInstance(sectionId, "recreate", false);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, sectionFragment, "section").commit();
    }

    @Override
    protected final String getSectionRemoteId() {
        Section section = null;
        // The id of the section loaded in the fragment's presenter is preferred. It falls back to
        // the superclass when there is no fragment or no section.
        if (this.sectionFragment != null) {
            section = sectionFragment.presenter.section;
        }
        if (section != null) {
            return section.meta.getRemoteid();
        }
        return super.getSectionRemoteId();
    }

    public void onPageboxClick(View pagebox) {
        // Pagebox clicks are ignored while interaction is blocked.
        if (!FlipboardManager.getInstance().isInteractionBlocked() && pagebox != null) {
            sectionFragment.presenter.onPageboxClick(pagebox);
        }
    }

    public void onComposeClicked(View view) {
        Intent intent = new Intent(this, ComposeActivity.class);
        if (currentSection != null) {
            intent.putExtra("extra_section_id", currentSection.meta.getRemoteid());
        }
        startActivity(intent);
    }

    public void onAudioControlClicked(View view) {
        // The view's tag must be a FeedItem. Its source URL starts playing before the player
        // screen opens.
        AudioPlayer.play(this, android.net.Uri.parse(((FeedItem) view.getTag()).getSourceURL()));
        startActivity(new Intent(this, AudioPlayerActivity.class));
    }

    @Override
    public final void onItemSelected(FeedItem item) {
        super.onItemSelected(item);
        SectionPresenter presenter = sectionFragment.presenter;
    }

    public void onSectionButton(View sectionButton) {
        SocialHelper.openDetailSection((FeedItem) sectionButton.getTag(), this, "item-album");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sectionFragment != null) {
            // Support fragments send requests with their index in the upper bits, so masking to
            // the low 16 bits recovers the fragment's own code. For example, 0x00020005 & 0xffff
            // gives 5.
            sectionFragment.handleActivityResult(requestCode & 0xffff, resultCode, data);
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean result;
        // Tablets open the separate tablet search screen and report the request as handled.
        if (FlipboardManager.getInstance().isTablet()) {
            this.startActivity(new Intent(this, SearchTabletActivity.class));
            result = true;
        } else {
            result = super.onSearchRequested();
        }
        return result;
    }

    public void onShareClicked(View shareButton) {
        // Share runs only when the tag is a FeedItem.
        if (shareButton.getTag() != null && (shareButton.getTag() instanceof FeedItem)) {
            SocialHelper.shareItem(this, (FeedItem) shareButton.getTag(), currentSection, "layout");
        }
    }

    /** Shows the menu items that apply to the section as it is now loaded. */
    void updateMenu() {
        Menu menu = getToolbar().getMenu();
        Section section = currentSection;
        // Search shows only on tablets, and topics only when the section has a board id.
        menu.findItem(R.id.section_open_search).setVisible(FlipboardManager.getInstance().isTablet());
        menu.findItem(R.id.section_topics).setVisible(section.boardId != null);
        // The block toggle appears only on profiles, and its title switches to unblock when the
        // author is already blocked.
        menu.findItem(R.id.section_block_user_toggle).setVisible(section.isProfile()).setTitle(getString(section.isBlockingAuthor()
                ? R.string.unblock_user_with_name : R.string.block_user_with_name, section.getAuthorName()));
        // && binds tighter than ||, so reporting shows for any profile or for a magazine that has
        // a cover item.
        menu.findItem(R.id.section_report_user).setVisible(section.isProfile() || section.isMagazine() && section.coverFeedItem != null);
    }

    boolean onMenuItemClick(MenuItem item) {
        Section section = currentSection;
        int id = item.getItemId();
        if (id == R.id.section_open_search) {
            onSearchRequested();
        } else if (id == R.id.section_compose) {
            onComposeClicked(null);
        } else if (id == R.id.section_magazines) {
            // The magazine list replaces the section fragment and goes on the back stack, so back
            // returns to the section.
            getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.fragment_container, MagazineListFragment.newInstance(section.meta.getRemoteid(), "section")).commit();
        } else if (id == R.id.section_topics) {
            bottomSheet.showWithSheetView(new TopicCustomizeSheet(section, this, bottomSheet, null, "section", () -> kotlin.Unit.INSTANCE).getView());
        } else if (id == R.id.section_block_user_toggle) {
            SocialHelper.blockUser(section, this);
        } else if (section.isProfile()) {
            SocialHelper.ReportHelper.confirmReportUser(this, section.meta.getUserid(), section.getAuthorName(), section);
        } else {
            SocialHelper.ReportHelper.confirmFlagItem(this, section, section.coverFeedItem, "inappropriate", false, null, null);
        }
        return true;
    }

    @Override
    public final String getPageName() {
        return "section";
    }

    @Override
    public final List<FeedItem> getFeedItems() {
        List<FeedItem> feedItems = null;
        if (sectionFragment != null) {
            // This returns null while no fragment exists.
            feedItems = SectionFragment.getItems();
        }
        return feedItems;
    }

    @Override
    protected void onDestroy() {
        if (this.currentSection != null) {
            // The listener and the menu observer are detached so the section stops calling back
            // into this destroyed activity.
            this.currentSection.listener = null;
            currentSection.removeObserver(menuUpdater);
        }
        super.onDestroy();
    }

}
