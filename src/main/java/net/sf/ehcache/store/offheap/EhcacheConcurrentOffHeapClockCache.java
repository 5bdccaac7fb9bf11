/*
 * Builds the segmented clock-cache map behind the off-heap store in one of two ways. It can use a
 * page source that it allocates up front itself, or the pool's page source, wrapped so that a
 * failed allocation asks the pool's evictor for room and then tries once more. Both paths meet in
 * the private create, which gives the same page source to the storage engines and to the segment
 * factory. The two compare-and-set operations route the call to the key's segment.
 */
package net.sf.ehcache.store.offheap;

import com.terracottatech.offheapstore.buffersource.OffHeapBufferSource;
import com.terracottatech.offheapstore.concurrent.ConcurrentOffHeapClockCache;
import com.terracottatech.offheapstore.paging.Page;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.paging.UpfrontAllocatingPageSource;

import java.io.Serializable;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.offheap.configuration.Configuration;
import net.sf.ehcache.store.offheap.configuration.HeuristicConfiguration;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory.EhcacheSegment;
import net.sf.ehcache.store.offheap.factories.EhcacheStorageEngineFactory;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;

/**
 * The off-heap store's map: segments from an {@link EhcacheSegmentFactory}, all storing into one page
 * source, either the store's own or its pool's.
 */
public class EhcacheConcurrentOffHeapClockCache extends ConcurrentOffHeapClockCache<Serializable, Element> {

    protected EhcacheConcurrentOffHeapClockCache(EhcacheSegmentFactory segmentFactory, int concurrency) {
        super(segmentFactory, concurrency);
    }

    /**
     * Creates a map over a page source of its own, of the configured size.
     */
    public static EhcacheConcurrentOffHeapClockCache create(RegisteredEventListeners listeners, HeuristicConfiguration config, boolean pinned) {
        // Reserves up to the maximum size and hands it out in chunks between the maximum and
        // minimum chunk sizes; under the heuristic configuration a 16 MB store gets chunks from 16
        // MB down to 1 MB.
        PageSource source = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), config.getMaximumSize(),
                config.getMaximumChunkSize(), config.getMinimumChunkSize());
        return create(listeners, config, source, pinned);
    }

    /**
     * Creates a map over the pool's page source. When the pool has no room for an allocation, the
     * pool's evictor frees space for this store, preferring to evict from it; it throws a
     * CrossPoolEvictionException instead when another store should give up the space, and the
     * caller of the store then resolves it and retries the write.
     */
    public static EhcacheConcurrentOffHeapClockCache createPooled(final OffHeapPool pool, final OffHeapPoolableStore store,
                                                                  RegisteredEventListeners listeners, boolean pinned) {
        PageSource source = new PageSource() {
            public Page allocate(int size) {
                // A null page means the shared pool has no free room for this size.
                Page page = pool.getPageSource().allocate(size);
                // freeSpace is asked only after a failed allocation, and the allocation is retried
                // only once, only when freeSpace reports success; otherwise null goes back to the
                // map.
                if (page == null && pool.getEvictor().freeSpace(store, pool.getOffHeapPoolableStores(), size)) {
                    page = pool.getPageSource().allocate(size);
                }
                return page;
            }

            public void free(Page page) {
                // Freed pages return to the pool's page source, so space released by one store can
                // be allocated by another store in the pool.
                pool.getPageSource().free(page);
            }
        };
        // Segment sizes and concurrency come from the pool's configuration, not from the store's
        // own.
        return create(listeners, pool.getPoolConfiguration(), source, pinned);
    }

    private static EhcacheConcurrentOffHeapClockCache create(RegisteredEventListeners listeners, Configuration config,
                                                             PageSource source, boolean pinned) {
        // The storage engines and the segments draw on the same page source, so segment tables and
        // element data share one budget.
        EhcacheStorageEngineFactory storageEngineFactory = new EhcacheStorageEngineFactory(source, config.getSegmentDataPageSize(), !pinned);
        // Concurrency sets the number of segments; under the heuristic configuration it is a power
        // of two from 1 to 16, which the persistent subclass relies on when it masks a counter
        // into a segment index.
        return new EhcacheConcurrentOffHeapClockCache(new EhcacheSegmentFactory(listeners, source, storageEngineFactory,
                config.getInitialSegmentTableSize(), pinned), config.getConcurrency());
    }

    /**
     * Removes the key's mapping if the comparator matches it with the given element.
     */
    public boolean remove(Object key, Element value, ElementValueComparator comparator) {
        // The cast holds because the segment factory given to the constructor builds
        // EhcacheSegments.
        return ((EhcacheSegment) segmentFor(key)).remove(key, value, comparator);
    }

    /**
     * Replaces the key's mapping if the comparator matches it with the old element.
     */
    public boolean replace(Serializable key, Element oldValue, Element newValue, ElementValueComparator comparator) {
        return ((EhcacheSegment) segmentFor(key)).replace(key, oldValue, newValue, comparator);
    }
}
