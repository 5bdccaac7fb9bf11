// Stand-in for the cache framework's PoolEvictor: frees space in a pool by evicting from its stores.
package net.sf.ehcache.pool;

import java.util.Collection;

public interface PoolEvictor<T> {

    boolean freeSpace(Collection<T> from, long bytes);
}
