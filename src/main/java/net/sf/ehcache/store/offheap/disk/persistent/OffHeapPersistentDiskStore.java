/*
 * Opens a disk store whose data and index files are named after the cache, reloading its contents
 * from the index file when one exists. create builds the persistent map over the data file,
 * bootstraps it and only then builds the store around it. dispose writes the map to the index
 * file, closes the map and unlinks the store from the disk pool. The status field lets dispose do
 * this only once.
 */
package net.sf.ehcache.store.offheap.disk.persistent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.pool.Pool;
import net.sf.ehcache.pool.PoolableStore;
import net.sf.ehcache.store.offheap.configuration.DerivedDiskConfiguration;
import net.sf.ehcache.store.offheap.disk.EhcachePersistentConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.disk.OffHeapDiskStore;

/**
 * A disk store whose contents outlive dispose(): dispose writes them to an index file beside the
 * data file, and a store created again for the same cache name and path reads them back. Neither
 * file is deleted.
 */
public class OffHeapPersistentDiskStore extends OffHeapDiskStore {

    private final File indexFile;

    private OffHeapPersistentDiskStore(Ehcache cache, File dataFile, File indexFile, EhcachePersistentConcurrentOffHeapClockCache map,
                                       Pool<PoolableStore> onDiskPool) {
        super(dataFile, map, cache.getCacheEventNotificationService(), onDiskPool, cache.getCacheConfiguration());
        this.indexFile = indexFile;
    }

    /**
     * Creates the persistent disk store of a cache, holding what the last store of the same cache
     * name and path held when it was disposed.
     * @param cache the cache
     * @param diskPath the directory of the data and index files
     * @param onDiskPool the pool the store's disk usage is accounted in
     * @return the store
     */
    public static OffHeapPersistentDiskStore create(Ehcache cache, String diskPath, Pool<PoolableStore> onDiskPool) {
        File diskDir = new File(diskPath);
        // Slashes in the cache name become underscores, so the name stays one file name inside the
        // disk directory; a cache named a/b uses a_b.data and a_b.index.
        String fileName = cache.getName().replace('/', '_');
        File dataFile = new File(diskDir, fileName + ".data");
        File indexFile = new File(diskDir, fileName + ".index");
        try {
            // Makes the directory and any missing parents before the data file is mapped.
            diskDir.mkdirs();
            EhcachePersistentConcurrentOffHeapClockCache map = EhcachePersistentConcurrentOffHeapClockCache.create(dataFile,
                    cache.getCacheEventNotificationService(), cache.getCacheConfiguration(),
                    new DerivedDiskConfiguration(cache.getName(), getMaxOnDiskSize(cache)));
            // Without an index file the map starts empty; with one, the stream from the last
            // dispose is read back before the store is built, so the store never serves a
            // half-loaded map.
            if (indexFile.exists()) {
                ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(indexFile)));
                try {
                    map.bootstrap(input);
                } finally {
                    // The stream is closed even when bootstrap fails, and the IOException then
                    // leaves create as a CacheException.
                    input.close();
                }
            }
            return new OffHeapPersistentDiskStore(cache, dataFile, indexFile, map, onDiskPool);
        } catch (IOException e) {
            throw new CacheException("Failed to create persistent disk store", e);
        }
    }

    /**
     * Only the first call does any work: the contents are written to the index file before the map
     * is closed, and both files are kept.
     */
    @Override
    public void dispose() {
        // The compare-and-set lets only the first caller that finds STATUS_ALIVE through; later or
        // concurrent calls do nothing.
        if (status.compareAndSet(Status.STATUS_ALIVE, Status.STATUS_SHUTDOWN)) {
            try {
                ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile)));
                try {
                    // persist must run before close, because close destroys the mappings that
                    // persist reads.
                    map.persist(output);
                } finally {
                    output.close();
                }
                map.close();
                // Reached only when both persist and close have succeeded.
                onDiskPoolAccessor.unlink();
            } catch (IOException e) {
                throw new CacheException("Failed to cleanly dispose the disk store", e);
            }
        }
    }
}
