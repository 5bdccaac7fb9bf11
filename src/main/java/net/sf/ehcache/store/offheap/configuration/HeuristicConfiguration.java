/*
 * Derives the chunk sizes, the segment count and the page size from one byte limit by fixed rules.
 * Each value is capped by that limit, so a small map never asks for more than it may hold.
 */
package net.sf.ehcache.store.offheap.configuration;

/**
 * Derives every size of an off-heap map from its maximum size in bytes.
 */
public class HeuristicConfiguration implements Configuration {

    private static final int MEGABYTE = 1024 * 1024;
    private static final int MAXIMUM_CHUNK_SIZE = 1024 * MEGABYTE;
    private static final int MAXIMUM_CONCURRENCY = 16;
    private static final int INITIAL_TABLE_SIZE = 128;
    private static final int PAGE_SIZE = 64 * 1024;

    private final String name;
    private final long maximumSize;

    public HeuristicConfiguration(String name, long maximumSize) {
        this.name = name;
        this.maximumSize = maximumSize;
    }

    /**
     * {@inheritDoc}
     */
    public long getMaximumSize() {
        return maximumSize;
    }

    /**
     * Chunks of up to 1 GB, never more than the whole size.
     */
    public int getMaximumChunkSize() {
        // The cast cannot overflow because the minimum is at most 1 GB, which fits in an int; a 16
        // MB limit gives 16 MB chunks.
        return (int) Math.min(maximumSize, MAXIMUM_CHUNK_SIZE);
    }

    /**
     * Down to 1 MB when memory runs short.
     */
    public int getMinimumChunkSize() {
        return Math.min(getMaximumChunkSize(), MEGABYTE);
    }

    /**
     * One segment per megabyte, rounded down to a power of two from 1 to 16: 256 KB gives 1
     * segment, 5 MB gives 4 and 1 GB gives 16.
     */
    public int getConcurrency() {
        // The quotient is clamped to the range 1 to 16 before the cast, so limits above 2 GB stay
        // in int range and a limit under 1 MB still gets one segment.
        return Integer.highestOneBit((int) Math.max(1, Math.min(MAXIMUM_CONCURRENCY, maximumSize / MEGABYTE)));
    }

    /**
     * {@inheritDoc}
     */
    public int getInitialSegmentTableSize() {
        return INITIAL_TABLE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    public int getSegmentDataPageSize() {
        // Pages are 64 KB, or the whole limit when that is smaller, so a 32 KB map uses 32 KB
        // pages.
        return Math.min(getMaximumChunkSize(), PAGE_SIZE);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + maximumSize + " bytes]";
    }
}
