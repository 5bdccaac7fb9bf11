// Stand-in for the cache framework's UnboundedPool: no limit; its accessors accept all and report size -1.
package net.sf.ehcache.pool.impl;

import java.util.Collection;
import java.util.Collections;

import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolEvictor;
import net.sf.ehcache.pool.PoolableStore;
import net.sf.ehcache.pool.Role;

public class UnboundedPool implements Pool<PoolableStore> {

    public long getSize() {
        return -1;
    }

    public long getMaxSize() {
        return -1;
    }

    public PoolEvictor<PoolableStore> getEvictor() {
        return null;
    }

    public Collection<PoolableStore> getPoolableStores() {
        return Collections.emptyList();
    }

    public PoolAccessor<PoolableStore> createPoolAccessor(PoolableStore store) {
        return new AbstractPoolAccessor<PoolableStore>(this, store) {
            public long add(Object key, Object value, Object container, boolean force) {
                return 0;
            }

            public long delete(Object key, Object value, Object container) {
                return 0;
            }

            public long replace(Role role, Object current, Object replacement, boolean force) {
                return 0;
            }

            public long getSize() {
                return -1;
            }

            public void clear() {
            }
        };
    }

    public void registerPoolAccessor(PoolAccessor<PoolableStore> accessor) {
    }
}
