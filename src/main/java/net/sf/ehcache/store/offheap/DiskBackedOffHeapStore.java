/*
 * Makes the root store of a cache with a disk tier: FrontEndCacheTier serves reads from the
 * on-heap fronted off-heap store and falls back to the disk store. Every write that can grow the
 * front runs inside a loop that catches the front's oversize and cross-pool failures, lets the
 * front resolve them and tries the same write again. The statistics of both tiers are exposed as
 * one compound bean.
 */
package net.sf.ehcache.store.offheap;

import com.terracottatech.offheapstore.exceptions.OversizeMappingException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.management.NotCompliantMBeanException;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.FrontEndCacheTier;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.pool.impl.CrossPoolEvictionException;
import net.sf.ehcache.store.offheap.util.CompoundingBean;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * The root store of a cache with a disk tier: the on-heap fronted off-heap store in front of the
 * disk store, which holds every element.
 */
public class DiskBackedOffHeapStore extends FrontEndCacheTier<OnHeapFrontedOffHeapStore, OffHeapDiskStore> {

    /**
     * Creates the disk-backed root store
     * @param front the on-heap fronted off-heap store, built to rethrow its oversize and cross-pool failures
     * @param disk the disk store
     */
    public DiskBackedOffHeapStore(OnHeapFrontedOffHeapStore front, OffHeapDiskStore disk) {
        // The front already copies for its heap tier, so this tier copies nothing itself.
        super(front, disk, null, false, false);
    }

    /**
     * An element read from disk goes to the front as a copy, so the element handed to the caller
     * is not the one held on heap.
     */
    @Override
    protected void fillCache(Element e) {
        cache.fill(e, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean put(Element e) {
        // Each write override delegates to the inherited write through retrying; a write left out
        // of it would pass the front's rethrown exceptions straight to the caller.
        return retrying(e, () -> super.put(e));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean putWithWriter(Element e, CacheWriterManager writer) {
        return retrying(e, () -> super.putWithWriter(e, writer));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element putIfAbsent(Element e) {
        return retrying(e, () -> super.putIfAbsent(e));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean replace(Element old, Element e, ElementValueComparator comparator) {
        return retrying(e, () -> super.replace(old, e, comparator));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element replace(Element e) {
        return retrying(e, () -> super.replace(e));
    }

    /**
     * The front rethrows its oversize and cross-pool failures: each handler frees space and returns,
     * so the write is retried, or throws and ends the loop.
     */
    private <R> R retrying(Element e, Supplier<R> write) {
        // There is no retry limit, so the loop ends only when a write returns or a handler throws.
        while (true) {
            try {
                return write.get();
            } catch (OversizeMappingException ex) {
                // The element being written is passed so the front can deal with the mapping that
                // did not fit; after it returns, the same supplier runs again from the start.
                cache.handleOversizeMappingException(e);
            } catch (CrossPoolEvictionException ex) {
                // This handler needs no element; once it returns, the whole write is attempted
                // again.
                cache.handleCrossPoolEvictionException();
            }
        }
    }

    /**
     * Compounds the off-heap and disk statistics beans, under the prefixes "offheap" and "disk".
     */
    @Override
    public Object getMBean() {
        Map<String, Object> beans = new HashMap<String, Object>();
        // Here cache is the front tier and authority the disk store, both inherited from
        // FrontEndCacheTier.
        beans.put("offheap", cache.getMBean());
        beans.put("disk", authority.getMBean());
        try {
            return new CompoundingBean(beans);
        } catch (NotCompliantMBeanException e) {
            // Wraps the checked JMX exception so callers of getMBean only ever see a
            // CacheException.
            throw new CacheException("Failed to compound the statistics beans", e);
        }
    }
}
