/*
 * Fragment that composes a post. onCreate resolves the referenced item from the account's section.
 * onCreateView builds a reference summary, a caption field and a send button that defers to the
 * hosting ComposeActivity, and send posts the text through the API client. The sending and sent
 * flags block double submission and let hasUnsavedChanges report a typed but unsent caption.
 * Results come back through a callback and are applied on the UI thread; success finishes the
 * activity.
 */
package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Writes a post, optionally about a referenced item, and sends it to the chosen service.
 * Arguments are the ComposeActivity extras.
 */
public class ComposeFragment extends FlipboardFragment {

    /**
     * Item the post is about, or null when the section or the item cannot be found.
     */
    public FeedItem usageTarget;
    EditText input;
    boolean sent;
    boolean sending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = args();
        String sectionId = args.getString("extra_section_id");
        // Prefers extra_current_item and falls back to flipboard.extra.reference when it is
        // absent.
        String itemId = args.getString("extra_current_item", args.getString("flipboard.extra.reference"));
        if (sectionId != null && itemId != null) {
            Section section = FlipboardManager.getInstance().getAccountStore().getSection(sectionId);
            usageTarget = section != null ? section.findItemById(itemId) : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = args();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        String title = args.getString("flipboard.extra.reference.title");
        String author = args.getString("flipboard.extra.reference.author");
        String link = args.getString("flipboard.extra.reference.link");
        String excerpt = args.getString("flipboard.extra.reference.excerpt");
        StringBuilder reference = new StringBuilder();
        // Non-empty parts are joined with newlines in the order title, author, excerpt, link.
        // Title "T", an empty author and link "L" give "T\nL".
        for (String part : new String[]{title, author, excerpt, link}) {
            if (!TextUtils.isEmpty(part)) {
                if (reference.length() > 0) {
                    reference.append('\n');
                }
                reference.append(part);
            }
        }
        // No reference view at all when every part is empty.
        if (reference.length() > 0) {
            TextView referenceView = new TextView(inflater.getContext());
            referenceView.setText(reference);
            root.addView(referenceView);
        }

        input = new EditText(inflater.getContext());
        input.setHint(R.string.write_a_caption_placeholder);
        input.setMinLines(3);
        root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button sendButton = new Button(inflater.getContext());
        sendButton.setText(R.string.share_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ComposeActivity) getActivity()).send(v);
            }
        });
        root.addView(sendButton);
        return root;
    }

    Bundle args() {
        Bundle args = getArguments();
        // Returns an empty bundle instead of null, so every getString here yields null or its
        // default rather than throwing.
        return args != null ? args : new Bundle();
    }

    String serviceId() {
        Bundle args = args();
        String service = args.getString("flipboard.extra.post.service.id");
        // Service order: the explicit post service id, then the selected account, then
        // "flipboard".
        if (service == null) {
            service = args.getString("flipboard.extra.selectedAccount");
        }
        return service != null ? service : "flipboard";
    }

    public boolean hasUnsavedChanges() {
        // False once sent, and false before the view exists.
        return !sent && input != null && input.getText().length() > 0;
    }

    public void send() {
        final FragmentActivity activity = getActivity();
        // Ignores calls while a send is in flight, before the view is built, or after the fragment
        // is detached.
        if (activity == null || input == null || sending) {
            return;
        }
        Bundle args = args();
        String text = input.getText().toString().trim();
        String link = args.getString("flipboard.extra.reference.link");
        // A post needs either caption text after trimming or a reference link.
        if (text.isEmpty() && link == null) {
            Toaster.showError(activity, getString(R.string.compose_upload_failed_title));
            return;
        }
        // Set before the request, so a second tap during the call is ignored.
        sending = true;
        FlipboardManager.getInstance().getFlapClient().compose(serviceId(), text, args.getString("extra_section_id"),
                args.getString("flipboard.extra.reference"), link, new FlapClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The callback's thread is not assumed; fields and views are changed only
                        // on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sending = false;
                                // Marks the post as sent so hasUnsavedChanges turns false before
                                // the activity finishes.
                                sent = true;
                                activity.finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sending = false;
                                // Falls back to the generic failure text when no message is given;
                                // sending is reset so the user can retry.
                                Toaster.showError(activity, message != null ? message : activity.getString(R.string.compose_upload_failed_title));
                            }
                        });
                    }
                });
    }
}
