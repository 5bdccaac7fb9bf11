// Stand-in for the cache framework's search results.
package net.sf.ehcache.search;

/**
 * Empty here, while the framework's Results gives access to the matched rows and their count.
 */
public interface Results {
}
