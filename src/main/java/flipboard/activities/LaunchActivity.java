package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.service.Section;
import flipboard.util.FeedIntents;

/**
 * Launcher. Starts the first-launch flow until it is done; afterwards shows the home screen:
 * sign-in buttons for guests and the user's sections. Widget extras: "appWidgetIds",
 * "launch_from", EXTRA_WIDGET_SIZE, EXTRA_WIDGET_TAP_TARGET, "extra_start_page_index".
 */
public class LaunchActivity extends ArticleHost {

    ListView sectionList;
    ArrayAdapter<String> adapter;
    final List<Section> sections = new ArrayList<>();
    View guestButtons;

    public static Intent createIntent(Context context) {
        return new Intent(context, LaunchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (flipboardManager.isFirstLaunch()) {
            startActivity(new Intent(this, FirstLaunchCategoryPickerActivity.class));
            finish();
            return;
        }
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.flipboard_app_title), false);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button login = new Button(this);
        login.setText(R.string.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLoginActivity.start(LaunchActivity.this, true, "home");
            }
        });
        Button create = new Button(this);
        create.setText(R.string.fl_account_create_button_title);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLoginActivity.start(LaunchActivity.this, false, "home");
            }
        });
        buttons.addView(login);
        buttons.addView(create);
        content.addView(buttons);
        guestButtons = buttons;

        sectionList = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        sectionList.setAdapter(adapter);
        sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedIntents.openSection(LaunchActivity.this, sections.get(position), "home");
            }
        });
        content.addView(sectionList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        refresh();
        int startIndex = getIntent().getIntExtra("extra_start_page_index", 0);
        if (startIndex > 0 && startIndex < sections.size()) {
            sectionList.setSelection(startIndex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sectionList != null) {
            refresh();
        }
    }

    void refresh() {
        guestButtons.setVisibility(user.isGuest() ? View.VISIBLE : View.GONE);
        sections.clear();
        List<Section> userSections = user.getSections();
        if (userSections != null) {
            sections.addAll(userSections);
        }
        adapter.clear();
        for (Section section : sections) {
            adapter.add(section.getTitle() != null ? section.getTitle() : section.meta.getRemoteid());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getPageName() {
        return "home";
    }
}
