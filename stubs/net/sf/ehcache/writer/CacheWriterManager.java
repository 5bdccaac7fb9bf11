// Stand-in for the cache framework's CacheWriterManager: where writes through the cache are passed on.
package net.sf.ehcache.writer;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Element;

public interface CacheWriterManager {

    void put(Element element);

    void remove(CacheEntry entry);
}
