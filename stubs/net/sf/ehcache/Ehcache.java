// Stand-in for the cache framework's Ehcache interface: what a store reads of the cache it serves.
package net.sf.ehcache;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;

public interface Ehcache {

    String getName();

    CacheConfiguration getCacheConfiguration();

    CacheManager getCacheManager();

    RegisteredEventListeners getCacheEventNotificationService();
}
