package net.sf.ehcache.store.offheap.pool;

import java.util.Collection;

import net.sf.ehcache.pool.PoolEvictor;

/**
 * Adds a variant of the pool-wide freeSpace that tries a preferred store before the others.
 */
public interface OffHeapPoolEvictor extends PoolEvictor<OffHeapPoolableStore> {

    /**
     * Free the amount of space requested by evicting items from the stores provided,
     * preferring the given store.
     *
     * @param preferential the store to evict from preferentially
     * @param from the collection of stores to free space from
     * @param bytes the amount of space to free
     * @return true if the space was successfully freed, false otherwise
     */
    boolean freeSpace(OffHeapPoolableStore preferential, Collection<OffHeapPoolableStore> from, long bytes);

}
