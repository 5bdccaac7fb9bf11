// Stand-in for the cache framework's PinningConfiguration: the tier a cache's entries are pinned to.
package net.sf.ehcache.config;

public class PinningConfiguration {

    public enum Store {
        LOCALHEAP, LOCALMEMORY, INCACHE
    }

    private final Store store;

    public PinningConfiguration(Store store) {
        this.store = store;
    }

    public Store getStore() {
        return store;
    }
}
