/*
 * Creates one off-heap buffer storage engine per call. All engines draw pages of the configured
 * size from the same page source and convert keys and elements with the Ehcache key and element
 * portabilities. The victim flag given to the constructor is passed unchanged to every engine it
 * creates.
 */
package net.sf.ehcache.store.offheap.factories;

import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.storage.OffHeapBufferStorageEngine;
import com.terracottatech.offheapstore.storage.StorageEngine;
import com.terracottatech.offheapstore.storage.StorageEngineFactory;

import java.io.Serializable;

import net.sf.ehcache.Element;
import net.sf.ehcache.store.offheap.portability.EhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.EhcacheKeyPortability;

/**
 * Custom Storage engine factory.
 *
 * @see OffHeapBufferStorageEngine
 */
public class EhcacheStorageEngineFactory implements StorageEngineFactory<Serializable, Element> {

    private final PageSource source;
    private final int pageSize;
    private final boolean victim;

    public EhcacheStorageEngineFactory(PageSource source, int pageSize, boolean victim) {
        this.source = source;
        this.pageSize = pageSize;
        this.victim = victim;
    }

    @Override
    public StorageEngine<Serializable, Element> newInstance() {
        return new OffHeapBufferStorageEngine<Serializable, Element>(source, pageSize, new EhcacheKeyPortability(), new EhcacheElementPortability(), false, victim);
    }

}
