// Stand-in for the cache framework's AbstractPoolAccessor: an accessor bound to one pool and store.
package net.sf.ehcache.pool.impl;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;

public abstract class AbstractPoolAccessor<T> implements PoolAccessor<T> {

    private final Pool<T> pool;
    final T store;
    volatile boolean linked = true;

    protected AbstractPoolAccessor(Pool<T> pool, T store) {
        this.pool = pool;
        this.store = store;
    }

    protected final void checkLinked() {
        if (!linked) {
            throw new IllegalStateException("pool accessor is unlinked");
        }
    }

    protected final Pool<T> getPool() {
        return pool;
    }

    /**
     * Only clears linked, while the framework's unlink also takes the accessor out of its pool.
     */
    public void unlink() {
        linked = false;
    }
}
