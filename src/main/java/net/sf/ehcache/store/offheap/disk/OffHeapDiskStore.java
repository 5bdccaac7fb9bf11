/*
 * Keeps a cache's elements in a persistent off-heap clock-cache map backed by one data file in the
 * disk store directory, and charges each write against a disk pool accessor before touching the
 * map. A write goes through onDiskPoolAccessor.add first: a result of -1 means the pool refused
 * it, and that is reported as an eviction; an accepted charge whose map write does not take effect
 * is refunded with delete. Removals, expiries and evictions refund through delete as well. Locking
 * uses the map's per-key read/write locks. Status moves from UNINITIALISED to ALIVE in a
 * constructor, and from ALIVE to SHUTDOWN once in dispose.
 */
package net.sf.ehcache.store.offheap.disk;

import com.terracottatech.offheapstore.statistics.jmx.ConcurrentMapStatisticsManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.ReadWriteLockSync;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.PoolableStore;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.TierableStore;
import net.sf.ehcache.store.offheap.configuration.DerivedDiskConfiguration;
import net.sf.ehcache.store.offheap.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * A single-tier store that reports every entry as on disk and nothing on heap or off heap.
 */
public class OffHeapDiskStore extends AbstractStore implements TierableStore, PoolableStore {

    /**
     * Compare-and-set on this reference lets only the first dispose call release the map and the
     * file.
     */
    protected final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);
    protected final File dataFile;
    protected final EhcachePersistentConcurrentOffHeapClockCache map;
    private final RegisteredEventListeners eventService;
    protected volatile PoolAccessor<PoolableStore> onDiskPoolAccessor;
    /**
     * Created lazily by getInternalContext.
     */
    private CacheLockProvider lockProvider;
    private final CacheConfiguration config;
    /**
     * When true, writes are forced into the pool even when it is full, and evictFromOnDisk evicts
     * nothing.
     */
    private volatile boolean cachePinned;


    /**
     * Constructs the disk store for the given cache.
     *
     * @param cache the cache this store belongs to
     * @param diskStorePath the directory holding the data file; a null path
     *                      makes construction fail with a CacheException.
     * @param pool the pool the store's disk usage is accounted in
     */
    public OffHeapDiskStore(Ehcache cache, String diskStorePath, Pool<PoolableStore> pool) {
        // A null path means no disk store was configured, so construction fails before any file
        // work.
        if (diskStorePath == null) {
            throw new CacheException(cache.getName() + " Cache: Could not create disk store. "
                                     + "This CacheManager configuration does not allow creation of DiskStores. "
                                     + "If you wish to create DiskStores, please configure a diskStore path.");
        }
        this.config = cache.getCacheConfiguration();
        
        try {
            // Ensure the store path
            File diskDir = new File(diskStorePath);
            // An existing plain file at the path fails the same way as a directory that cannot be
            // created.
            if (diskDir.exists() && !diskDir.isDirectory()) {
                throw new CacheException("Store directory \"" + diskDir.getCanonicalPath()
                                           + "\" exists and is not a directory.");
            } else if (!diskDir.exists() && !diskDir.mkdirs()) {
                throw new CacheException("Could not create cache directory \"" + diskDir.getCanonicalPath() + "\".");
            }

            // Slashes in the cache name become underscores, so a cache named "a/b" uses "a_b.data"
            // directly in diskDir rather than in a subdirectory.
            dataFile = new File(diskDir, cache.getName().replace('/', '_') + ".data");
            // The file is also removed on a normal JVM exit, so its contents do not outlive the
            // process.
            dataFile.deleteOnExit();

            this.map = EhcachePersistentConcurrentOffHeapClockCache.create(dataFile,
                cache.getCacheEventNotificationService(), config, new DerivedDiskConfiguration(cache.getName(),
                getMaxOnDiskSize(cache)));
            
            // An unbounded pool builds its own accessor; any other pool gets this store's
            // serialization-sizing accessor, which must be registered with the pool to be counted
            // there.
            if (pool instanceof UnboundedPool) {
                this.onDiskPoolAccessor = pool.createPoolAccessor(this);
            } else {
                this.onDiskPoolAccessor = new OffHeapDiskStorePoolAccessor(pool, this);
                pool.registerPoolAccessor(this.onDiskPoolAccessor);
            }
        } catch (IOException e) {
            throw new CacheException("Failed to create disk store", e);
        }
        this.eventService = cache.getCacheEventNotificationService();
        cachePinned = determineCachePinned(cache.getCacheConfiguration());
        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
            throw new AssertionError();
        }
    }

    /**
     * The manager-level local disk limit takes precedence over the cache's own limit, which counts
     * only when positive; with neither, the off-heap byte size is used, e.g. manager unset and
     * cache limit 0 gives getMaxMemoryOffHeapInBytes().
     */
    protected static long getMaxOnDiskSize(Ehcache cache) {
        CacheConfiguration config = cache.getCacheConfiguration();
        long maxOnDiskSize = config.getMaxMemoryOffHeapInBytes();
        if ( cache.getCacheManager().getConfiguration().isMaxBytesLocalDiskSet() ) {
            maxOnDiskSize = cache.getCacheManager().getConfiguration().getMaxBytesLocalDisk();
        } else if ( config.getMaxBytesLocalDisk() > 0 ) {
            maxOnDiskSize = config.getMaxBytesLocalDisk();
        }
        return maxOnDiskSize;
    }

    /**
     * Takes an already built map and does no directory or file setup; cachePinned stays false
     * here.
     */
    public OffHeapDiskStore(File dataFile, EhcachePersistentConcurrentOffHeapClockCache map, RegisteredEventListeners eventService, Pool<PoolableStore> onDiskPool, CacheConfiguration config) {
        this.dataFile = dataFile;
        this.map = map;
        this.eventService = eventService;

        if (onDiskPool instanceof UnboundedPool) {
            this.onDiskPoolAccessor = onDiskPool.createPoolAccessor(this);
        } else {
            this.onDiskPoolAccessor = new OffHeapDiskStorePoolAccessor(onDiskPool, this);
            onDiskPool.registerPoolAccessor(this.onDiskPoolAccessor);
        }
        this.config = config;

        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
            throw new AssertionError();
        }
    }

    /**
     * Only the INCACHE store setting pins, and only when the cache overflows to disk or is disk
     * persistent; an unknown store value throws.
     */
    private boolean determineCachePinned(CacheConfiguration cacheConfiguration) {
        PinningConfiguration pinningConfiguration = cacheConfiguration.getPinningConfiguration();
        if (pinningConfiguration == null) {
            return false;
        }
        switch(pinningConfiguration.getStore()) {
            case LOCALHEAP:
                return false;
            case LOCALMEMORY:
                return false;
            case INCACHE:
                return cacheConfiguration.isOverflowToDisk() || cacheConfiguration.isDiskPersistent();
            default:
                throw new IllegalArgumentException();
        }
    }

    public void fill(Element element) {
        put(element);
    }

    /**
     * Returns true when the key was new or the pool refused the element, and false for a null
     * element or an overwrite.
     */
    public boolean put(final Element element) throws CacheException {
        if (element == null) {
            return false;
        }

        if ((onDiskPoolAccessor.add(element.getObjectKey(),element.getObjectValue(), element, cachePinned) > -1L)) {
            return map.put(element.getKey(), element) == null;
        } else {
            // On refusal, any older value for the key is dropped as well, so get does not keep
            // returning it after a refused put.
            map.remove(element.getObjectKey());
            eventService.notifyElementEvicted(element, false);
            return true;
        }
    }

    /**
     * The writer is called even when the store refused the element.
     */
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        boolean result = put(element);
        if (writerManager != null) {
            writerManager.put(element);
        }
        return result;
    }

    public Element get(Object key) {
        if (key == null) {
            return null;
        }
        return map.get(key);
    }

    public Element getQuiet(Object key) {
        return get(key);
    }

    /**
     * Wraps the map's key set in a List adapter instead of building a new list.
     */
    public List<?> getKeys() {
        return new SetAsList<>(map.keySet());
    }

    /**
     * The pool is refunded only when a mapping was actually removed.
     */
    public Element remove(final Object key) {
        if (key == null) {
            return null;
        }
        Element removedElement = map.remove(key);
        if (removedElement != null) {
            onDiskPoolAccessor.delete(removedElement.getObjectKey(), removedElement.getObjectValue(), removedElement );
        }
        return removedElement;
    }

    /**
     * The writer receives a CacheEntry even when nothing was removed, with a null element in that
     * case.
     */
    public Element removeWithWriter(final Object key, CacheWriterManager writerManager) throws CacheException {
        Element removed = remove(key);
        if (writerManager != null) {
            writerManager.remove(new CacheEntry(key, removed));
        }
        return removed;
    }

    public void removeAll() throws CacheException {
        map.clear();
        // The accessor is cleared after the map; the sizing accessor's clear does nothing.
        onDiskPoolAccessor.clear();
    }

    /**
     * The element is charged before the insert and refunded if a mapping already existed. On
     * refusal the element itself is returned, so the caller sees a non-null result and treats it
     * as not inserted.
     */
    public Element putIfAbsent(Element element) throws NullPointerException {
        if ((onDiskPoolAccessor.add(element.getObjectKey(),element.getObjectValue(), element, cachePinned) > -1L)) {
            Element oldElement = map.putIfAbsent(element.getKey(), element);
            if (oldElement != null) {
                onDiskPoolAccessor.delete(element.getObjectKey(),element.getObjectValue(), element );
            }
            return oldElement;
        } else {
            eventService.notifyElementEvicted(element, false);
            return element;
        }
    }

    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        Object key = element.getObjectKey();
        // Holding the key's write lock keeps the value read next the same as the one the
        // conditional remove compares against, so the refund uses the removed element.
        Lock lock = map.getLock(key).writeLock();
        lock.lock();
        try {
            Element value = map.get(key);
            if (!map.remove(key, element, comparator)) {
                return null;
            } else {
                onDiskPoolAccessor.delete(value.getObjectKey(), value.getObjectValue(), value );
                return value;
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * The new element is charged before the swap and refunded when the old value did not match. A
     * refusal returns false and fires an eviction event.
     */
    public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
        if ((onDiskPoolAccessor.add(element.getObjectKey(),element.getObjectValue(), element, cachePinned) > -1L)) {
            boolean replaced = map.replace(element.getKey(), old, element, comparator);
            if (!replaced) {
                onDiskPoolAccessor.delete(element.getObjectKey(),element.getObjectValue(), element);
            }
            return replaced;
        } else {
            eventService.notifyElementEvicted(element, false);
            return false;
        }
    }

    public Element replace(Element element) throws NullPointerException {
        if ((onDiskPoolAccessor.add(element.getObjectKey(),element.getObjectValue(), element, cachePinned) > -1L)) {
            // A null result means the key was absent and nothing was stored, so the new element's
            // charge is refunded.
            Element oldElement = map.replace(element.getKey(), element);
            if (oldElement == null) {
                onDiskPoolAccessor.delete(element.getObjectKey(),element.getObjectValue(), element);
            }
            return oldElement;
        } else {
            eventService.notifyElementEvicted(element, false);
            // A refused element also returns null, the same result as an absent key.
            return null;
        }
    }

    public void dispose() {
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            try {
                // The map is closed before its backing file is deleted and the accessor is
                // unlinked from the pool.
                map.close();
                dataFile.delete();
                onDiskPoolAccessor.unlink();
            } catch (IOException e) {
                throw new CacheException("Failed to cleanly dispose the disk store", e);
            }
        }
    }

    public int getSize() {
        return map.size();
    }

    /**
     * The heap and off-heap counters below stay zero because all data sits in the disk tier.
     */
    public int getInMemorySize() {
        return 0;
    }

    public int getOffHeapSize() {
        return 0;
    }

    public int getOnDiskSize() {
        return getSize();
    }

    public int getTerracottaClusteredSize() {
        return 0;
    }

    public long getInMemorySizeInBytes() {
        return 0;
    }

    public long getOffHeapSizeInBytes() {
        return 0;
    }

    public long getOccupiedMemory() {
        return map.getOccupiedMemory();
    }

    public long getOnDiskSizeInBytes() {
        // A negative accessor size falls back to the map's own occupied memory.
        if ( onDiskPoolAccessor.getSize() < 0 ) {
            return map.getOccupiedMemory();    
        } else {
            return onDiskPoolAccessor.getSize();
        }
    }

    public Status getStatus() {
        return status.get();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsKeyOnDisk(Object key) {
        return containsKey(key);
    }

    public boolean containsKeyOffHeap(Object key) {
        return false;
    }

    public boolean containsKeyInMemory(Object key) {
        return false;
    }

    public void expireElements() {
        Iterator<Serializable> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Serializable key = iterator.next();
            Element value = get(key);
            // The key may have been removed or evicted since the key set was read.
            if (value != null && value.isExpired()) {
                // The two-argument remove succeeds only if the key still maps to this expired
                // element, so a value replaced concurrently is kept, and the refund and expiry
                // event happen only on success.
                if (map.remove(key, value)) {
                    onDiskPoolAccessor.delete(key, value.getObjectValue(), value);
                    eventService.notifyElementExpiry(value, false);
                }
            }
        }
    }

    public void flush() throws IOException {
    }

    public boolean bufferFull() {
        return map.bufferFull();
    }

    public Policy getInMemoryEvictionPolicy() {
        return null;
    }

    public void setInMemoryEvictionPolicy(Policy policy) {
    }

    /**
     * The per-key syncs handed out wrap the same map locks used by readLock(key) and
     * writeLock(key).
     */
    public Object getInternalContext() {
        CacheLockProvider current = lockProvider;
        if (current == null) {
            lockProvider = current = new LockProvider();
        }
        return current;
    }

    public void readLock(Object key) {
        map.getLock(key).readLock().lock();
    }

    public void readUnlock(Object key) {
        map.getLock(key).readLock().unlock();
    }

    public void writeLock(Object key) {
        map.getLock(key).writeLock().lock();
    }

    public void writeUnlock(Object key) {
        map.getLock(key).writeLock().unlock();
    }

    public void readLock() {
        // Takes every lock returned by getOrderedLocks in turn; the matching unlock method walks
        // the same list.
        for (ReentrantReadWriteLock lock : map.getOrderedLocks()) {
            lock.readLock().lock();
        }
    }

    public void readUnlock() {
        for (ReentrantReadWriteLock lock : map.getOrderedLocks()) {
            lock.readLock().unlock();
        }
    }

    public void writeLock() {
        for (ReentrantReadWriteLock lock : map.getOrderedLocks()) {
            lock.writeLock().lock();
        }
    }

    public void writeUnlock() {
        for (ReentrantReadWriteLock lock : map.getOrderedLocks()) {
            lock.writeLock().unlock();
        }
    }

    /**
     * A new statistics wrapper over the map is built on each call.
     */
    public Object getMBean() {
        return new ConcurrentMapStatisticsManager(map);
    }

    class LockProvider implements CacheLockProvider {

        public Sync getSyncForKey(Object key) {
            return new ReadWriteLockSync(map.getLock(key));
        }

    }

    /**
     * Nothing is held on heap or off heap, so these requests never evict.
     */
    public boolean evictFromOnHeap(int count, long size) {
        return false;
    }

    public boolean evictFromOffHeap(int count, long size) {
        return false;
    }

    /**
     * Evicts up to count entries one at a time and refunds each; size is not used. With count 3
     * and two evictable entries, two are evicted and refunded, and the third evictOne returns
     * null, giving false.
     */
    public boolean evictFromOnDisk(int count, long size) {
        if (cachePinned) {
            return false;
        }
        for (int i = 0; i<count; i++) {
            Element evicted = map.evictOne();
            if (evicted==null) {
                return false;
            }
            onDiskPoolAccessor.delete(evicted.getObjectKey(), evicted.getObjectValue(), evicted);
        }
        return true;
    }

    public float getApproximateDiskHitRate() {
        return map.getHitRate();
    }

    public float getApproximateDiskMissRate() {
        return map.getMissRate();
    }

    public float getApproximateHeapHitRate() {
        return 0;
    }

    public float getApproximateHeapMissRate() {
        return 0;
    }

}
