package kd.fi.cas.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * Application cache regions of the treasury applications, one per application, module and use.
 */
public class TmcAppCache {

    /** The cache region of the application's module for the given use; the same names give the same region. */
    public static IAppCache get(String appId, String module, String name) {
        return AppCache.get(appId + "-" + module + "-" + name);
    }
}
