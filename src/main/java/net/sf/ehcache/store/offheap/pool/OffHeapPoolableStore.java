/*
 * A poolable store that also reports approximate entry count, hit and miss rates, and byte usage,
 * which an evictor can weigh stores by.
 */
package net.sf.ehcache.store.offheap.pool;

import net.sf.ehcache.pool.PoolableStore;

public interface OffHeapPoolableStore extends PoolableStore {

    public long getApproximateSize();

    public float getApproximateOffHeapHitRate();

    public float getApproximateOffHeapMissRate();

    public long getApproximateSizeInBytes();

    public long getApproximateAllocatedCapacityInBytes();

}
