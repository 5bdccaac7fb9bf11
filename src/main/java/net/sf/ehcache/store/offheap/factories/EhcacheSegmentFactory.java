/*
 * Builds the off-heap cache segments of a segmented map. Each newInstance call takes a fresh
 * storage engine from the shared engine factory and wraps it in an EhcacheSegment, together with
 * the shared page source, initial table size, listeners and pinned flag. EhcacheSegment extends a
 * read-write locked clock cache. When pinned, it turns fills into puts and throws OutOfMemoryError
 * instead of evicting or absorbing a storage failure. When not pinned, it reports each eviction to
 * the listeners before the entry is removed. Its comparator-based remove and replace hold the
 * write lock across both the read and the write.
 */
package net.sf.ehcache.store.offheap.factories;

import com.terracottatech.offheapstore.ReadWriteLockedOffHeapClockCache;
import com.terracottatech.offheapstore.concurrent.SegmentFactory;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.storage.StorageEngine;
import com.terracottatech.offheapstore.storage.StorageEngineFactory;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;

public class EhcacheSegmentFactory implements SegmentFactory<Serializable, Element> {

    /**
     * Handed to every segment this factory creates, so all segments report to the same listeners.
     */
    private final RegisteredEventListeners evictionListener;
    private final StorageEngineFactory<? super Serializable, ? super Element> storageEngineFactory;
    private final PageSource tableSource;
    private final int tableSize;
    private volatile boolean cachePinned;

    public EhcacheSegmentFactory(RegisteredEventListeners evictionListener, PageSource source, StorageEngineFactory<? super Serializable, ? super Element> storageEngineFactory, int initialTableSize, boolean cachePinned) {
        this.evictionListener = evictionListener;
        this.storageEngineFactory = storageEngineFactory;
        this.tableSource = source;
        this.tableSize = initialTableSize;
        this.cachePinned = cachePinned;
    }

    @Override
    public EhcacheSegment newInstance() {
        // Each segment gets its own engine, so segments do not share storage.
        StorageEngine<? super Serializable, ? super Element> storageEngine = storageEngineFactory.newInstance();
        try {
            return new EhcacheSegment(evictionListener, tableSource, storageEngine, tableSize, cachePinned);
        } catch (RuntimeException e) {
            storageEngine.destroy();
            throw e;
        }
    }

    /**
     * Specialised ReadWriteLockedOffHeapClockCache implementation with additional
     * helper methods for ehcache.
     *
     * @see ReadWriteLockedOffHeapClockCache
     */
    public static class EhcacheSegment extends ReadWriteLockedOffHeapClockCache<Serializable, Element> {

        private final RegisteredEventListeners evictionListener;

        /**
         * Read on every fill, evict and storage failure.
         */
        protected volatile boolean cachePinned;

        EhcacheSegment(RegisteredEventListeners evictionListener, PageSource source, StorageEngine<? super Serializable, ? super Element> storageEngine, int tableSize, boolean cachePinned) {
            super(source, storageEngine, tableSize);
            this.evictionListener = evictionListener;
            this.cachePinned = cachePinned;
        }

        /**
         * Same as the other constructor, but it also passes the tableAllocationsSteal flag to the
         * superclass; the factory only uses the other constructor.
         */
        EhcacheSegment(RegisteredEventListeners evictionListener, PageSource source, boolean tableAllocationsSteal, StorageEngine<? super Serializable, ? super Element> storageEngine, int tableSize, boolean cachePinned) {
            super(source, tableAllocationsSteal, storageEngine, tableSize);
            this.evictionListener = evictionListener;
            this.cachePinned = cachePinned;
        }

        @Override
        protected void storageEngineFailure(int activeIndex, Object failure) {
            // A pinned cache may not drop entries to make room, so running out of storage space is
            // turned into an OutOfMemoryError that names the engine.
            if (cachePinned) {
                StringBuilder sb = new StringBuilder("Storage Engine and Eviction Failed.\n");
                sb.append("Cache pinned : ").append(cachePinned).append("\n");
                sb.append("Storage Engine : ").append(storageEngine);
                throw new OutOfMemoryError(sb.toString());
            } else {
                super.storageEngineFailure(activeIndex, failure);
            }
        }

        @Override
        public Element fill(Serializable key, Element value) {
            // A pinned segment stores filled entries through the ordinary put path instead of the
            // superclass fill.
            if (cachePinned) {
                return put(key, value);
            } else {
                return super.fill(key, value);
            }
        }

        @Override
        public void evict(int index, boolean shrink) {
            // Pinned entries must stay, so any eviction request on a pinned segment fails hard.
            if (cachePinned) {
                throw new OutOfMemoryError("cannot evict pinned cache");
            } else {
                // The finally block runs super.evict even if a listener throws, so the slot is
                // still evicted.
                try {
                    if (evictionListener.hasCacheEventListeners()) {
                        // The element is read before super.evict removes it; expired elements are
                        // reported as expiries, all others as evictions.
                        Element e = getAtTableOffset(index);
                        if (e.isExpired()) {
                            evictionListener.notifyElementExpiry(e, false);
                        } else {
                            evictionListener.notifyElementEvicted(e, false);
                        }
                    }
                } finally {
                    super.evict(index, shrink);
                }
            }
        }
        
        /**
         * Unlike evict, this ignores the pinned flag, reads the element even when there are no
         * listeners, and returns it to the caller; the entry is evicted in finally after the
         * return value is taken.
         */
        public Element evictWithFeedback(int index, boolean shrink){
            try {
                Element e = getAtTableOffset(index);                
                if (evictionListener.hasCacheEventListeners()) {
                    if (e.isExpired()) {
                        evictionListener.notifyElementExpiry(e, false);
                    } else {
                        evictionListener.notifyElementEvicted(e, false);
                    }
                }
                return e;
            } finally {
                super.evict(index, shrink);
            }
        } 

        /**
         * Removes the value corresponding to the specified key based on {@link ElementValueComparator}
         */
        public boolean remove(Object key, Element value, ElementValueComparator comparator) {
            Lock l = getWriteLock();
            l.lock();
            try {
                // The null-key check runs after locking, so the NullPointerException leaves
                // through the finally block, which releases the lock.
                if (key == null) {
                    throw new NullPointerException();
                }

                // A null expected value never matches, so the map is not read at all.
                if (value == null) {
                    return false;
                }

                Element existing = super.get(key);

                // The comparator, not Element.equals, decides whether the stored element matches
                // the expected one.
                if (comparator.equals(value, existing)) {
                    super.remove(key);
                    return true;
                } else {
                    return false;
                }
            } finally {
                l.unlock();
            }
        }

        /**
         * Replaces the value corresponding to the specified key based on {@link ElementValueComparator}
         */
        public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
            // The write lock covers the read, the comparison and the put, so no other writer can
            // change the entry between the check and the replacement.
            Lock l = getWriteLock();
            l.lock();
            try {
                Element existing = super.get(key);

                if (comparator.equals(oldValue, existing)) {
                    super.put(key, newValue);
                    return true;
                } else {
                    return false;
                }
            } finally {
                l.unlock();
            }
        }

    }
}
