// Stand-in for the cache framework's manager-wide Configuration: the pooled off-heap and disk sizes.
package net.sf.ehcache.config;

public class Configuration {

    private long maxBytesLocalOffHeap;
    private long maxBytesLocalDisk;
    private boolean maxBytesLocalDiskSet;

    public Configuration maxBytesLocalOffHeap(long bytes) {
        this.maxBytesLocalOffHeap = bytes;
        return this;
    }

    public Configuration maxBytesLocalDisk(long bytes) {
        this.maxBytesLocalDisk = bytes;
        this.maxBytesLocalDiskSet = true;
        return this;
    }

    public long getMaxBytesLocalOffHeap() {
        return maxBytesLocalOffHeap;
    }

    public boolean isMaxBytesLocalDiskSet() {
        return maxBytesLocalDiskSet;
    }

    public long getMaxBytesLocalDisk() {
        return maxBytesLocalDisk;
    }
}
