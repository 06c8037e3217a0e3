package flipboard.toolbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps spare objects per key for reuse, at most maxPerKey for each key.
 */
public class ObjectPool<K> {
    private final Map<K, List<Object>> pool;
    private final int maxPerKey;

    public ObjectPool(int initialKeys, int maxPerKey) {
        this.pool = new HashMap<>(Math.max(1, initialKeys));
        this.maxPerKey = maxPerKey;
    }

    public synchronized void put(K key, Object value) {
        List<Object> list = pool.get(key);
        if (list == null) {
            list = new ArrayList<>();
            pool.put(key, list);
        }
        if (list.size() < maxPerKey) list.add(value);
    }

    /** A pooled object for the key, removed from the pool, or null when none is pooled. */
    public synchronized <T> T get(K key, Class<T> type) {
        List<Object> list = pool.get(key);
        if (list == null || list.isEmpty()) return null;
        return type.cast(list.remove(list.size() - 1));
    }
}
