// Stand-in for the cache framework's LockType: the two sides of a read-write lock.
package net.sf.ehcache.concurrent;

public enum LockType {
    READ, WRITE
}
