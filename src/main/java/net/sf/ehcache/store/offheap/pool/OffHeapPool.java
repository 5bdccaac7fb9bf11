/*
 * Contract for a shared off-heap pool: the page source that stores take memory from, the stores
 * registered with it, its configuration and its evictor.
 */
package net.sf.ehcache.store.offheap.pool;

import com.terracottatech.offheapstore.paging.PageSource;

import java.util.Collection;

import net.sf.ehcache.store.offheap.configuration.Configuration;

public interface OffHeapPool {

    Collection<OffHeapPoolableStore> getOffHeapPoolableStores();

    void registerStore(OffHeapPoolableStore store);

    PageSource getPageSource();

    Configuration getPoolConfiguration();

    OffHeapPoolEvictor getEvictor();
}
