// Stand-in for the cache framework's Sync: a lock taken and released by type.
package net.sf.ehcache.concurrent;

public interface Sync {

    void lock(LockType type);

    void unlock(LockType type);
}
