// Stand-in for the cache framework's CacheEventListener: told of elements evicted or expired.
package net.sf.ehcache.event;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Declares only eviction and expiry, while the framework's listener also has put, update and
 * remove callbacks.
 */
public interface CacheEventListener {

    void notifyElementEvicted(Ehcache cache, Element element);

    void notifyElementExpired(Ehcache cache, Element element);
}
