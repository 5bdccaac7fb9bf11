// Stand-in for the cache framework's BoundedPool: a byte limit over the sizes its accessors report.
package net.sf.ehcache.pool.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolEvictor;
import net.sf.ehcache.pool.PoolableStore;

public class BoundedPool implements Pool<PoolableStore> {

    private final long maxSize;
    private final List<AbstractPoolAccessor<PoolableStore>> accessors = new CopyOnWriteArrayList<AbstractPoolAccessor<PoolableStore>>();

    public BoundedPool(long maxSize) {
        this.maxSize = maxSize;
    }

    public long getSize() {
        long size = 0;
        for (AbstractPoolAccessor<PoolableStore> accessor : accessors) {
            size += accessor.linked ? accessor.getSize() : 0;
        }
        return size;
    }

    public long getMaxSize() {
        return maxSize;
    }

    /**
     * Frees the bytes asked by evicting one element at a time from the stores' disk tiers, store by store.
     */
    public PoolEvictor<PoolableStore> getEvictor() {
        return new PoolEvictor<PoolableStore>() {
            public boolean freeSpace(Collection<PoolableStore> from, long bytes) {
                long goal = getSize() - bytes;
                for (PoolableStore store : from) {
                    while (getSize() > goal && store.evictFromOnDisk(1, bytes)) {
                        // one element evicted
                    }
                }
                return getSize() <= goal;
            }
        };
    }

    public Collection<PoolableStore> getPoolableStores() {
        List<PoolableStore> stores = new ArrayList<PoolableStore>();
        for (AbstractPoolAccessor<PoolableStore> accessor : accessors) {
            if (accessor.linked) {
                stores.add(accessor.store);
            }
        }
        return stores;
    }

    /**
     * Stores of a bounded pool make their own accessors and register them.
     */
    public PoolAccessor<PoolableStore> createPoolAccessor(PoolableStore store) {
        // Always throws, while the framework's bounded pool builds, registers and returns an
        // accessor.
        throw new UnsupportedOperationException();
    }

    public void registerPoolAccessor(PoolAccessor<PoolableStore> accessor) {
        accessors.add((AbstractPoolAccessor<PoolableStore>) accessor);
    }
}
