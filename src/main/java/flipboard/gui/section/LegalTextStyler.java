package flipboard.gui.section;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.section.cover.CoverContributor;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;

/**
 * Helpers for attribution and legal texts and the drawables behind them.
 */
public final class LegalTextStyler {

    private LegalTextStyler() {
    }

    /** A rounded, filled button background of {@code color}. */
    public static Drawable createBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(8f);
        drawable.setColor(color);
        return drawable;
    }

    /** A gradient from {@code color} at the {@code gravity} edge to transparent at the opposite edge. */
    public static Drawable createGradient(int color, int gravity) {
        GradientDrawable.Orientation orientation;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case Gravity.BOTTOM:
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            default:
                orientation = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
                        ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT;
        }
        int transparent = color & 0x00ffffff;
        return new GradientDrawable(orientation, new int[]{color, transparent});
    }

    /** Makes the links in a terms/privacy text tappable. */
    public static void style(TextView textView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(textView.getCurrentTextColor() == Color.WHITE ? Color.WHITE : textView.getLinkTextColors().getDefaultColor());
    }

    /**
     * The people who made a section's cover: the cover item's author first, then the section's
     * contributors (feed items by their author, section links by their title), without repeats.
     */
    public static List<CoverContributor> getContributors(Section section, FeedItem coverItem) {
        List<CoverContributor> result = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (coverItem != null && coverItem.getAuthorDisplayName() != null) {
            result.add(new CoverContributor(coverItem.getAuthorDisplayName(), coverItem.getAuthorImage()));
            names.add(coverItem.getAuthorDisplayName());
        }
        if (section != null && section.contributors != null) {
            for (Object contributor : section.contributors) {
                CoverContributor entry = null;
                if (contributor instanceof FeedItem) {
                    FeedItem item = (FeedItem) contributor;
                    entry = new CoverContributor(item.getAuthorDisplayName(), item.getAuthorImage());
                } else if (contributor instanceof FeedSectionLink) {
                    entry = new CoverContributor(((FeedSectionLink) contributor).title, null);
                }
                if (entry != null && entry.name != null && !names.contains(entry.name)) {
                    names.add(entry.name);
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /** Caption for a cover image: its credit, else the item's source domain. */
    public static String getAttributionText(FeedItem item) {
        if (item == null) {
            return null;
        }
        String attribution = item.getImageAttribution();
        return !TextUtils.isEmpty(attribution) ? attribution : item.getSourceDomain();
    }

    /** The contributors' names spread over at most {@code maxLines} lines. */
    public static CharSequence getContributorsText(List<CoverContributor> contributors, int maxLines) {
        if (contributors == null || contributors.isEmpty()) {
            return null;
        }
        int lines = Math.max(1, Math.min(maxLines, contributors.size()));
        int perLine = (contributors.size() + lines - 1) / lines;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < contributors.size(); i++) {
            if (i > 0) {
                text.append(i % perLine == 0 ? ",\n" : ", ");
            }
            text.append(contributors.get(i).name);
        }
        return text.toString();
    }

    public static FeedItem findFirstImageItem(List<FeedItem> items) {
        if (items == null) {
            return null;
        }
        for (FeedItem item : items) {
            if (item.hasImage()) {
                return item;
            }
        }
        return null;
    }

    /** The source line shown with an item (its domain), or null. */
    public static String getLegalText(FeedItem item) {
        String domain = item.getSourceDomain();
        return TextUtils.isEmpty(domain) ? null : domain;
    }
}
