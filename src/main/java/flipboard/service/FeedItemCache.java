package flipboard.service;

import java.util.LinkedHashMap;
import java.util.Map;

import flipboard.model.FeedItem;

/**
 * Keeps recently handed-over items by id, so a screen started with only ids gets the same objects back.
 */
public class FeedItemCache {
    private static final int MAX = 200;
    private static final Map<String, FeedItem> items = new LinkedHashMap<String, FeedItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FeedItem> eldest) {
            return size() > MAX;
        }
    };

    public static synchronized void remember(FeedItem item) {
        if (item != null && item.getId() != null) {
            items.put(item.getId(), item);
        }
    }

    static synchronized FeedItem get(String id) {
        return items.get(id);
    }
}
