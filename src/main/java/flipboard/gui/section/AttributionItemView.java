/*
 * Shows who an item comes from: a 24dp round avatar beside a column holding the author name over
 * the source domain. The constructor builds the views once. setItem fills them and hides whatever
 * is empty. setInverted only changes the text colours, so it can be called before or after
 * setItem.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/**
 * Who an item comes from: the author's avatar and name, and the source domain under it.
 * Inverted draws white text for use on top of an image.
 */
public class AttributionItemView extends LinearLayout {

    private final ImageView avatarView;
    private final TextView authorView;
    private final TextView sourceView;

    public AttributionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (24 * density);
        avatarView = new ImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams avatarParams = new LayoutParams(size, size);
        // Leaves an 8dp gap between the avatar and the text column.
        avatarParams.rightMargin = (int) (8 * density);
        addView(avatarView, avatarParams);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        authorView = new TextView(context);
        authorView.setSingleLine(true);
        authorView.setEllipsize(TextUtils.TruncateAt.END);
        sourceView = new TextView(context);
        sourceView.setSingleLine(true);
        sourceView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(authorView);
        texts.addView(sourceView);
        // The text column takes the remaining width, and single-line ellipsizing trims long names
        // there.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // Applies the default dark colours, so text is visible before anyone calls setInverted.
        setInverted(false);
    }

    public void setItem(Section section, FeedItem item) {
        String author = item.getAuthorDisplayName();
        authorView.setText(author);
        authorView.setVisibility(TextUtils.isEmpty(author) ? GONE : VISIBLE);
        String source = item.getSourceDomain();
        sourceView.setText(source);
        sourceView.setVisibility(TextUtils.isEmpty(source) ? GONE : VISIBLE);
        // Clears any previous image, so a reused view never shows a stale avatar.
        avatarView.setImageDrawable(null);
        if (item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
            avatarView.setVisibility(VISIBLE);
            ImageLoader.with(getContext()).load(item.getAuthorImage()).circle().into(avatarView);
        } else {
            avatarView.setVisibility(GONE);
        }
        // The whole view collapses when both texts are empty, even if an avatar could have been
        // shown.
        setVisibility(TextUtils.isEmpty(author) && TextUtils.isEmpty(source) ? GONE : VISIBLE);
    }

    public void setInverted(boolean inverted) {
        authorView.setTextColor(inverted ? Color.WHITE : Color.BLACK);
        // Alpha 0xb3 (179 of 255) gives white at about 70% opacity for the source line in inverted
        // mode.
        sourceView.setTextColor(inverted ? Color.argb(0xb3, 0xff, 0xff, 0xff) : Color.GRAY);
    }
}
