// Stand-in for the cache framework's CacheConfiguration: one cache's sizes, tiers, pinning and copying.
package net.sf.ehcache.config;

import net.sf.ehcache.store.SerializationCopyStrategy;

public class CacheConfiguration {

    private final String name;
    private final int maxEntriesLocalHeap;
    /**
     * Always a new serialization strategy that nothing can replace, while the framework's
     * configuration lets a copy strategy be set.
     */
    private final SerializationCopyStrategy copyStrategy = new SerializationCopyStrategy();
    private long maxBytesLocalOffHeap;
    private long maxBytesLocalDisk;
    private boolean overflowToDisk;
    private boolean diskPersistent;
    private PinningConfiguration pinning;
    private boolean copyOnRead;
    private boolean copyOnWrite;

    public CacheConfiguration(String name, int maxEntriesLocalHeap) {
        this.name = name;
        this.maxEntriesLocalHeap = maxEntriesLocalHeap;
    }

    public CacheConfiguration maxBytesLocalOffHeap(long bytes) {
        this.maxBytesLocalOffHeap = bytes;
        return this;
    }

    public CacheConfiguration maxBytesLocalDisk(long bytes) {
        this.maxBytesLocalDisk = bytes;
        return this;
    }

    public CacheConfiguration overflowToDisk(boolean overflow) {
        this.overflowToDisk = overflow;
        return this;
    }

    public CacheConfiguration diskPersistent(boolean persistent) {
        this.diskPersistent = persistent;
        return this;
    }

    public CacheConfiguration pinning(PinningConfiguration pinningConfiguration) {
        this.pinning = pinningConfiguration;
        return this;
    }

    public CacheConfiguration copyOnRead(boolean copy) {
        this.copyOnRead = copy;
        return this;
    }

    public CacheConfiguration copyOnWrite(boolean copy) {
        this.copyOnWrite = copy;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getMaxEntriesLocalHeap() {
        return maxEntriesLocalHeap;
    }

    public long getMaxBytesLocalOffHeap() {
        return maxBytesLocalOffHeap;
    }

    public long getMaxMemoryOffHeapInBytes() {
        return maxBytesLocalOffHeap;
    }

    public long getMaxBytesLocalDisk() {
        return maxBytesLocalDisk;
    }

    public boolean isOverflowToDisk() {
        return overflowToDisk;
    }

    public boolean isDiskPersistent() {
        return diskPersistent;
    }

    /**
     * Null when the cache is not pinned.
     */
    public PinningConfiguration getPinningConfiguration() {
        return pinning;
    }

    public SerializationCopyStrategy getCopyStrategy() {
        return copyStrategy;
    }

    public boolean isCopyOnWrite() {
        return copyOnWrite;
    }

    public boolean isCopyOnRead() {
        return copyOnRead;
    }
}
