// Stand-in for the cache framework's AttributeExtractor: reads a search attribute off an element.
package net.sf.ehcache.search.attribute;

/**
 * Empty here, while the framework's extractor declares a method that reads an attribute value from
 * an element.
 */
public interface AttributeExtractor {
}
