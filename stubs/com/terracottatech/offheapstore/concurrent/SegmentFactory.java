// Stand-in for the off-heap map engine's SegmentFactory: builds the segments of a concurrent map.
package com.terracottatech.offheapstore.concurrent;

import com.terracottatech.offheapstore.ReadWriteLockedOffHeapClockCache;

public interface SegmentFactory<K, V> {

    ReadWriteLockedOffHeapClockCache<K, V> newInstance();
}
