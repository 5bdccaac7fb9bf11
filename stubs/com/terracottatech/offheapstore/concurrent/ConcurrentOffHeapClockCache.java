// Stand-in for the off-heap map engine's concurrent clock cache: a map spread over independently locked segments.
package com.terracottatech.offheapstore.concurrent;

import com.terracottatech.offheapstore.ReadWriteLockedOffHeapClockCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConcurrentOffHeapClockCache<K, V> {

    protected final ReadWriteLockedOffHeapClockCache<K, V>[] segments;
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    /**
     * Where the next search for a victim starts, so that evictions go round the segments.
     */
    protected final AtomicInteger nextVictimSegment = new AtomicInteger();

    /**
     * @param concurrency the number of segments, rounded down to a power of two
     */
    @SuppressWarnings("unchecked")
    public ConcurrentOffHeapClockCache(SegmentFactory<K, V> segmentFactory, int concurrency) {
        segments = new ReadWriteLockedOffHeapClockCache[Integer.highestOneBit(Math.max(concurrency, 1))];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = segmentFactory.newInstance();
        }
    }

    protected ReadWriteLockedOffHeapClockCache<K, V> segmentFor(Object key) {
        int hash = key.hashCode() * 0x9E3779B9;
        return segments[(hash >>> 16) & (segments.length - 1)];
    }

    public V get(Object key) {
        V value = segmentFor(key).get(key);
        (value == null ? misses : hits).incrementAndGet();
        return value;
    }

    public V put(K key, V value) {
        return segmentFor(key).put(key, value);
    }

    public V fill(K key, V value) {
        return segmentFor(key).fill(key, value);
    }

    public V putIfAbsent(K key, V value) {
        return segmentFor(key).putIfAbsent(key, value);
    }

    public V replace(K key, V value) {
        return segmentFor(key).replace(key, value);
    }

    public V remove(Object key) {
        return segmentFor(key).remove(key);
    }

    public boolean remove(Object key, Object value) {
        return segmentFor(key).remove(key, value);
    }

    public boolean containsKey(Object key) {
        return segmentFor(key).containsKey(key);
    }

    public void clear() {
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            segment.clear();
        }
    }

    public void destroy() {
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            segment.destroy();
        }
    }

    /**
     * @return a copy of the keys, taken segment by segment
     */
    public Set<K> keySet() {
        Set<K> keys = new HashSet<K>();
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            keys.addAll(segment.keySet());
        }
        return keys;
    }

    public int size() {
        int size = 0;
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            size += segment.size();
        }
        return size;
    }

    public long getSize() {
        return size();
    }

    public long getOccupiedMemory() {
        long occupied = 0;
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            occupied += segment.getStorageEngine().getOccupiedMemory();
        }
        return occupied;
    }

    public long getAllocatedMemory() {
        long allocated = 0;
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            allocated += segment.getStorageEngine().getAllocatedMemory();
        }
        return allocated;
    }

    public ReentrantReadWriteLock getLock(Object key) {
        return segmentFor(key).getReadWriteLock();
    }

    /**
     * @return every segment's lock, always in the same order
     */
    public List<ReentrantReadWriteLock> getOrderedLocks() {
        List<ReentrantReadWriteLock> locks = new ArrayList<ReentrantReadWriteLock>();
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            locks.add(segment.getReadWriteLock());
        }
        return locks;
    }

    /**
     * Evicts one mapping from the first segment, in turn, that can give one up.
     */
    public boolean shrink() {
        boolean wait = !isHeldByCurrentThread();
        for (int i = 0; i < segments.length; i++) {
            if (segments[nextVictimSegment.getAndIncrement() & (segments.length - 1)].shrink(wait)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evicts one mapping from each segment other than the key's.
     */
    public boolean shrinkOthers(Object key) {
        ReadWriteLockedOffHeapClockCache<K, V> own = segmentFor(key);
        boolean wait = !isHeldByCurrentThread();
        boolean evicted = false;
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            evicted |= segment != own && segment.shrink(wait);
        }
        return evicted;
    }

    /**
     * A thread that holds none of the segments' locks may wait for another thread's: that thread
     * never waits for a lock while it holds one of its segments' locks, so no two wait for each other.
     */
    private boolean isHeldByCurrentThread() {
        for (ReadWriteLockedOffHeapClockCache<K, V> segment : segments) {
            if (segment.isHeldByCurrentThread()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the gets that found a mapping, counted since the map was made
     */
    public float getHitRate() {
        return hits.get();
    }

    /**
     * @return the gets that found none, counted since the map was made
     */
    public float getMissRate() {
        return misses.get();
    }
}
