// Stand-in for the cache framework's TierableStore: a store that can serve as one tier of another.
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

public interface TierableStore extends Store {

    void fill(Element element);

    void writeLock(Object key);

    void writeUnlock(Object key);
}
