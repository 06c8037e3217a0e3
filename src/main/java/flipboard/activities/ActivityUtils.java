/*
 * Static helpers for screens built in code. plainScreen installs the toolbar layout into an
 * ArticleHost and returns a padded vertical layout, and addField appends single-line text inputs
 * to that layout.
 */
package flipboard.activities;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;

public final class ActivityUtils {

    /**
     * Private constructor; the class is never instantiated.
     */
    private ActivityUtils() {
    }

    /**
     * The ad server lives with the content API unless "adserver_baseurl" says otherwise.
     */
    public static String getAdServerBaseUrlDefault() {
        return FlipboardManager.getInstance().getFlapClient().getBaseUrl();
    }

    /**
     * Sets a toolbar screen with the given title and returns the vertical layout below it.
     */
    static LinearLayout plainScreen(ArticleHost activity, CharSequence title, boolean showUp) {
        // Goes through ArticleHost.setContentView, so the layout ends up wrapped in a bottom
        // sheet.
        activity.setContentView(R.layout.fragment_container_with_toolbar);
        FLToolbar toolbar = (FLToolbar) activity.findViewById(R.id.toolbar);
        activity.setToolbar(toolbar);
        toolbar.getStyled().setShowUpButton(showUp);
        toolbar.setTitle(title);
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.fragment_container);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels and truncated; at density 1.5 this is 24 px, at 2.0 it is 32
        // px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        container.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return content;
    }

    static EditText addField(LinearLayout content, int hintRes, boolean password) {
        EditText field = new EditText(content.getContext());
        field.setHint(hintRes);
        field.setSingleLine(true);
        // Password fields combine the text class with the password variation, which masks the
        // input; other fields are plain text.
        field.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        content.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }
}
