/*
 * Shows the text shared through EXTRA_TEXT and a button that is enabled only when that text
 * exists. compose sends guests to an account-required prompt; signed-in users go to
 * ComposeActivity with the text as the reference link plus a section id, a partner id and the
 * source screen, and this screen then finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.util.AccountHelper;

/**
 * Receives a shared link (Intent.EXTRA_TEXT), shows it and hands it to the compose screen.
 * Extras also read: "flipboard.extra.navigating.from", "extra_section_id",
 * "flipboard.extra.magazine.share.item.section.id", "flipboard.extra.magazine.share.item.partner.id".
 */
public class ShareActivity extends ArticleHost {

    String sharedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.share_button), true);
        TextView textView = new TextView(this);
        textView.setText(sharedText);
        content.addView(textView);
        Button composeButton = new Button(this);
        composeButton.setText(R.string.share_button);
        // Without EXTRA_TEXT the button is disabled, so the button never starts compose with a
        // null link.
        composeButton.setEnabled(sharedText != null);
        composeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compose();
            }
        });
        content.addView(composeButton);
    }

    void compose() {
        String navFrom = getIntent().getStringExtra("flipboard.extra.navigating.from");
        if (user.isGuest()) {
            AccountHelper.showAccountRequired(this, R.string.accept_invite_flipboard_account_required_alert_title,
                    R.string.fl_account_intro_detail_text, navFrom);
            // Guests stay on this screen after the prompt.
            return;
        }
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("flipboard.extra.reference.link", sharedText);
        String sectionId = getIntent().getStringExtra("extra_section_id");
        // "extra_section_id" wins; the magazine share section id is only the fallback, and both
        // can be null.
        if (sectionId == null) {
            sectionId = getIntent().getStringExtra("flipboard.extra.magazine.share.item.section.id");
        }
        intent.putExtra("extra_section_id", sectionId);
        // The partner id is passed on under the compose screen's own extra name.
        intent.putExtra("flipboard.extra.reference.item.partner.id", getIntent().getStringExtra("flipboard.extra.magazine.share.item.partner.id"));
        intent.putExtra("extra_nav_from", navFrom);
        startActivity(intent);
        // Finishing keeps back from compose from returning here.
        finish();
    }

    @Override
    public String getPageName() {
        return "share";
    }
}
