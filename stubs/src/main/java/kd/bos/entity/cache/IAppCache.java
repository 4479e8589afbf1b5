/*
 * Stand-in for the host platform: an application cache region: values by key, some with a time to
 * live.
 */
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
