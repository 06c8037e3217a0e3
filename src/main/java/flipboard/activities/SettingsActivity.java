/*
 * One autoplay checkbox whose value is written to shared preferences on each change, plus a list
 * of account buttons rebuilt in onResume, so changes made in the screens it opens appear on
 * return. The "flipboard" account opens profile editing, read-later accounts open the read-later
 * sign-out screen, and any other account opens find-friends.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.service.Account;
import flipboard.util.FeedIntents;
import flipboard.util.VideoAutoplay;

/**
 * Settings the app reads; the profile and each connected account open their screens. Extras: "extra_settings_page" (int), "flipboard_nav_from".
 */
public class SettingsActivity extends ArticleHost {

    public LinearLayout accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.settings_button), true);
        // The same key is used to read and write, and when nothing is saved yet the checkbox shows
        // VideoAutoplay's default.
        final String autoplayKey = VideoAutoplay.INSTANCE.getAUTOPLAY_PREF_KEY();
        CheckBox autoplay = new CheckBox(this);
        autoplay.setText(R.string.settings_autoplay_videos);
        autoplay.setChecked(flipboardManager.getSharedPreferences().getBoolean(autoplayKey, VideoAutoplay.INSTANCE.getAutoplayDefault()));
        autoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves each change at once; there is no save button.
                flipboardManager.getSharedPreferences().edit().putBoolean(autoplayKey, isChecked).apply();
            }
        });
        content.addView(autoplay);
        accounts = new LinearLayout(this);
        accounts.setOrientation(LinearLayout.VERTICAL);
        content.addView(accounts);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so each resume shows the accounts once rather than adding rows again.
        accounts.removeAllViews();
        for (Account account : user.getAccounts()) {
            Button row = new Button(this);
            // Added before it is configured, so the early continue for the "flipboard" account
            // still leaves its row on screen.
            accounts.addView(row);
            if ("flipboard".equals(account.service)) {
                row.setText(R.string.settings_edit_profile);
                row.setOnClickListener(v -> startActivity(new Intent(this, UpdateAccountActivity.class)));
                continue;
            }
            row.setText(account.getName() + " (" + account.service + ")");
            row.setOnClickListener(v -> {
                if (account.readLater) {
                    // The sign-out screen gets the account's name, screen name and service id as
                    // extras.
                    startActivity(new Intent(this, ReadLaterSignOutActivity.class).putExtra("account_name", account.getName())
                            .putExtra("account_username", account.userInfo.getScreenname()).putExtra("account_id", account.service));
                } else {
                    FeedIntents.openFindFriends(this, account, "settings");
                }
            });
        }
    }

    @Override
    public String getPageName() {
        return "settings";
    }
}
