// Stand-in for the cache framework's CacheManager: a name and the manager-wide configuration.
package net.sf.ehcache;

import net.sf.ehcache.config.Configuration;

public class CacheManager {

    private final String name;
    private final Configuration configuration;

    public CacheManager(String name, Configuration configuration) {
        this.name = name;
        this.configuration = configuration;
    }

    public String getName() {
        return name;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
