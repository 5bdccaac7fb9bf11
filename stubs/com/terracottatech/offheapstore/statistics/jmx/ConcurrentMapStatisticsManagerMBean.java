// Stand-in for the off-heap map engine's statistics MBean interface: what a map's statistics bean shows.
package com.terracottatech.offheapstore.statistics.jmx;

public interface ConcurrentMapStatisticsManagerMBean {

    long getSize();

    long getOccupiedMemory();

    long getAllocatedMemory();
}
