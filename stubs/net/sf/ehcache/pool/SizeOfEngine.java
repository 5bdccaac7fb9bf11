// Stand-in for the cache framework's SizeOfEngine: measures the bytes a mapping takes.
package net.sf.ehcache.pool;

public interface SizeOfEngine {

    long sizeOf(Object key, Object value, Object container);
}
