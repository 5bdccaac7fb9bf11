// Stand-in for the cache framework's StoreQuery: a search run against a store.
package net.sf.ehcache.store;

public interface StoreQuery {
}
