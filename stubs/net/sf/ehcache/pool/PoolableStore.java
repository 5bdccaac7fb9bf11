// Stand-in for the cache framework's PoolableStore: a store a pool evictor can evict from.
package net.sf.ehcache.pool;

import net.sf.ehcache.store.Store;

public interface PoolableStore extends Store {

    boolean evictFromOnHeap(int count, long size);

    boolean evictFromOffHeap(int count, long size);

    boolean evictFromOnDisk(int count, long size);

    float getApproximateDiskHitRate();

    float getApproximateDiskMissRate();

    float getApproximateHeapHitRate();

    float getApproximateHeapMissRate();
}
