package net.sf.ehcache.store.offheap.disk;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolableStore;
import net.sf.ehcache.pool.Role;
import net.sf.ehcache.pool.SizeOfEngine;
import net.sf.ehcache.pool.impl.AbstractPoolAccessor;

/**
 * Sizes entries by their serialized form. The pool's current size is read from the store's
 * occupied bytes, so add and delete only report sizes and keep no running total.
 */
public final class OffHeapDiskStorePoolAccessor extends AbstractPoolAccessor<PoolableStore> {

    private final SizeOfEngine sizeOfEngine;
    private final OffHeapDiskStore offHeapDiskStore;

    OffHeapDiskStorePoolAccessor(Pool<PoolableStore> pool, OffHeapDiskStore store) {
        super(pool, store);
        this.sizeOfEngine = new OffHeapDiskStoreSizeOfEngine();
        offHeapDiskStore = store;
    }

    /**{@inheritDoc} */
    @Override
    public long add(final Object key, final Object value, final Object holder, boolean force) {
        checkLinked();

        // Compute the storage size
        long sizeOf = this.sizeOfEngine.sizeOf(key, value, holder);

        // If it fits, no problem
        long newSize = getPool().getSize() + sizeOf;
        // Example: pool at 900 with max 1000. Adding 50 fits, since 950 <= 1000. Adding 200 gives
        // 1100, leaving 100 bytes for the evictor to free.
        long maxSize = getPool().getMaxSize();
        if (newSize <= maxSize) {
            return sizeOf;
        }

        // Not forced and larger than the whole pool: reject
        if (!force && sizeOf > maxSize) {
            // An element bigger than the whole pool cannot fit even if everything else were
            // evicted.
            return -1L;
        }

        // Accept if forced, otherwise only if the evictor frees the missing space
        long missingSize = newSize - maxSize;
        // The non-short-circuit '|' means the evictor is asked to free space even for a forced
        // add. A forced add is accepted whether or not that succeeds.
        if (force | getPool().getEvictor().freeSpace(getPool().getPoolableStores(), missingSize)) {
            return sizeOf;
        } else {
            return -1L;
        }
    }
    
    /**
     * Check if an element can be added to the pool without evicting others.
     * @param key the element key
     * @param value the element value
     * @param holder the element container
     * @return true if the element can be inserted in the pool
     */
    public boolean canAddWithoutEvicting(final Object key, final Object value, final Object holder) {
        
        // Same fit test as add, but without eviction or the linked check.
        long sizeOf = this.sizeOfEngine.sizeOf(key, value, holder);
        return getPool().getSize() + sizeOf <= getPool().getMaxSize();
    }

    /**{@inheritDoc} */
    @Override
    public long delete(final Object key, final Object value, final Object holder) {
        // Only reports the size. The pool total follows the store's occupied bytes instead.
        checkLinked();
        return this.sizeOfEngine.sizeOf(key, value, holder);
    }

    @Override
    public long replace(Role role, Object current, Object replace, boolean force) {
        checkLinked();
        switch (role) {
            case VALUE:
                long sizeOf = 0;
                sizeOf = sizeOf + this.delete(null, current, null);
                long addedSize = this.add(null, replace, null, force);
                if (addedSize < 0) {
                    // roll back and signal failure
                    this.add(null, current, null, false);
                    sizeOf = Long.MAX_VALUE;
                } else {
                    sizeOf = sizeOf - addedSize;
                }
                return sizeOf;
            case CONTAINER:
                sizeOf = 0;
                sizeOf = sizeOf + this.delete(null, null, current);
                addedSize = this.add(null, null, replace, force);
                if (addedSize < 0) {
                    // roll back and signal failure
                    this.add(null, null, current, false);
                    sizeOf = Long.MAX_VALUE;
                } else {
                    sizeOf = sizeOf - addedSize;
                }
                return sizeOf;
            case KEY:
                sizeOf = 0;
                sizeOf = sizeOf + this.delete(current, null, null);
                addedSize = this.add(replace, null, null, force);
                if (addedSize < 0) {
                    // roll back and signal failure
                    this.add(current, null, null, false);
                    sizeOf = Long.MAX_VALUE;
                } else {
                    sizeOf = sizeOf - addedSize;
                }
                return sizeOf;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public long getSize() {
        return offHeapDiskStore.getOccupiedMemory();
    }

    @Override
    public void clear() {

    }
}
