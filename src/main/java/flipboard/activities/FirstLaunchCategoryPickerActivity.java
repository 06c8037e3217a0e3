package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.gui.firstrun.FirstLaunchView;
import flipboard.service.Section;
import flipboard.util.FeedIntents;

/**
 * First run: the cover pages with a continue button that opens the first section.
 */
public class FirstLaunchCategoryPickerActivity extends ArticleHost {

    FirstLaunchView firstLaunchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        firstLaunchView = new FirstLaunchView(this);
        root.addView(firstLaunchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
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

    void onContinueClicked() {
        List<Section> sections = user.getSections();
        if (sections == null || sections.isEmpty()) {
            Toaster.showError(this, getString(R.string.toc_no_items_error_msg));
            return;
        }
        startActivity(FeedIntents.createSectionIntent(this, sections.get(0).meta.getRemoteid(), "firstlaunch"));
        finish();
    }

    public void onSignInClicked(View view) {
        AccountLoginActivity.start(this, true, "firstlaunch");
    }

    @Override
    protected void onDestroy() {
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
