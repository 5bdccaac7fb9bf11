// Stand-in for the off-heap map engine's statistics bean: a standard MBean reading a map's size and memory.
package com.terracottatech.offheapstore.statistics.jmx;

import com.terracottatech.offheapstore.concurrent.ConcurrentOffHeapClockCache;

public class ConcurrentMapStatisticsManager implements ConcurrentMapStatisticsManagerMBean {

    private final ConcurrentOffHeapClockCache<?, ?> map;

    public ConcurrentMapStatisticsManager(ConcurrentOffHeapClockCache<?, ?> map) {
        this.map = map;
    }

    public long getSize() {
        return map.getSize();
    }

    public long getOccupiedMemory() {
        return map.getOccupiedMemory();
    }

    public long getAllocatedMemory() {
        return map.getAllocatedMemory();
    }
}
