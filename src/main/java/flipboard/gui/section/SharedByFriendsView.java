/*
 * Shows a row of round author avatars above a line of attribution text. The constructor adds the
 * text view and fixes a cap on the number of avatars from the screen width. setItems replaces the
 * avatar views from a list of feed items, and each avatar opens its author's section. onMeasure
 * hides the avatars that don't fit the measured width, and onLayout places the visible row from
 * the left with the text anchored to the bottom.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a horizontal list of avatars. Keeps as many avatars as will fit on the current device's width.
 */
public final class SharedByFriendsView extends flipboard.gui.FLViewGroup {
    private FLStaticTextView attributionText;
    /**
     * Edge length of each avatar in pixels; onMeasure also uses it with avatarSpacing as the width
     * each avatar takes.
     */
    int avatarSize;
    int avatarSpacing;
    /**
     * Cap on the avatars setItems creates, fixed once in the constructor. For example, a 1080px
     * screen with 96px avatars and 24px spacing gives 1080 / 120 = 9.
     */
    private int maxAvatars;
    private List<ImageView> avatarViews;

    /**
     * Sets up the attribution text and the list that {@link #setItems(java.util.List)} fills with avatars.
     *
     * @param context the Context the view is running in
     */
    public SharedByFriendsView(Context context) {
        super(context);

        final Context viewContext = getContext();
        attributionText = new FLStaticTextView(viewContext);
        attributionText.setTextColor(android.support.v4.content.ContextCompat.getColor(viewContext, flipboard.app.R.color.grey_text_attribution));
        attributionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelOffset(flipboard.app.R.dimen.item_space_very_small);
        addView(attributionText, params);

        // Both sizes must be read before maxAvatars is computed below, which divides the screen
        // width by their sum.
        avatarSize = getResources().getDimensionPixelSize(flipboard.app.R.dimen.author_icon_size);
        avatarSpacing = getResources().getDimensionPixelSize(flipboard.app.R.dimen.item_space);

        // Upper bound of max number of avatars on the screen defaults to the width of the screen.
        maxAvatars = flipboard.toolbox.ToolboxUtils.getScreenWidth() / (avatarSize + avatarSpacing);
        // Sized to the cap, because setItems never adds more than maxAvatars views.
        avatarViews = new ArrayList<>(maxAvatars);
    }

    @Override protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int avatarTotalWidth = 0;
        int avatarWrapHeight = 0;
        // A zero width (as with an unspecified spec) skips the avatar loop. The avatars keep their
        // previous visibility, and the view is measured from the attribution text alone.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0) {
            // Counts every avatar with its spacing, even though the first has no left margin. A
            // width of 250 with 96px avatars and 24px spacing gives 250 / 120 = 2 avatars,
            // measured as 96 + 120 = 216px.
            final int avatarsToPlace = width / (avatarSize + avatarSpacing);
            final int childCount = avatarViews.size();
            for (int i = 0; i < childCount; i++) {
                View avatar = avatarViews.get(i);
                if (i < avatarsToPlace) {
                    avatar.setVisibility(View.VISIBLE);
                    measureChildView(avatar, widthMeasureSpec, heightMeasureSpec);
                    avatarTotalWidth += getMeasuredWidthWithMargins(avatar);
                    avatarWrapHeight = Math.max(avatarWrapHeight, getMeasuredHeightWithMargins(avatar));
                } else {
                    // GONE keeps surplus avatars out of the row without removing them, so a wider
                    // measure later can show them again.
                    avatar.setVisibility(View.GONE);
                }
            }
        }

        measureChildView(attributionText, widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = Math.max(avatarTotalWidth, getMeasuredWidthWithMargins(attributionText));
        // The width is the wider of the avatar row and the text. The height stacks the tallest
        // avatar over the text.
        setMeasuredDimension(measuredWidth, avatarWrapHeight + getMeasuredHeightWithMargins(attributionText));
    }

    @Override protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int gravity = Gravity.TOP;
        int containerHeight = bottom - top - getPaddingBottom();
        for (ImageView avatar : avatarViews) {
            // childLeft advances by the value layoutChildFromLeft returns, so each avatar starts
            // where the previous one's space ended.
            childLeft += layoutChildFromLeft(avatar, childLeft, childTop, containerHeight, gravity);
        }
        gravity = Gravity.BOTTOM;
        // The text starts again from the left padding with bottom gravity, so it sits under the
        // avatar row within the same container height.
        layoutChildFromLeft(attributionText, getPaddingLeft(), childTop, containerHeight, gravity);
    }

    public final void setItems(List<FeedItem> authors) {
        // Old avatars are removed from the view and from the list first, so repeated calls don't
        // stack rows; a null authors list fails at size() below.
        for (View avatar : avatarViews) {
            removeView(avatar);
        }
        avatarViews.clear();

        // Make avatars from notes that have images.
        final int itemCount = authors.size();
        int avatarCount = 0;
        // The loop stops after maxAvatars avatars have been created, not after maxAvatars items
        // have been scanned. Items that are not statuses, or that lack a valid author image or an
        // author link, are skipped without counting.
        for (int i = 0; i < itemCount && avatarCount < maxAvatars; i++) {
            FeedItem item = authors.get(i);
            if (item.isStatus() && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                final FeedSectionLink authorLink = item.getAuthorSectionLink();
                if (authorLink != null) {
                    final ImageView avatar = new ImageView(getContext());
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(avatarSize, avatarSize);
                    if (avatarCount > 0) {
                        // Only avatars after the first get a left margin, so the row starts flush
                        // with the padding.
                        params.leftMargin = avatarSpacing;
                    }
                    flipboard.util.ImageLoader.with(getContext()).circle().placeholder(flipboard.app.R.drawable.avatar_default).load(item.getAuthorImage()).into(avatar);
                    addView(avatar, params);
                    avatarViews.add(avatar);
                    avatarCount++;
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Each listener captures its own final authorLink, so a tap opens the
                            // author that avatar was built for, with the navigation source
                            // "layout".
                            flipboard.util.FeedIntents.openSectionLink(SharedByFriendsView.this.getContext(), authorLink, "layout");
                        }
                    });
                }
            }
        }

        // The number shown is every friend who shared the item, with or without an avatar.
        attributionText.setText(flipboard.toolbox.StringUtil.format(getResources().getString(flipboard.app.R.string.shared_by_n_of_your_friends), itemCount));
    }

    /**
     * When inverted is true, the attribution is white; otherwise it goes back to the grey
     * set in the constructor.
     */
    public final void setInverted(boolean inverted) {
        attributionText.setTextColor(inverted
                ? android.support.v4.content.ContextCompat.getColor(getContext(), flipboard.app.R.color.white)
                : android.support.v4.content.ContextCompat.getColor(getContext(), flipboard.app.R.color.grey_text_attribution));
    }
}
