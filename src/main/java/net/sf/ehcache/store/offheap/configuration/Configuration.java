/*
 * Declares the sizes that the map factories read when they build a page source, storage engines
 * and segments.
 */
package net.sf.ehcache.store.offheap.configuration;

/**
 * The sizes of an off-heap map and of the page source beneath it.
 */
public interface Configuration {

    /**
     * @return the most bytes the page source hands out in all
     */
    long getMaximumSize();

    int getMaximumChunkSize();

    int getMinimumChunkSize();

    /**
     * @return the number of segments of the map
     */
    int getConcurrency();

    int getInitialSegmentTableSize();

    int getSegmentDataPageSize();
}
