package kd.fi.cas.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Access to the caches the cash-management plug-ins share across sessions.
 */
public class FiCacheHelper {

    /** The shared cache of the region; the same region always gives the same cache. */
    public static DistributeSessionlessCache getSessionlessCacheInstance(String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-cas-" + region);
    }
}
