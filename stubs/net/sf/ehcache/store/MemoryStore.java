// Stand-in for the cache framework's on-heap MemoryStore: up to maxEntriesLocalHeap elements, least recently used dropped first.
package net.sf.ehcache.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.writer.CacheWriterManager;

public class MemoryStore extends AbstractStore implements TierableStore {

    private final Map<Object, Element> map;
    private final ReentrantLock lock = new ReentrantLock();
    private volatile Status status = Status.STATUS_ALIVE;

    /**
     * @param maxEntries the most elements held; 0 for no bound
     */
    private MemoryStore(final int maxEntries) {
        // Drops the least recently used entry and tells no one, while the framework evicts by its
        // configured policy and notifies listeners of each eviction.
        this.map = new LinkedHashMap<Object, Element>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Element> eldest) {
                return maxEntries > 0 && size() > maxEntries;
            }
        };
    }

    /**
     * The on-heap pool is not accounted by this stand-in.
     */
    public static MemoryStore create(Ehcache cache, Pool pool) {
        return new MemoryStore(cache.getCacheConfiguration().getMaxEntriesLocalHeap());
    }

    /**
     * Always puts and evicts when full, while the framework's fill can skip an element that would
     * force an eviction.
     */
    public void fill(Element element) {
        put(element);
    }

    public synchronized boolean put(Element element) {
        return element != null && map.put(element.getObjectKey(), element) == null;
    }

    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        boolean result = put(element);
        if (writerManager != null) {
            writerManager.put(element);
        }
        return result;
    }

    public synchronized Element get(Object key) {
        return map.get(key);
    }

    /**
     * Same as get, so it also moves the key to most recent, while the framework's getQuiet leaves
     * access statistics alone.
     */
    public Element getQuiet(Object key) {
        return get(key);
    }

    public synchronized List<?> getKeys() {
        return new ArrayList<Object>(map.keySet());
    }

    public synchronized int getSize() {
        return map.size();
    }

    public synchronized Element remove(Object key) {
        return map.remove(key);
    }

    public Element removeWithWriter(Object key, CacheWriterManager writerManager) {
        Element removed = remove(key);
        if (writerManager != null) {
            writerManager.remove(new CacheEntry(key, removed));
        }
        return removed;
    }

    public synchronized void removeAll() {
        map.clear();
    }

    public synchronized Element putIfAbsent(Element element) {
        Element old = map.get(element.getObjectKey());
        if (old == null) {
            map.put(element.getObjectKey(), element);
        }
        return old;
    }

    public synchronized Element removeElement(Element element, ElementValueComparator comparator) {
        Element existing = map.get(element.getObjectKey());
        if (existing == null || !comparator.equals(element, existing)) {
            return null;
        }
        return map.remove(element.getObjectKey());
    }

    public synchronized boolean replace(Element old, Element element, ElementValueComparator comparator) {
        Element existing = map.get(element.getObjectKey());
        if (existing == null || !comparator.equals(old, existing)) {
            return false;
        }
        map.put(element.getObjectKey(), element);
        return true;
    }

    public synchronized Element replace(Element element) {
        return map.containsKey(element.getObjectKey()) ? map.put(element.getObjectKey(), element) : null;
    }

    public void dispose() {
        removeAll();
        status = Status.STATUS_SHUTDOWN;
    }

    public int getInMemorySize() {
        return getSize();
    }

    public int getOffHeapSize() {
        return 0;
    }

    public int getOnDiskSize() {
        return 0;
    }

    public int getTerracottaClusteredSize() {
        return 0;
    }

    /**
     * Heap bytes are not measured by this stand-in.
     */
    public long getInMemorySizeInBytes() {
        return 0;
    }

    public long getOffHeapSizeInBytes() {
        return 0;
    }

    public long getOnDiskSizeInBytes() {
        return 0;
    }

    public Status getStatus() {
        return status;
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsKeyOnDisk(Object key) {
        return false;
    }

    public boolean containsKeyOffHeap(Object key) {
        return false;
    }

    public boolean containsKeyInMemory(Object key) {
        return containsKey(key);
    }

    /**
     * Removes expired elements without notice, while the framework reports each one to the cache's
     * expiry listeners.
     */
    public synchronized void expireElements() {
        for (Iterator<Element> it = map.values().iterator(); it.hasNext();) {
            if (it.next().isExpired()) {
                it.remove();
            }
        }
    }

    public void flush() {
    }

    public boolean bufferFull() {
        return false;
    }

    /**
     * Always null, and the setter does nothing, while the framework returns and applies the
     * configured policy.
     */
    public Policy getInMemoryEvictionPolicy() {
        return null;
    }

    public void setInMemoryEvictionPolicy(Policy policy) {
    }

    public Object getInternalContext() {
        return null;
    }

    public void writeLock(Object key) {
        lock.lock();
    }

    public void writeUnlock(Object key) {
        lock.unlock();
    }

    public Object getMBean() {
        return null;
    }
}
