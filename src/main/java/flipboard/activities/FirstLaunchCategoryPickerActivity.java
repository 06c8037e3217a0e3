/*
 * Builds the first-run screen in code as a vertical column holding the cover pages, a hidden terms
 * text and a continue button. When the remote app config lists first-run sections, each one
 * becomes a tile in a grid that is added as an extra page, and tapping a tile toggles it in the
 * picked set. Continue follows each picked category, or falls back to the user's existing
 * sections, then marks first launch as done, advances the onboarding state and opens the first
 * section.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.Toaster;
import flipboard.gui.firstrun.FirstLaunchView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.FirstRunSection;
import flipboard.service.RemoteConfig;
import flipboard.service.Section;
import flipboard.util.FeedIntents;
import flipboard.util.OnboardingPrefs;

/**
 * First run: the cover page, then the category grid (categories from the config), with the terms
 * and a continue button that adds the picked categories and opens the first one.
 */
public class FirstLaunchCategoryPickerActivity extends ArticleHost {

    FirstLaunchView firstLaunchView;
    SelectCategoriesGrid categoriesGrid;
    /**
     * Insertion-ordered, so the category picked first is the section opened on continue; a
     * category can be in the set at most once.
     */
    final Set<FirstRunSection> picked = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        firstLaunchView = new FirstLaunchView(this);
        // A height of 0 with weight 1 gives the cover pages all the vertical space left over by
        // the terms text and the button.
        root.addView(firstLaunchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        List<FirstRunSection> categories = RemoteConfig.getAppConfig().FirstRunSections;
        // With a null or empty list the grid is never created, so no tiles exist, picked stays
        // empty and continue falls back to the user's own sections.
        if (categories != null && !categories.isEmpty()) {
            // addTile inflates into this grid and adds to it, so the grid must exist before the
            // loop runs.
            categoriesGrid = new SelectCategoriesGrid(this, null);
            for (FirstRunSection category : categories) {
                addTile(category);
            }
            firstLaunchView.addPage(categoriesGrid);
        }

        FLTextView terms = new FLTextView(this);
        terms.setId(R.id.first_run_terms);
        terms.setText(R.string.first_run_terms_text);
        terms.setVisibility(View.GONE);
        root.addView(terms);
        // firstLaunchView receives the column and, below, the button before setContentView shows
        // them.
        firstLaunchView.termsContainer = root;

        Button continueButton = new Button(this);
        continueButton.setText(R.string.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        });
        root.addView(continueButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        firstLaunchView.continueButton = continueButton;
        setContentView(root);
    }

    private void addTile(final FirstRunSection category) {
        // Passing the grid with attach set to false gives the tile the grid's layout params; the
        // tile is attached once, by addView at the end.
        final View tile = getLayoutInflater().inflate(R.layout.first_run_category_tile, categoriesGrid, false);
        final FLStaticTextView title = (FLStaticTextView) tile.findViewById(R.id.first_run_tile_title);
        title.setText(category.title);
        // Every tile starts unselected.
        SelectCategoriesGrid.bindTile(this, tile, title, category, false);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: when the category was absent, add returns true and the tile becomes
                // selected; when it was present, add returns false, remove returns true, and the
                // tile becomes unselected.
                boolean selected = picked.add(category) || !picked.remove(category);
                SelectCategoriesGrid.bindTile(FirstLaunchCategoryPickerActivity.this, tile, title, category, selected);
            }
        });
        categoriesGrid.addView(tile);
    }

    void onContinueClicked() {
        List<Section> sections = new ArrayList<>();
        for (FirstRunSection category : picked) {
            // Each picked category is looked up by remote id, title and feed type under the
            // "flipboard" service, then followed; the results are collected in pick order.
            sections.add(user.follow(user.getSectionById(category.remoteid, category.title, category.feedType, "flipboard", null)));
        }
        // No picks: use the sections the user already follows.
        if (sections.isEmpty()) {
            sections = user.getSections();
        }
        // getSections can return null; with nothing to open, the error is shown and the flag below
        // stays unset, so the user remains on this screen.
        if (sections == null || sections.isEmpty()) {
            Toaster.showError(this, getString(R.string.toc_no_items_error_msg));
            return;
        }
        // LaunchActivity checks this flag together with isFirstLaunch, so once it is written the
        // picker is skipped.
        flipboardManager.getSharedPreferences().edit().putBoolean("first_launch_completed", true).apply();
        // Each successful continue raises the onboarding state by one.
        OnboardingPrefs.INSTANCE.putPrefInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", OnboardingPrefs.INSTANCE.getOnboardingState() + 1);
        // Opens the first picked category, or else the first existing section.
        startActivity(FeedIntents.createSectionIntent(this, sections.get(0).meta.getRemoteid(), "firstlaunch"));
        finish();
    }

    public void onSignInClicked(View view) {
        AccountLoginActivity.start(this, true, "firstlaunch");
    }

    @Override
    protected void onDestroy() {
        // firstLaunchView is null only when onCreate never reached its creation.
        if (firstLaunchView != null) {
            firstLaunchView.release();
        }
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "firstlaunch";
    }
}
