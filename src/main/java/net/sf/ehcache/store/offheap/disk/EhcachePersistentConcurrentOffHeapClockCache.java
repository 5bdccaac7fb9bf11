/*
 * Builds the disk tier's segmented map over pages mapped from a data file, with storage engines
 * that encode keys and elements through persistent portabilities. The map keeps the file and both
 * portabilities so that close can release them, and so that the contents can survive a restart.
 * persist writes the portability state and then every element, and bootstrap reads that same
 * stream back and puts each element again. evictOne evicts by the clock across segments without
 * waiting on busy locks.
 */
package net.sf.ehcache.store.offheap.disk;

import com.terracottatech.offheapstore.disk.paging.MappedBufferSource;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.paging.UpfrontAllocatingPageSource;
import com.terracottatech.offheapstore.storage.OffHeapBufferStorageEngine;
import com.terracottatech.offheapstore.storage.StorageEngineFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.offheap.EhcacheConcurrentOffHeapClockCache;
import net.sf.ehcache.store.offheap.configuration.DerivedDiskConfiguration;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory;
import net.sf.ehcache.store.offheap.factories.EhcacheSegmentFactory.EhcacheSegment;
import net.sf.ehcache.store.offheap.portability.PersistentEhcacheElementPortability;
import net.sf.ehcache.store.offheap.portability.PersistentEhcacheKeyPortability;

/**
 * The disk tier's map: its mappings, encoded by the persistent portabilities, are kept in pages
 * mapped from the data file.
 */
public class EhcachePersistentConcurrentOffHeapClockCache extends EhcacheConcurrentOffHeapClockCache {

    private final MappedBufferSource file;
    private final PersistentEhcacheKeyPortability keyPortability;
    private final PersistentEhcacheElementPortability elementPortability;

    private EhcachePersistentConcurrentOffHeapClockCache(EhcacheSegmentFactory segmentFactory, int concurrency, MappedBufferSource file,
                                                         PersistentEhcacheKeyPortability keyPortability,
                                                         PersistentEhcacheElementPortability elementPortability) {
        super(segmentFactory, concurrency);
        this.file = file;
        this.keyPortability = keyPortability;
        this.elementPortability = elementPortability;
    }

    /**
     * Creates the map over the data file. Only an in-cache pinning pins a disk tier.
     */
    public static EhcachePersistentConcurrentOffHeapClockCache create(File dataFile, RegisteredEventListeners listeners,
                                                                      CacheConfiguration cacheConfiguration,
                                                                      DerivedDiskConfiguration config) throws IOException {
        // The mapped source is also kept in a field, so close can release it after the segments
        // are destroyed.
        MappedBufferSource file = new MappedBufferSource(dataFile);
        // The chunk sizes follow the disk configuration; a 16 MB disk limit gives chunks from 1 to
        // 16 MB.
        PageSource source = new UpfrontAllocatingPageSource(file, config.getMaximumSize(), config.getMaximumChunkSize(),
                config.getMinimumChunkSize());
        PersistentEhcacheKeyPortability keyPortability = new PersistentEhcacheKeyPortability();
        PersistentEhcacheElementPortability elementPortability = new PersistentEhcacheElementPortability();
        // Each segment gets its own storage engine, but all engines share the page source and the
        // same two portability instances; their state therefore covers every segment, and persist
        // writes it once.
        StorageEngineFactory<Serializable, Element> storageEngineFactory = () -> new OffHeapBufferStorageEngine<Serializable, Element>(
                source, config.getSegmentDataPageSize(), keyPortability, elementPortability, false, true);
        PinningConfiguration pinning = cacheConfiguration.getPinningConfiguration();
        // A missing pinning configuration, or any store other than INCACHE, leaves the map
        // unpinned.
        boolean pinned = pinning != null && pinning.getStore() == PinningConfiguration.Store.INCACHE;
        EhcacheSegmentFactory segmentFactory = new EhcacheSegmentFactory(listeners, source, storageEngineFactory,
                config.getInitialSegmentTableSize(), pinned);
        return new EhcachePersistentConcurrentOffHeapClockCache(segmentFactory, config.getConcurrency(), file, keyPortability, elementPortability);
    }

    /**
     * Evicts the clock's victim from the first segment, in turn, that holds one and whose lock
     * this thread can take.
     *
     * @return the evicted element, or null when none was evicted
     */
    public Element evictOne() {
        // Tries each segment at most once per call, starting from a shared rotating counter, so
        // successive calls spread their evictions over the segments.
        for (int i = 0; i < segments.length; i++) {
            // The mask keeps the index in range because the segment count is a power of two, even
            // after the counter overflows to negative values; with 4 segments a counter of 6 picks
            // segment 2 and a counter of -1 picks segment 3.
            EhcacheSegment segment = (EhcacheSegment) segments[nextVictimSegment.getAndIncrement() & (segments.length - 1)];
            Lock lock = segment.getWriteLock();
            // A segment whose lock another thread holds is skipped rather than waited on, so a
            // call can return null while the map still holds elements.
            if (lock.tryLock()) {
                try {
                    int index = segment.getEvictionIndex();
                    // A negative index means the segment has no victim to offer, and the loop
                    // moves on to the next segment.
                    if (index >= 0) {
                        return segment.evictWithFeedback(index, false);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
        return null;
    }

    /**
     * Writes go straight into the mapped file, so there is no write buffer to fill.
     */
    public boolean bufferFull() {
        return false;
    }

    /**
     * Frees every mapping and releases the data file, which stays on disk.
     */
    public void close() throws IOException {
        // The portabilities close first, destroy then frees the mappings, and the mapped file is
        // released last, once no segment can reach its pages.
        keyPortability.close();
        elementPortability.close();
        destroy();
        file.close();
    }

    /**
     * Writes the portabilities' state, then every element as the element portability encodes it,
     * then -1.
     */
    public void persist(ObjectOutput output) throws IOException {
        // bootstrap reads in exactly this order: key state, element state, then records. The two
        // methods must change together.
        keyPortability.persist(output);
        elementPortability.persist(output);
        for (Serializable key : keySet()) {
            // A key taken from keySet can be removed before this get, so a null element is skipped
            // rather than written.
            Element element = segmentFor(key).get(key);
            if (element != null) {
                ByteBuffer encoded = elementPortability.encode(element);
                // Each record is its length followed by its bytes; elements of 40 and 52 bytes
                // give 40, 40 bytes, 52, 52 bytes and then the closing -1.
                output.writeInt(encoded.remaining());
                // array() needs an array-backed buffer, and arrayOffset plus position points at
                // the first encoded byte.
                output.write(encoded.array(), encoded.arrayOffset() + encoded.position(), encoded.remaining());
            }
        }
        output.writeInt(-1);
    }

    /**
     * Reads back what persist wrote and puts every element in the map again.
     */
    public void bootstrap(ObjectInput input) throws IOException {
        keyPortability.bootstrap(input);
        elementPortability.bootstrap(input);
        // Reads length-prefixed records until the -1 that persist wrote at the end.
        for (int length = input.readInt(); length >= 0; length = input.readInt()) {
            byte[] encoded = new byte[length];
            input.readFully(encoded);
            Element element = elementPortability.decode(ByteBuffer.wrap(encoded));
            // Each element goes back in through put under its own key, so the same segment routing
            // applies as for any new write.
            put(element.getKey(), element);
        }
    }
}
