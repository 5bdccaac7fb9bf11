// Stand-in for the cache framework's PoolAccessor: one store's account in a pool.
package net.sf.ehcache.pool;

public interface PoolAccessor<T> {

    /**
     * @return the bytes added, or -1 when the pool refuses them
     */
    long add(Object key, Object value, Object container, boolean force);

    long delete(Object key, Object value, Object container);

    long replace(Role role, Object current, Object replacement, boolean force);

    long getSize();

    void clear();

    void unlink();
}
