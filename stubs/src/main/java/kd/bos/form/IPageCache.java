/*
 * Stand-in for the host platform: the page's string cache.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String getPageId();

    String get(String key);

    /** Every key and value of the cache. */
    Map<String, String> getAll();

    void put(String key, String value);

    void remove(String key);
}
