// Stand-in for the cache framework's SearchException: a search that could not run.
package net.sf.ehcache.search;

import net.sf.ehcache.CacheException;

public class SearchException extends CacheException {

    public SearchException(String message) {
        super(message);
    }
}
