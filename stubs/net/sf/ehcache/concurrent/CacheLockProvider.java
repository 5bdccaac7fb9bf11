// Stand-in for the cache framework's CacheLockProvider: hands out the lock of a key.
package net.sf.ehcache.concurrent;

public interface CacheLockProvider {

    Sync getSyncForKey(Object key);
}
