/*
 * Holds one off-heap memory pool. The constructor builds a page source sized by the
 * configuration's maximum size and chunk-size bounds. The pool then hands that same source, the
 * configuration and the supplied evictor to every caller, and it keeps a list of every store
 * registered with it.
 */
package net.sf.ehcache.store.offheap.pool.impl;

import com.terracottatech.offheapstore.buffersource.OffHeapBufferSource;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.paging.UpfrontAllocatingPageSource;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.store.offheap.configuration.Configuration;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolEvictor;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;

public class OffHeapPoolImpl implements OffHeapPool {

    private final OffHeapPoolEvictor evictor;
    /**
     * A CopyOnWriteArrayList lets callers iterate the list while other threads register stores.
     * Registering the same store twice adds it twice.
     */
    private final Collection<OffHeapPoolableStore> caches = new CopyOnWriteArrayList<OffHeapPoolableStore>();
    private final Configuration config;
    private final PageSource source;

    public OffHeapPoolImpl(Configuration config, OffHeapPoolEvictor evictor) {
        this.config = config;
        this.evictor = evictor;
        // Built once per pool, so every store that uses this pool draws from the same page source
        // and its size limit.
        this.source = new UpfrontAllocatingPageSource(new OffHeapBufferSource(), config.getMaximumSize(), config.getMaximumChunkSize(), config.getMinimumChunkSize());
    }

    @Override
    public Collection<OffHeapPoolableStore> getOffHeapPoolableStores() {
        // Returns the live list, not a copy, so stores registered later show up to anyone holding
        // it.
        return this.caches;
    }

    @Override
    public void registerStore(OffHeapPoolableStore store) {
        this.caches.add(store);
    }

    @Override
    public PageSource getPageSource() {
        return this.source;
    }

    @Override
    public Configuration getPoolConfiguration() {
        return this.config;
    }

    @Override
    public OffHeapPoolEvictor getEvictor() {
        return this.evictor;
    }

}
