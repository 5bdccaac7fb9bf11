// Stand-in for the cache framework's FrontEndCacheTier: a cache tier in front of an authority that holds every element.
package net.sf.ehcache.store;

import java.io.IOException;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * A key's operations run under the authority's lock for that key. Writes go to the authority first
 * and then, where it stored them, to the cache; reads try the cache, then the authority.
 */
public abstract class FrontEndCacheTier<T extends TierableStore, U extends TierableStore> extends AbstractStore {

    protected final T cache;
    protected final U authority;
    private final SerializationCopyStrategy copyStrategy;
    private final boolean copyOnWrite;
    private final boolean copyOnRead;

    public FrontEndCacheTier(T cache, U authority, SerializationCopyStrategy copyStrategy, boolean copyOnWrite, boolean copyOnRead) {
        this.cache = cache;
        this.authority = authority;
        this.copyStrategy = copyStrategy;
        this.copyOnWrite = copyOnWrite;
        this.copyOnRead = copyOnRead;
    }

    protected Element copyElementForWriteIfNeeded(Element element) {
        // Makes one full copy, while the framework's strategy has separate copyForWrite and
        // copyForRead steps, so the stored and returned forms can differ.
        return copyOnWrite ? copyStrategy.copy(element) : element;
    }

    public void writeLock(Object key) {
        authority.writeLock(key);
    }

    public void writeUnlock(Object key) {
        authority.writeUnlock(key);
    }

    /**
     * Fills the cache with an element found in the authority.
     */
    protected void fillCache(Element element) {
        cache.fill(element);
    }

    public Element get(Object key) {
        if (key == null) {
            return null;
        }
        writeLock(key);
        try {
            Element element = cache.get(key);
            if (element == null) {
                element = authority.get(key);
                if (element != null) {
                    fillCache(element);
                }
            }
            return copyOnRead ? copyStrategy.copy(element) : element;
        } finally {
            writeUnlock(key);
        }
    }

    public Element getQuiet(Object key) {
        return get(key);
    }

    public boolean put(Element element) {
        if (element == null) {
            return false;
        }
        writeLock(element.getObjectKey());
        try {
            Element copy = copyElementForWriteIfNeeded(element);
            boolean result = authority.put(copy);
            cache.put(copy);
            return result;
        } finally {
            writeUnlock(element.getObjectKey());
        }
    }

    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        writeLock(element.getObjectKey());
        try {
            Element copy = copyElementForWriteIfNeeded(element);
            boolean result = authority.putWithWriter(copy, writerManager);
            cache.put(copy);
            return result;
        } finally {
            writeUnlock(element.getObjectKey());
        }
    }

    public Element putIfAbsent(Element element) {
        writeLock(element.getObjectKey());
        try {
            Element copy = copyElementForWriteIfNeeded(element);
            Element old = authority.putIfAbsent(copy);
            if (old == null) {
                cache.put(copy);
            }
            return old;
        } finally {
            writeUnlock(element.getObjectKey());
        }
    }

    public boolean replace(Element old, Element element, ElementValueComparator comparator) {
        writeLock(element.getObjectKey());
        try {
            Element copy = copyElementForWriteIfNeeded(element);
            boolean replaced = authority.replace(old, copy, comparator);
            if (replaced) {
                cache.put(copy);
            }
            return replaced;
        } finally {
            writeUnlock(element.getObjectKey());
        }
    }

    public Element replace(Element element) {
        writeLock(element.getObjectKey());
        try {
            Element copy = copyElementForWriteIfNeeded(element);
            Element old = authority.replace(copy);
            if (old != null) {
                cache.put(copy);
            }
            return old;
        } finally {
            writeUnlock(element.getObjectKey());
        }
    }

    public Element remove(Object key) {
        if (key == null) {
            return null;
        }
        writeLock(key);
        try {
            cache.remove(key);
            return authority.remove(key);
        } finally {
            writeUnlock(key);
        }
    }

    public Element removeWithWriter(Object key, CacheWriterManager writerManager) {
        writeLock(key);
        try {
            cache.remove(key);
            return authority.removeWithWriter(key, writerManager);
        } finally {
            writeUnlock(key);
        }
    }

    public Element removeElement(Element element, ElementValueComparator comparator) {
        writeLock(element.getObjectKey());
        try {
            cache.remove(element.getObjectKey());
            return authority.removeElement(element, comparator);
        } finally {
            writeUnlock(element.getObjectKey());
        }
    }

    public void removeAll() {
        cache.removeAll();
        authority.removeAll();
    }

    public List<?> getKeys() {
        return authority.getKeys();
    }

    public int getSize() {
        return authority.getSize();
    }

    public void dispose() {
        cache.dispose();
        authority.dispose();
    }

    public int getInMemorySize() {
        return cache.getInMemorySize() + authority.getInMemorySize();
    }

    public int getOffHeapSize() {
        return cache.getOffHeapSize() + authority.getOffHeapSize();
    }

    public int getOnDiskSize() {
        return cache.getOnDiskSize() + authority.getOnDiskSize();
    }

    public int getTerracottaClusteredSize() {
        return cache.getTerracottaClusteredSize() + authority.getTerracottaClusteredSize();
    }

    public long getInMemorySizeInBytes() {
        return cache.getInMemorySizeInBytes() + authority.getInMemorySizeInBytes();
    }

    public long getOffHeapSizeInBytes() {
        return cache.getOffHeapSizeInBytes() + authority.getOffHeapSizeInBytes();
    }

    public long getOnDiskSizeInBytes() {
        return cache.getOnDiskSizeInBytes() + authority.getOnDiskSizeInBytes();
    }

    public Status getStatus() {
        return authority.getStatus();
    }

    public boolean containsKey(Object key) {
        return cache.containsKey(key) || authority.containsKey(key);
    }

    public boolean containsKeyOnDisk(Object key) {
        return cache.containsKeyOnDisk(key) || authority.containsKeyOnDisk(key);
    }

    public boolean containsKeyOffHeap(Object key) {
        return cache.containsKeyOffHeap(key) || authority.containsKeyOffHeap(key);
    }

    public boolean containsKeyInMemory(Object key) {
        return cache.containsKeyInMemory(key) || authority.containsKeyInMemory(key);
    }

    public void expireElements() {
        cache.expireElements();
        authority.expireElements();
    }

    public void flush() throws IOException {
        cache.flush();
        authority.flush();
    }

    public boolean bufferFull() {
        return authority.bufferFull();
    }

    public Policy getInMemoryEvictionPolicy() {
        return cache.getInMemoryEvictionPolicy();
    }

    public void setInMemoryEvictionPolicy(Policy policy) {
        cache.setInMemoryEvictionPolicy(policy);
    }

    public Object getInternalContext() {
        return authority.getInternalContext();
    }

    public Object getMBean() {
        return authority.getMBean();
    }
}
