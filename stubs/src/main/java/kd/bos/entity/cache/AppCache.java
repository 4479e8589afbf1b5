/*
 * Stand-in for the host platform: the application cache, one in-memory region per name. A value
 * put with a time to live is gone once that time has passed.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    /** Drops every region: a host that starts again has empty caches. */
    public static void clear() {
        REGIONS.clear();
    }

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new AppCache());
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return type.cast(entry[0]);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
