// Stand-in for the cache framework's Cache: a named cache of a manager, with its own event listeners.
package net.sf.ehcache;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;

public class Cache implements Ehcache {

    private final CacheConfiguration configuration;
    private final CacheManager cacheManager;
    private final RegisteredEventListeners listeners = new RegisteredEventListeners(this);

    public Cache(CacheConfiguration configuration, CacheManager cacheManager) {
        this.configuration = configuration;
        this.cacheManager = cacheManager;
    }

    public String getName() {
        return configuration.getName();
    }

    public CacheConfiguration getCacheConfiguration() {
        return configuration;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public RegisteredEventListeners getCacheEventNotificationService() {
        return listeners;
    }
}
