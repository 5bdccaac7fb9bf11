// Stand-in for the cache framework's AbstractStore: the plain parts of a local, unsearchable store.
package net.sf.ehcache.store;

import java.util.Collection;
import java.util.Map;

import net.sf.ehcache.Element;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;

public abstract class AbstractStore implements Store {

    /**
     * Store listeners are not notified by this stand-in.
     */
    public void addStoreListener(StoreListener listener) {
    }

    public void removeStoreListener(StoreListener listener) {
    }

    public void putAll(Collection<Element> elements) {
        for (Element element : elements) {
            put(element);
        }
    }

    public void removeAll(Collection<Object> keys) {
        for (Object key : keys) {
            remove(key);
        }
    }

    /**
     * A local store is always coherent.
     */
    public boolean isCacheCoherent() {
        return true;
    }

    public boolean isClusterCoherent() {
        return true;
    }

    public boolean isNodeCoherent() {
        return true;
    }

    public void setNodeCoherent(boolean coherent) {
    }

    public void waitUntilClusterCoherent() {
    }

    public void setAttributeExtractors(Map<String, AttributeExtractor> extractors) {
    }

    public Results executeQuery(StoreQuery query) throws SearchException {
        throw new SearchException("This store is not searchable");
    }

    public <T> Attribute<T> getSearchAttribute(String attributeName) {
        return null;
    }
}
