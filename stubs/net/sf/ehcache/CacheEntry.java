// Stand-in for the cache framework's CacheEntry: a key and the element it maps to, if any.
package net.sf.ehcache;

public class CacheEntry {

    private final Object key;
    private final Element element;

    public CacheEntry(Object key, Element element) {
        this.key = key;
        this.element = element;
    }

    public Object getKey() {
        return key;
    }

    public Element getElement() {
        return element;
    }
}
