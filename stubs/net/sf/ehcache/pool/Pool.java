// Stand-in for the cache framework's Pool: a size budget shared by the stores that hold accessors on it.
package net.sf.ehcache.pool;

import java.util.Collection;

public interface Pool<T> {

    long getSize();

    long getMaxSize();

    PoolEvictor<T> getEvictor();

    Collection<T> getPoolableStores();

    PoolAccessor<T> createPoolAccessor(T store);

    void registerPoolAccessor(PoolAccessor<T> accessor);
}
