package flipboard.model;

import java.util.List;

/**
 * A group of items shown beside a section (e.g. the author's magazines).
 */
public class SidebarGroup {
    public static final String USAGE_TYPE_MAGAZINES = "magazines";

    public String title;
    public String usageType;
    public List<FeedItem> items;

    public boolean isMagazineUsageType() {
        return USAGE_TYPE_MAGAZINES.equals(usageType);
    }
}
