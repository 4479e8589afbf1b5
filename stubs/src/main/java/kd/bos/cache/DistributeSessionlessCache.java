/*
 * Stand-in for the host platform: a cache shared by all sessions, kept in memory as an application
 * cache region; an entry is gone once its timeout (seconds) has passed.
 */
package kd.bos.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class DistributeSessionlessCache {
    private final IAppCache entries = new AppCache();

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, value, timeoutSeconds);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) entries.get(key, Object.class);
    }
}
