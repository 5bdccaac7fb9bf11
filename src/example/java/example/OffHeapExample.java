/*
 * Builds a cache manager and a cache holding at most 1000 heap entries and 16 MB off-heap. It then
 * asks OffHeapStore.create for a store the way the framework would, using the temp directory as
 * the disk path and two unbounded pools. It prints the store, or the message when create throws a
 * CacheException.
 */
package example;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.offheap.OffHeapStore;

/**
 * Does the host's part: builds a cache with off-heap bytes and asks for its store, as the cache
 * framework does, then prints what comes back.
 */
public class OffHeapExample {

    public static void main(String[] args) {
        CacheManager manager = new CacheManager("example", new Configuration());
        Cache cache = new Cache(new CacheConfiguration("example", 1000).maxBytesLocalOffHeap(16 * 1024 * 1024), manager);
        String diskPath = System.getProperty("java.io.tmpdir");
        try {
            // Both accounting pools are unbounded, so no pool limit can be the reason for a
            // refusal here.
            Store store = OffHeapStore.create(cache, diskPath, new UnboundedPool(), new UnboundedPool());
            System.out.println("Created " + store);
        } catch (CacheException e) {
            System.out.println("OffHeapStore.create refused: " + e.getMessage());
        }
    }
}
