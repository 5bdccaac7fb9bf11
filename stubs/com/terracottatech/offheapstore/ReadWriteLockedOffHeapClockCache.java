// Stand-in for the off-heap map engine's ReadWriteLockedOffHeapClockCache: one segment, a clock-evicting map under one lock.
package com.terracottatech.offheapstore;

import com.terracottatech.offheapstore.exceptions.OversizeMappingException;
import com.terracottatech.offheapstore.paging.Page;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.storage.StorageEngine;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An open-addressed table of the pages that hold the mappings. When the storage engine has no room
 * for a write, storageEngineFailure runs and the write is tried again; by default it evicts the
 * clock's next victim, passing over once a mapping read since the hand last came by.
 */
public class ReadWriteLockedOffHeapClockCache<K, V> {

    private static final Page REMOVED = new Page(null, -1, -1);

    protected final StorageEngine<? super K, ? super V> storageEngine;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final int initialTableSize;
    private int[] hashes;
    private Page[] pages;
    private boolean[] accessed;
    private volatile int size;
    private int removed;
    private int hand;

    public ReadWriteLockedOffHeapClockCache(PageSource tableSource, StorageEngine<? super K, ? super V> storageEngine, int tableSize) {
        this(tableSource, false, storageEngine, tableSize);
    }

    /**
     * The table is kept on heap here, so the table source and its stealing are not used.
     */
    public ReadWriteLockedOffHeapClockCache(PageSource tableSource, boolean tableAllocationsSteal,
                                            StorageEngine<? super K, ? super V> storageEngine, int tableSize) {
        this.storageEngine = storageEngine;
        this.initialTableSize = Integer.highestOneBit(Math.max(tableSize, 2) - 1) << 1;
        resize(initialTableSize);
    }

    public V get(Object key) {
        lock.readLock().lock();
        try {
            int index = indexOf(key, hash(key));
            if (index < 0) {
                return null;
            }
            accessed[index] = true;
            return getAtTableOffset(index);
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean containsKey(Object key) {
        lock.readLock().lock();
        try {
            return indexOf(key, hash(key)) >= 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    public V put(K key, V value) {
        lock.writeLock().lock();
        try {
            return write(key, value, true);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Stores the mapping only if it fits without evicting; otherwise drops the key's old mapping.
     */
    public V fill(K key, V value) {
        lock.writeLock().lock();
        try {
            return write(key, value, false);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public V putIfAbsent(K key, V value) {
        lock.writeLock().lock();
        try {
            int index = indexOf(key, hash(key));
            return index < 0 ? write(key, value, true) : getAtTableOffset(index);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public V replace(K key, V value) {
        lock.writeLock().lock();
        try {
            return indexOf(key, hash(key)) < 0 ? null : write(key, value, true);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public V remove(Object key) {
        lock.writeLock().lock();
        try {
            int index = indexOf(key, hash(key));
            if (index < 0) {
                return null;
            }
            V old = getAtTableOffset(index);
            removeAt(index);
            return old;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean remove(Object key, Object value) {
        lock.writeLock().lock();
        try {
            int index = indexOf(key, hash(key));
            if (index < 0 || !storageEngine.equalsValue(value, pages[index])) {
                return false;
            }
            removeAt(index);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            for (Page page : pages) {
                if (page != null && page != REMOVED) {
                    storageEngine.freeMapping(page);
                }
            }
            size = 0;
            resize(initialTableSize);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void destroy() {
        clear();
        storageEngine.destroy();
    }

    /**
     * Read without the lock: the pool's evictor asks every store's size from inside a segment's write lock.
     */
    public int size() {
        return size;
    }

    /**
     * Returns a copy filled under the read lock, so later writes do not show in it and removing
     * from it leaves the map unchanged. The library's map gives a live view of its keys instead.
     */
    @SuppressWarnings("unchecked")
    public Set<K> keySet() {
        lock.readLock().lock();
        try {
            Set<K> keys = new HashSet<K>();
            for (Page page : pages) {
                if (page != null && page != REMOVED) {
                    keys.add((K) storageEngine.readKey(page));
                }
            }
            return keys;
        } finally {
            lock.readLock().unlock();
        }
    }

    public Lock getWriteLock() {
        return lock.writeLock();
    }

    public ReentrantReadWriteLock getReadWriteLock() {
        return lock;
    }

    public boolean isHeldByCurrentThread() {
        return lock.isWriteLockedByCurrentThread() || lock.getReadHoldCount() > 0;
    }

    public StorageEngine<? super K, ? super V> getStorageEngine() {
        return storageEngine;
    }

    /**
     * @return the value at the table index, or null where it holds none
     */
    @SuppressWarnings("unchecked")
    public V getAtTableOffset(int index) {
        Page page = pages[index];
        return page == null || page == REMOVED ? null : (V) storageEngine.readValue(page);
    }

    /**
     * Evicts the mapping at the table index. The table is not shrunk here, whatever shrink asks.
     */
    public void evict(int index, boolean shrink) {
        removeAt(index);
    }

    /**
     * The caller holds the write lock.
     *
     * @return the table index of the clock's next victim, or -1 when the segment is empty
     */
    public int getEvictionIndex() {
        return nextVictim(-1);
    }

    /**
     * Evicts the clock's next victim, unless this thread already holds this segment's lock. Another
     * thread's lock is waited for when wait is true, and only tried otherwise.
     *
     * @return true when a mapping was evicted
     */
    public boolean shrink(boolean wait) {
        if (isHeldByCurrentThread()) {
            return false;
        } else if (wait) {
            lock.writeLock().lock();
        } else if (!lock.writeLock().tryLock()) {
            return false;
        }
        try {
            int victim = nextVictim(-1);
            if (victim < 0) {
                return false;
            }
            evict(victim, true);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Called when the storage engine had no room for a write; the mapping at activeIndex (-1 for
     * none) is the one being written over and is not evicted.
     */
    protected void storageEngineFailure(int activeIndex, Object failure) {
        int victim = nextVictim(activeIndex);
        if (victim < 0) {
            throw new OversizeMappingException();
        }
        evict(victim, false);
    }

    /**
     * The table is changed only once the new mapping is written, so a write that throws leaves the
     * key's old mapping in place.
     */
    private V write(K key, V value, boolean evict) {
        int hash = hash(key);
        int index = indexOf(key, hash);
        Page page;
        while ((page = storageEngine.writeMapping(key, value)) == null) {
            if (!evict) {
                if (index >= 0) {
                    removeAt(index);
                }
                return null;
            }
            storageEngineFailure(index, value);
        }
        if (index < 0) {
            insert(hash, page);
            return null;
        }
        V old = getAtTableOffset(index);
        storageEngine.freeMapping(pages[index]);
        pages[index] = page;
        return old;
    }

    private static int hash(Object key) {
        int hash = key.hashCode();
        return hash ^ (hash >>> 16);
    }

    private int indexOf(Object key, int hash) {
        int mask = pages.length - 1;
        for (int i = hash & mask; pages[i] != null; i = (i + 1) & mask) {
            if (pages[i] != REMOVED && hashes[i] == hash && storageEngine.equalsKey(key, pages[i])) {
                return i;
            }
        }
        return -1;
    }

    private void insert(int hash, Page page) {
        if ((size + removed + 1) * 4 > pages.length * 3) {
            Page[] live = pages;
            int[] liveHashes = hashes;
            resize((size + 1) * 2 > pages.length ? pages.length * 2 : pages.length);
            for (int i = 0; i < live.length; i++) {
                if (live[i] != null && live[i] != REMOVED) {
                    place(liveHashes[i], live[i]);
                }
            }
        }
        place(hash, page);
        size++;
    }

    private void place(int hash, Page page) {
        int mask = pages.length - 1;
        int i = hash & mask;
        while (pages[i] != null && pages[i] != REMOVED) {
            i = (i + 1) & mask;
        }
        if (pages[i] == REMOVED) {
            removed--;
        }
        hashes[i] = hash;
        pages[i] = page;
        accessed[i] = false;
    }

    private void resize(int capacity) {
        hashes = new int[capacity];
        pages = new Page[capacity];
        accessed = new boolean[capacity];
        removed = 0;
    }

    private void removeAt(int index) {
        storageEngine.freeMapping(pages[index]);
        pages[index] = REMOVED;
        size--;
        removed++;
    }

    private int nextVictim(int exclude) {
        for (int n = 0; n < 2 * pages.length; n++) {
            int i = hand++ & (pages.length - 1);
            if (pages[i] != null && pages[i] != REMOVED && i != exclude) {
                if (!accessed[i]) {
                    return i;
                }
                accessed[i] = false;
            }
        }
        return -1;
    }
}
