/*
 * Stand-in for the host platform: a cache shared by all sessions, kept in memory; an entry is gone
 * once its timeout (seconds) has passed.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return (T) entry[0];
    }
}
