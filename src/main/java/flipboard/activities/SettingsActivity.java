package flipboard.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.util.VideoAutoplay;

/**
 * Settings the app reads. Extras: "extra_settings_page" (int), "flipboard_nav_from".
 */
public class SettingsActivity extends ArticleHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.settings_button), true);
        final String autoplayKey = VideoAutoplay.INSTANCE.getAUTOPLAY_PREF_KEY();
        CheckBox autoplay = new CheckBox(this);
        autoplay.setText(R.string.settings_autoplay_videos);
        autoplay.setChecked(flipboardManager.getSharedPreferences().getBoolean(autoplayKey, VideoAutoplay.INSTANCE.getAutoplayDefault()));
        autoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                flipboardManager.getSharedPreferences().edit().putBoolean(autoplayKey, isChecked).apply();
            }
        });
        content.addView(autoplay);
    }

    @Override
    public String getPageName() {
        return "settings";
    }
}
