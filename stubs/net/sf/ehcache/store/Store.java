// Stand-in for the cache framework's Store: the operations every tier of a cache offers.
package net.sf.ehcache.store;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Results;
import net.sf.ehcache.search.SearchException;
import net.sf.ehcache.search.attribute.AttributeExtractor;
import net.sf.ehcache.terracotta.TerracottaNotRunningException;
import net.sf.ehcache.writer.CacheWriterManager;

public interface Store {

    void addStoreListener(StoreListener listener);

    void removeStoreListener(StoreListener listener);

    boolean put(Element element) throws CacheException;

    void putAll(Collection<Element> elements) throws CacheException;

    boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException;

    Element get(Object key);

    Element getQuiet(Object key);

    List<?> getKeys();

    int getSize();

    Element remove(Object key);

    void removeAll(Collection<Object> keys);

    Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException;

    void removeAll() throws CacheException;

    Element putIfAbsent(Element element) throws NullPointerException;

    Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException;

    boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException;

    Element replace(Element element) throws NullPointerException;

    void dispose();

    int getInMemorySize();

    int getOffHeapSize();

    int getOnDiskSize();

    int getTerracottaClusteredSize();

    long getInMemorySizeInBytes();

    long getOffHeapSizeInBytes();

    long getOnDiskSizeInBytes();

    Status getStatus();

    boolean containsKey(Object key);

    boolean containsKeyOnDisk(Object key);

    boolean containsKeyOffHeap(Object key);

    boolean containsKeyInMemory(Object key);

    void expireElements();

    void flush() throws IOException;

    boolean bufferFull();

    Policy getInMemoryEvictionPolicy();

    void setInMemoryEvictionPolicy(Policy policy);

    Object getInternalContext();

    boolean isCacheCoherent();

    boolean isClusterCoherent() throws TerracottaNotRunningException;

    boolean isNodeCoherent() throws TerracottaNotRunningException;

    void setNodeCoherent(boolean coherent) throws UnsupportedOperationException, TerracottaNotRunningException;

    void waitUntilClusterCoherent() throws UnsupportedOperationException, TerracottaNotRunningException, InterruptedException;

    Object getMBean();

    void setAttributeExtractors(Map<String, AttributeExtractor> extractors);

    Results executeQuery(StoreQuery query) throws SearchException;

    <T> Attribute<T> getSearchAttribute(String attributeName);
}
