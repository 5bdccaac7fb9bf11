// Stand-in for the cache framework's Status: the life cycle states of a store.
package net.sf.ehcache;

/**
 * An enum in this stub, while Ehcache's Status is a class whose constants are static instances of
 * it.
 */
public enum Status {
    STATUS_UNINITIALISED, STATUS_ALIVE, STATUS_SHUTDOWN
}
