/*
 * Applies the heuristic sizes unchanged to a pool's byte limit; createPooled reads the segment
 * sizes of each pooled map from it.
 */
package net.sf.ehcache.store.offheap.configuration;

/**
 * The sizes of an off-heap pool shared by the caches of one manager, and of each map built on it.
 */
public class HeuristicPoolConfiguration extends HeuristicConfiguration {

    public HeuristicPoolConfiguration(String name, long maximumSize) {
        super(name, maximumSize);
    }
}
