/*
 * Puts a MemoryStore in front of an OffHeapStore authority through FrontEndCacheTier, with copy
 * settings taken from the cache configuration. Each write method retries in a loop. When the
 * authority throws OversizeMappingException or CrossPoolEvictionException, a top-level instance
 * asks the off-heap store to make room and tries again. A nested instance, under a disk-backed
 * store, rethrows so the outer store can handle it. fill instead swallows both exceptions.
 */
package net.sf.ehcache.store.offheap;

import com.terracottatech.offheapstore.exceptions.OversizeMappingException;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.FrontEndCacheTier;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.TierableStore;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * A front-end cache tier for an on-heap store in front of an off-heap store.
 *
 */
public class OnHeapFrontedOffHeapStore extends FrontEndCacheTier<MemoryStore, OffHeapStore> implements TierableStore {

    /**
     * True only when create built this store without a disk tier; it decides whether the private
     * handlers recover from a failure or rethrow it.
     */
    private final boolean topLevelStore;

    /**
     * Creates an on-heap front for an off-heap store
     * @param cacheConfiguration configuration for the cache (used for copy strategy)
     * @param cache the on-heap store
     * @param authority the off-heap store
     * @param topLevelStore true if this is serving as the root store, in which case oversize and cross-pool eviction
     * failures are handled here instead of being rethrown
     */
    public OnHeapFrontedOffHeapStore(CacheConfiguration cacheConfiguration, MemoryStore cache, OffHeapStore authority,
                                     boolean topLevelStore) {
        super(cache, authority, cacheConfiguration.getCopyStrategy(), cacheConfiguration.isCopyOnWrite(), cacheConfiguration.isCopyOnRead());
        this.topLevelStore = topLevelStore;
    }
    
    /**
     * {@inheritDoc}
     */
    public void fill(Element e) {
        // The public fill never copies the element for the heap tier.
        fill(e, false);
    }

    void fill(Element e, boolean doCopyForWrite) {
        try {
            Object key = e.getObjectKey();
            // Holding the key's write lock makes the two tier updates appear together to any other
            // holder of that key's lock.
            writeLock(key);
            try {
                Element copy = e;
                if (doCopyForWrite) {
                    // The copy goes only to the heap tier; the authority always receives the
                    // original element.
                    copy = copyElementForWriteIfNeeded(e);
                }
                cache.fill(copy);
                // If the authority throws here, the heap tier keeps the element it already
                // received, and the exception is swallowed below.
                authority.fill(e);
            } finally {
                writeUnlock(key);
            }
        } catch (OversizeMappingException ex) {
            // do nothing - it's just a cache
        } catch (CrossPoolEvictionException ex) {
            // do nothing - it's just a cache
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean put(Element e) {
        // Leaves the loop only on success or when a handler throws. For example, an oversize
        // element makes shrinkOthers free room and the second attempt succeeds; if shrinking
        // fails, a CacheException ends the loop. The other write overrides below follow the same
        // pattern.
        while (true) {
            try {
                return super.put(e);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(ex, e);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean putWithWriter(Element e, CacheWriterManager writer) {
        while (true) {
            try {
                return super.putWithWriter(e, writer);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(ex, e);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element putIfAbsent(Element e) throws NullPointerException {
        while (true) {
            try {
                return super.putIfAbsent(e);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(ex, e);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean replace(Element old, Element e, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
        while (true) {
            try {
                return super.replace(old, e, comparator);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(ex, e);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element replace(Element e) throws NullPointerException {
        while (true) {
            try {
                return super.replace(e);
            } catch (OversizeMappingException ex) {
                handleOversizeMappingException(ex, e);
            } catch (CrossPoolEvictionException ex) {
                handleCrossPoolEvictionException(ex);
            }
        }
    }

    /**
     * A nested instance rethrows the original exception unchanged so the disk-backed outer store
     * sees it.
     */
    private void handleOversizeMappingException(OversizeMappingException ex, Element e) {
        if (topLevelStore) {
            handleOversizeMappingException(e);
        } else {
            throw ex;
        }
    }

    private void handleCrossPoolEvictionException(CrossPoolEvictionException ex) {
        if (topLevelStore) {
            handleCrossPoolEvictionException();
        } else {
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void handleCrossPoolEvictionException() {
        // Both public handlers delegate to the off-heap authority, which does the actual freeing
        // of space.
        authority.handleCrossPoolEvictionException();
    }

    /**
     * {@inheritDoc}
     */
    public void handleOversizeMappingException(Element e) {
        authority.handleOversizeMappingException(e);
    }
}
