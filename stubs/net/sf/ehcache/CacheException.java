// Stand-in for the cache framework's CacheException: the unchecked failure of a cache operation.
package net.sf.ehcache;

public class CacheException extends RuntimeException {

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
