// Stand-in for the cache framework's eviction Policy.
package net.sf.ehcache.store;

public interface Policy {
}
