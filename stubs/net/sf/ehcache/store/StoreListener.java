// Stand-in for the cache framework's StoreListener.
package net.sf.ehcache.store;

public interface StoreListener {
}
