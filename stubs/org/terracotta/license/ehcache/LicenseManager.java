// Stand-in for the licence library's LicenseManager: there is no licence key here, so it refuses every use.
package org.terracotta.license.ehcache;

import net.sf.ehcache.CacheManager;

import org.terracotta.license.LicenseException;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static void verifyOffHeapUsage(CacheManager cacheManager) throws LicenseException {
        throw new LicenseException("Off-heap storage for cache manager '" + cacheManager.getName()
                + "' is not licensed: no licence key is installed.");
    }
}
