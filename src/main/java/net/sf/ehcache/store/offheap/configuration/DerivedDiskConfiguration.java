/*
 * Uses the heuristic sizes unchanged; the persistent map's create accepts only this type.
 */
package net.sf.ehcache.store.offheap.configuration;

/**
 * The sizes of a disk tier's map, derived from the bytes it may take on disk.
 */
public class DerivedDiskConfiguration extends HeuristicConfiguration {

    public DerivedDiskConfiguration(String name, long maximumSize) {
        super(name, maximumSize);
    }
}
