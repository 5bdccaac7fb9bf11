/*
 * Builds and runs an off-heap tier that holds only serializable elements in an
 * EhcacheConcurrentOffHeapClockCache keyed by element key. The static create method first checks
 * the off-heap license and warns about a small heap limit. It then builds an on-heap MemoryStore,
 * this store and an optional disk store, and joins them into a layered front-end tier. An instance
 * is sized either by the cache's own off-heap byte limit or, when that limit is zero, by a pool
 * that is shared per CacheManager and registered with that pool. Per-key and store-wide locking
 * use the map's read-write locks, and status moves from uninitialised to alive at construction and
 * to shutdown on the first dispose.
 */
package net.sf.ehcache.store.offheap;

import com.terracottatech.offheapstore.exceptions.OversizeMappingException;
import com.terracottatech.offheapstore.statistics.jmx.ConcurrentMapStatisticsManager;
import com.terracottatech.offheapstore.util.WeakIdentityHashMap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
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
import net.sf.ehcache.pool.PoolableStore;
import net.sf.ehcache.store.AbstractStore;
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.FrontEndCacheTier;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.store.TierableStore;
import net.sf.ehcache.store.offheap.configuration.Configuration;
import net.sf.ehcache.store.offheap.configuration.HeuristicConfiguration;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolEvictorImpl;
import net.sf.ehcache.store.offheap.pool.impl.OffHeapPoolImpl;
import net.sf.ehcache.store.offheap.util.SetAsList;
import net.sf.ehcache.writer.CacheWriterManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.terracotta.license.LicenseException;
import org.terracotta.license.ehcache.LicenseManager;

/**
 * Off-heap store that only accepts serializable elements.
 *
 */
public class OffHeapStore extends AbstractStore implements TierableStore, OffHeapPoolableStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(OffHeapStore.class);
    /**
     * Threshold for the warning in create: a heap limit from 1 to 99 logs it, while 0 skips it
     * because the check requires a positive value.
     */
    private static final int MINIMUM_RECOMMENDED_IN_MEMORY = 100;
    /**
     * Shared off-heap pools, one per CacheManager, created lazily by getOffHeapPool; every access
     * goes through a lock on this map.
     */
    private static final WeakIdentityHashMap<CacheManager, OffHeapPool> OFFHEAP_POOLS = new WeakIdentityHashMap<CacheManager, OffHeapPool>();

    private final String cacheName;
    private final OffHeapPool pool;

    /**
     * Holds every entry of this store; nearly all reads, writes, sizes and locks delegate to it.
     */
    private final EhcacheConcurrentOffHeapClockCache map;
    private final RegisteredEventListeners eventService;
    /**
     * Set to alive by either constructor and moved to shutdown only by dispose.
     */
    private final AtomicReference<Status> status = new AtomicReference<Status>(Status.STATUS_UNINITIALISED);

    /**
     * Created on the first call to getInternalContext and reused after that.
     */
    private CacheLockProvider lockProvider;

    /**
     * Creates an offheap store
     * @param cache the cache
     * @param diskStorePath path to store data in, passed to disk stores
     * @param onHeapPool the onHeap pool, used by the on-heap memory store
     * @param onDiskPool the onDisk pool, used if a disk store is created
     * @return a Store instance
     */
    public static Store create(Ehcache cache, String diskStorePath, Pool<PoolableStore> onHeapPool, Pool<PoolableStore> onDiskPool) {
        // The license check runs before any store is built; a LicenseException is rethrown as a
        // CacheException that carries only its message.
        try {
            LicenseManager.verifyOffHeapUsage(cache.getCacheManager());
        } catch (LicenseException e) {
            throw new CacheException(e.getMessage());
        }

        final CacheConfiguration config = cache.getCacheConfiguration();
        // For example, a maxEntriesLocalHeap of 50 logs the warning, but 0 or 100 does not.
        if (config.getMaxEntriesLocalHeap() > 0 && config.getMaxEntriesLocalHeap() < MINIMUM_RECOMMENDED_IN_MEMORY) {
            LOGGER.warn("The " + config.getName() + " cache is configured for off-heap and has a maxEntriesLocalHeap/maxElementsInMemory of " +
                    config.getMaxEntriesLocalHeap() + ".  It is recommended to set maxEntriesLocalHeap/maxElementsInMemory" +
                    " to at least " + MINIMUM_RECOMMENDED_IN_MEMORY + " elements when using an off-heap store, otherwise performance " +
                    "will be seriously degraded.");
        }

        MemoryStore memoryStore = createMemoryStore(cache, onHeapPool);
        OffHeapStore offHeapStore = createOffHeapStore(cache);
        OffHeapDiskStore diskStore = createDiskStore(cache, diskStorePath, onDiskPool);
        FrontEndCacheTier<?, ?> store;

        // With no disk store, the on-heap-fronted store is the root and gets true, so it handles
        // oversize and cross-pool failures itself. With a disk store it gets false, so those
        // exceptions propagate to the DiskBackedOffHeapStore that wraps it.
        if (diskStore == null) {
            store = new OnHeapFrontedOffHeapStore(config, memoryStore, offHeapStore, true);
        } else {
            store = new DiskBackedOffHeapStore(new OnHeapFrontedOffHeapStore(config, memoryStore, offHeapStore, false), diskStore);
        }
        return store;
    }

    private static MemoryStore createMemoryStore(Ehcache cache, Pool<PoolableStore> onHeapPool) {
        return MemoryStore.create(cache, onHeapPool);
    }

    private static OffHeapStore createOffHeapStore(Ehcache cache) {
        // A cache-level off-heap limit of zero means the cache draws from the manager-wide pool;
        // any other value gives it a map sized by that limit alone.
        if (cache.getCacheConfiguration().getMaxBytesLocalOffHeap() == 0) {
            return new OffHeapStore(cache, getOffHeapPool(cache.getCacheManager()));
        } else {
            return new OffHeapStore(cache);
        }
    }

    private static OffHeapDiskStore createDiskStore(Ehcache cache, String diskPath, Pool<PoolableStore> onDiskPool) {
        CacheConfiguration config = cache.getCacheConfiguration();
        // Persistence takes precedence over overflow. When both are off the result is null, which
        // create uses to choose the layout without a disk tier.
        if (config.isDiskPersistent()) {
            return OffHeapPersistentDiskStore.create(cache, diskPath, onDiskPool);
        } else if (config.isOverflowToDisk()) {
            return new OffHeapDiskStore(cache, diskPath, onDiskPool);
        } else {
            return null;
        }
    }

    private static OffHeapPool getOffHeapPool(CacheManager manager) {
        OffHeapPool pool;
        // The lookup and insert happen under one lock, so concurrent first calls for the same
        // manager create only one pool.
        synchronized (OFFHEAP_POOLS) {
            pool = OFFHEAP_POOLS.get(manager);
            if (pool == null) {
                // The new pool is sized by the manager's configured maximum off-heap bytes.
                Configuration poolConfig = new HeuristicPoolConfiguration(manager.getName(), manager.getConfiguration().getMaxBytesLocalOffHeap());
                pool = new OffHeapPoolImpl(poolConfig, new OffHeapPoolEvictorImpl());
                OFFHEAP_POOLS.put(manager, pool);
            }
        }
        return pool;
    }

    /**
     * Constructs an off heap store sized by the cache's own off-heap configuration
     * @param cache the cache instance
     */
    public OffHeapStore(final Ehcache cache) {
        final CacheConfiguration config = cache.getCacheConfiguration();

        this.cacheName = cache.getName();
        // Builds an unpooled map whose capacity comes from the cache's off-heap byte limit, with
        // the pinning flag computed below.
        this.map = EhcacheConcurrentOffHeapClockCache.create(cache.getCacheEventNotificationService(),
                new HeuristicConfiguration(cache.getName(), config.getMaxBytesLocalOffHeap()), determineCachePinned(config));

        this.eventService = cache.getCacheEventNotificationService();
        // A null pool marks this store as unpooled, and handleCrossPoolEvictionException relies on
        // that.
        this.pool = null;
        // The field starts uninitialised, so this compareAndSet succeeds on a new instance; the
        // AssertionError would signal an impossible state.
        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
            throw new AssertionError();
        }
    }

    /**
     * Returns false when no pinning is configured or for LOCALHEAP, and true for LOCALMEMORY.
     * INCACHE yields true only when there is neither overflow nor persistence, which are the cases
     * where create adds no disk tier. Any other store value throws IllegalArgumentException.
     */
    private boolean determineCachePinned(CacheConfiguration cacheConfiguration) {
        final PinningConfiguration pinningConfiguration = cacheConfiguration.getPinningConfiguration();
        if (pinningConfiguration == null) {
            return false;
        }

        switch (pinningConfiguration.getStore()) {
            case LOCALHEAP: {
                return false;
            }

            case LOCALMEMORY: {
                return true;
            }

            case INCACHE: {
                return !cacheConfiguration.isOverflowToDisk() && !cacheConfiguration.isDiskPersistent();
            }

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Constructs an off heap store pooled with other cache stores
     * @param cache the cache instance
     * @param pool the pool instance
     */
    public OffHeapStore(final Ehcache cache, final OffHeapPool pool) {
        this.cacheName = cache.getName();
        // The pooled map is given this store as well as the pool, which ties its entries to this
        // store in the shared pool.
        this.map = EhcacheConcurrentOffHeapClockCache.createPooled(pool, this, cache.getCacheEventNotificationService(),
                determineCachePinned(cache.getCacheConfiguration()));
        this.eventService = cache.getCacheEventNotificationService();
        this.pool = pool;
        // Registration comes after map, eventService and pool are assigned, so the pool sees a
        // store whose fields are already set.
        this.pool.registerStore(this);
        if (!status.compareAndSet(Status.STATUS_UNINITIALISED, Status.STATUS_ALIVE)) {
            throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void fill(Element element) {
        // A null element is ignored silently here, whereas put returns false for it.
        if (element == null) {
            return;
        }

        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        map.fill(element.getKey(), element);
    }

    /**
     * {@inheritDoc}
     */
    public boolean put(Element element) throws CacheException {
        if (element == null) {
            return false;
        }

        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        // Returns true when map.put reports no earlier mapping for the key.
        return map.put(element.getKey(), element) == null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean putWithWriter(Element element, CacheWriterManager writerManager) {
        // The store is written before the writer is called, so if put throws, the writer is not
        // invoked.
        boolean result = put(element);
        if (writerManager != null) {
            writerManager.put(element);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Element get(Object key) {
        if (key == null) {
            return null;
        }

        return map.get(key);
    }

    /**
     * {@inheritDoc}
     */
    public Element getQuiet(Object key) {
        // Behaves the same as get; this store keeps no separate quiet read path.
        return get(key);
    }

    /**
     * {@inheritDoc}
     */
    public List<?> getKeys() {
        // Exposes the map's key set through a List wrapper.
        return new SetAsList<>(map.keySet());
    }

    /**
     * {@inheritDoc}
     */
    public Element remove(Object key) {
        if (key == null) {
            return null;
        }

        return map.remove(key);
    }

    /**
     * {@inheritDoc}
     */
    public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
        Element removed = remove(key);
        if (writerManager != null) {
            // The writer is notified even when the key was absent, in which case the CacheEntry
            // carries a null element.
            writerManager.remove(new CacheEntry(key, removed));
        }
        return removed;
    }

    /**
     * {@inheritDoc}
     */
    public void removeAll() throws CacheException {
        map.clear();
    }

    /**
     * {@inheritDoc}
     */
    public Element putIfAbsent(Element element) throws NullPointerException {
        // There is no null check, so a null element throws NullPointerException at this call, as
        // the signature declares.
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        return map.putIfAbsent(element.getKey(), element);
    }

    /**
     * {@inheritDoc}
     */
    public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        Object key = element.getObjectKey();
        // The key's write lock covers both the read and the conditional remove, so the element
        // returned is the one that was removed. Without it, another thread could replace the value
        // between the two calls, and the caller would get a value that was never removed.
        Lock lock = map.getLock(key).writeLock();
        lock.lock();
        try {
            Element value = map.get(key);
            if (!map.remove(key, element, comparator)) {
                return null;
            }
            return value;
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean replace(Element old, Element element, ElementValueComparator comparator)
        throws NullPointerException, IllegalArgumentException {

        // Only the new element is checked, because old is used just for comparison.
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        return map.replace(element.getKey(), old, element, comparator);
    }

    /**
     * {@inheritDoc}
     */
    public Element replace(Element element) throws NullPointerException {
        if (!element.isSerializable()) {
            throw handleNotSerializableException(element);
        }

        return map.replace(element.getKey(), element);
    }

    public void dispose() {
        // The compareAndSet makes sure the map is destroyed at most once, even if dispose is
        // called again or concurrently.
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            map.destroy();
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getSize() {
        // Every entry lives off-heap, so this count also serves as the off-heap size, while the
        // heap and disk counts report zero.
        return map.size();
    }

    /**
     * {@inheritDoc}
     */
    public int getInMemorySize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int getOffHeapSize() {
        return getSize();
    }

    /**
     * {@inheritDoc}
     */
    public int getOnDiskSize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int getTerracottaClusteredSize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public long getInMemorySizeInBytes() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public long getOffHeapSizeInBytes() {
        // Reports memory currently occupied by mappings; getApproximateAllocatedCapacityInBytes
        // reports allocated memory instead.
        return map.getOccupiedMemory();
    }

    /**
     * {@inheritDoc}
     */
    public long getOnDiskSizeInBytes() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public Status getStatus() {
        return status.get();
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKeyOnDisk(Object key) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKeyOffHeap(Object key) {
        return containsKey(key);
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKeyInMemory(Object key) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void expireElements() {
        // Reads each key through get and checks the element it returns for expiry.
        Iterator<Serializable> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Element value = get(key);
            // The key may have been removed or evicted since the key set was read.
            if (value != null && value.isExpired()) {
                // The two-argument remove removes the entry only while it is still mapped to this
                // value. An element replaced after being read is therefore kept, and no expiry
                // event fires for it.
                if (map.remove(key, value)) {
                    eventService.notifyElementExpiry(value, false);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void flush() throws IOException {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public boolean bufferFull() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Policy getInMemoryEvictionPolicy() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setInMemoryEvictionPolicy(Policy policy) {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public Object getInternalContext() {
        // Reads the field once into a local, so the null check and the return use the same
        // reference.
        CacheLockProvider lp = lockProvider;
        if (lp == null) {
            lockProvider = lp = new LockProvider();
        }
        return lp;
    }

    /**
     * {@inheritDoc}
     */
    public void readLock(Object key) {
        map.getLock(key).readLock().lock();
    }

    /**
     * {@inheritDoc}
     */
    public void readUnlock(Object key) {
        map.getLock(key).readLock().unlock();
    }

    /**
     * {@inheritDoc}
     */
    public void writeLock(Object key) {
        map.getLock(key).writeLock().lock();
    }

    /**
     * {@inheritDoc}
     */
    public void writeUnlock(Object key) {
        map.getLock(key).writeLock().unlock();
    }

    /**
     * {@inheritDoc}
     */
    public void readLock() {
        // Locks every lock the map supplies, in the map's order. Because all store-wide lockers
        // use the same order, two of them cannot deadlock by holding each other's locks. The
        // unlock methods walk the same sequence.
        for (ReentrantReadWriteLock lock : map.getOrderedLocks()) {
            lock.readLock().lock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void readUnlock() {
        for (ReentrantReadWriteLock lock : map.getOrderedLocks()) {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeLock() {
        for (ReentrantReadWriteLock lock : map.getOrderedLocks()) {
            lock.writeLock().lock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeUnlock() {
        for (ReentrantReadWriteLock lock : map.getOrderedLocks()) {
            lock.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object getMBean() {
        // Each call builds a new statistics object over the live map.
        return new ConcurrentMapStatisticsManager(map);
    }

    /**
     * {@inheritDoc}
     */
    public void handleOversizeMappingException(Element e) {
        // Asks the map to shrink mappings other than this element's key. Returning normally lets
        // the retry loops in OnHeapFrontedOffHeapStore try the write again, while failure ends
        // them with a CacheException.
        if (map.shrinkOthers(e.getKey())) {
            // success - do nothing
        } else {
            throw new CacheException("The element '" + e + "' is too large to be stored" + " in this offheap store.");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void handleCrossPoolEvictionException() {
        // Cross-pool eviction applies only to pooled stores; an unpooled store, whose pool is
        // null, fails with AssertionError.
        if (this.pool == null) {
            throw new AssertionError();
        }
        // Asks the pool's evictor to free space across all stores registered in the pool, passing
        // 0 as the size. If that fails, the error is rethrown as OversizeMappingException, so
        // callers treat it like an oversize mapping.
        if (this.pool.getEvictor().freeSpace(this.pool.getOffHeapPoolableStores(), 0)) {
            // success - do nothing
        } else {
            throw new OversizeMappingException();
        }
    }

    private RuntimeException handleNotSerializableException(Element element) {
        // Returns the exception rather than throwing it, and each caller throws it.
        return new CacheException("The element '" + element + "' is not serializable and" + " cannot be put into the offheap cache " + cacheName);
    }

    /**
     * Each Sync wraps the same per-key lock that readLock(key) and writeLock(key) use, so locks
     * taken through the internal context and through this store's own methods block each other.
     */
    class LockProvider implements CacheLockProvider {
        public Sync getSyncForKey(final Object key) {
            return new ReadWriteLockSync(map.getLock(key));
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean evictFromOnHeap(int count, long size) {
        // This store has no heap or disk tier, so eviction from those always reports false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean evictFromOnDisk(int count, long size) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean evictFromOffHeap(int count, long size) {
        // Ignores count and size and performs a single shrink of the map, reporting its result.
        return map.shrink();
    }

    /**
     * {@inheritDoc}
     */
    public long getApproximateSize() {
        // Entry count from the map, not bytes.
        return map.getSize();
    }

    /**
     * {@inheritDoc}
     */
    public float getApproximateOffHeapHitRate() {
        return map.getHitRate();
    }

    /**
     * {@inheritDoc}
     */
    public float getApproximateOffHeapMissRate() {
        return map.getMissRate();
    }

    /**
     * {@inheritDoc}
     */
    public long getApproximateSizeInBytes() {
        return map.getOccupiedMemory();
    }

    /**
     * {@inheritDoc}
     */
    public long getApproximateAllocatedCapacityInBytes() {
        return map.getAllocatedMemory();
    }

    /**
     * {@inheritDoc}
     */
    public float getApproximateDiskHitRate() {
        // This store has no disk or heap tier, so these four rates are fixed at zero.
        return 0f;
    }

    /**
     * {@inheritDoc}
     */
    public float getApproximateDiskMissRate() {
        return 0f;
    }

    /**
     * {@inheritDoc}
     */
    public float getApproximateHeapHitRate() {
        return 0f;
    }

    /**
     * {@inheritDoc}
     */
    public float getApproximateHeapMissRate() {
        return 0f;
    }
}
