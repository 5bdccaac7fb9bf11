// Stand-in for the cache framework's search attribute: a named attribute of the search API.
package net.sf.ehcache.search;

/**
 * Empty here, while the framework's Attribute holds a name and builds query criteria.
 */
public class Attribute<T> {
}
