// Stand-in for the host platform's CacheFactory: the caches of one run, in memory.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final DistributeSessionlessCache sessionlessCache = new DistributeSessionlessCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /**
     * Region and policy are ignored, so every region shares one map, unlike the platform.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return sessionlessCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return sessionlessCache;
    }
}
