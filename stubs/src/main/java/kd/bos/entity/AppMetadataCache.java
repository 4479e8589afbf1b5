/*
 * Stand-in for the host platform: the applications by number or id, kept in memory. Every
 * application asked for is deployed; its id is its number.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appNumberOrId) {
        return APPS.computeIfAbsent(appNumberOrId, AppInfo::new);
    }
}
