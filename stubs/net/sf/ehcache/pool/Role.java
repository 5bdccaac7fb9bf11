// Stand-in for the cache framework's Role: the part of a mapping a pool size change is for.
package net.sf.ehcache.pool;

public enum Role {
    VALUE, CONTAINER, KEY
}
