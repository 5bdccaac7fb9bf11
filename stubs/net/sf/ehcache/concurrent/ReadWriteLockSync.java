// Stand-in for the cache framework's ReadWriteLockSync: a Sync over a ReentrantReadWriteLock.
package net.sf.ehcache.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockSync implements Sync {

    private final ReentrantReadWriteLock lock;

    public ReadWriteLockSync(ReentrantReadWriteLock lock) {
        this.lock = lock;
    }

    public void lock(LockType type) {
        side(type).lock();
    }

    public void unlock(LockType type) {
        side(type).unlock();
    }

    private Lock side(LockType type) {
        return type == LockType.READ ? lock.readLock() : lock.writeLock();
    }
}
