/*
 * Wraps another OffHeapPoolableStore and forwards every call to it, returning its result and
 * letting its exceptions through unchanged. The wrapped store is fixed at construction and is the
 * only state. The wrapper adds no checks, caching or locking, so thread-safety and call-order
 * rules are those of the delegate. Neither the class nor its methods are final, so a subclass can
 * override selected calls and keep plain forwarding for the rest.
 */
package net.sf.ehcache.store.offheap.util;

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
import net.sf.ehcache.store.ElementValueComparator;
import net.sf.ehcache.store.Policy;
import net.sf.ehcache.store.StoreListener;
import net.sf.ehcache.store.StoreQuery;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;
import net.sf.ehcache.terracotta.TerracottaNotRunningException;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * Delegates all methods to the wrapped {@code OffHeapPoolableStore}.
 *
 */
public class DelegatingOffHeapPoolableStore implements OffHeapPoolableStore {

  /**
   * Set once. A null store is not rejected here and would show up as a NullPointerException on the
   * first forwarded call.
   */
  private final OffHeapPoolableStore delegate;
  
  public DelegatingOffHeapPoolableStore(OffHeapPoolableStore store) {
    this.delegate = store;
  }

  /**
   * The three eviction methods pass count and size straight to the delegate, and the returned
   * boolean is whatever the delegate reports.
   */
  @Override
  public boolean evictFromOnHeap(int count, long size) {
    return delegate.evictFromOnHeap(count, size);
  }

  @Override
  public boolean evictFromOffHeap(int count, long size) {
    return delegate.evictFromOffHeap(count, size);
  }

  @Override
  public boolean evictFromOnDisk(int count, long size) {
    return delegate.evictFromOnDisk(count, size);
  }

  @Override
  public long getApproximateSize() {
    return delegate.getApproximateSize();
  }

  /**
   * Hit and miss rates for each tier come from the delegate's own statistics; the wrapper keeps no
   * counters.
   */
  @Override
  public float getApproximateOffHeapHitRate() {
    return delegate.getApproximateOffHeapHitRate();
  }

  @Override
  public float getApproximateOffHeapMissRate() {
    return delegate.getApproximateOffHeapMissRate();
  }

  @Override
  public float getApproximateDiskHitRate() {
    return delegate.getApproximateDiskHitRate();
  }

  @Override
  public float getApproximateDiskMissRate() {
    return delegate.getApproximateDiskMissRate();
  }

  @Override
  public float getApproximateHeapHitRate() {
    return delegate.getApproximateHeapHitRate();
  }

  @Override
  public float getApproximateHeapMissRate() {
    return delegate.getApproximateHeapMissRate();
  }

  @Override
  public long getApproximateSizeInBytes() {
    return delegate.getApproximateSizeInBytes();
  }

  @Override
  public long getApproximateAllocatedCapacityInBytes() {
    return delegate.getApproximateAllocatedCapacityInBytes();
  }

  /**
   * Listeners are registered on and removed from the delegate itself, not kept in this wrapper.
   */
  @Override
  public void addStoreListener(StoreListener listener) {
    delegate.addStoreListener(listener);
  }

  @Override
  public void removeStoreListener(StoreListener listener) {
    delegate.removeStoreListener(listener);
  }

  /**
   * Writes reach the delegate unchanged. putWithWriter and removeWithWriter also hand it the given
   * writer manager.
   */
  @Override
  public boolean put(Element element) throws CacheException {
    return delegate.put(element);
  }

  @Override
  public void putAll(Collection<Element> elements) throws CacheException {
    delegate.putAll(elements);
  }

  @Override
  public boolean putWithWriter(Element element, CacheWriterManager writerManager) throws CacheException {
    return delegate.putWithWriter(element, writerManager);
  }

  @Override
  public Element get(Object key) {
    return delegate.get(key);
  }

  @Override
  public Element getQuiet(Object key) {
    return delegate.getQuiet(key);
  }

  @Override
  public List<?> getKeys() {
    // Returns the delegate's own list; no copy is made here.
    return delegate.getKeys();
  }

  @Override
  public int getSize() {
    return delegate.getSize();
  }

  @Override
  public Element remove(Object key) {
    return delegate.remove(key);
  }

  /**
   * There are two removeAll overloads, one taking a key collection and one taking no argument, and
   * each forwards to the matching delegate overload.
   */
  @Override
  public void removeAll(Collection<Object> keys) {
    delegate.removeAll(keys);
  }

  @Override
  public Element removeWithWriter(Object key, CacheWriterManager writerManager) throws CacheException {
    return delegate.removeWithWriter(key, writerManager);
  }

  @Override
  public void removeAll() throws CacheException {
    delegate.removeAll();
  }

  /**
   * The compare-and-set operations pass their comparator through and keep the delegate's
   * NullPointerException and IllegalArgumentException behaviour.
   */
  @Override
  public Element putIfAbsent(Element element) throws NullPointerException {
    return delegate.putIfAbsent(element);
  }

  @Override
  public Element removeElement(Element element, ElementValueComparator comparator) throws NullPointerException {
    return delegate.removeElement(element, comparator);
  }

  @Override
  public boolean replace(Element old, Element element, ElementValueComparator comparator) throws NullPointerException, IllegalArgumentException {
    return delegate.replace(old, element, comparator);
  }

  @Override
  public Element replace(Element element) throws NullPointerException {
    return delegate.replace(element);
  }

  @Override
  public void dispose() {
    // Only the delegate is disposed; the wrapper holds nothing else to release.
    delegate.dispose();
  }

  /**
   * Counts and byte sizes for each tier are read from the delegate on every call, so two calls can
   * differ while the store changes.
   */
  @Override
  public int getInMemorySize() {
    return delegate.getInMemorySize();
  }

  @Override
  public int getOffHeapSize() {
    return delegate.getOffHeapSize();
  }

  @Override
  public int getOnDiskSize() {
    return delegate.getOnDiskSize();
  }

  @Override
  public int getTerracottaClusteredSize() {
    return delegate.getTerracottaClusteredSize();
  }

  @Override
  public long getInMemorySizeInBytes() {
    return delegate.getInMemorySizeInBytes();
  }

  @Override
  public long getOffHeapSizeInBytes() {
    return delegate.getOffHeapSizeInBytes();
  }

  @Override
  public long getOnDiskSizeInBytes() {
    return delegate.getOnDiskSizeInBytes();
  }

  @Override
  public Status getStatus() {
    return delegate.getStatus();
  }

  @Override
  public boolean containsKey(Object key) {
    return delegate.containsKey(key);
  }

  @Override
  public boolean containsKeyOnDisk(Object key) {
    return delegate.containsKeyOnDisk(key);
  }

  @Override
  public boolean containsKeyOffHeap(Object key) {
    return delegate.containsKeyOffHeap(key);
  }

  @Override
  public boolean containsKeyInMemory(Object key) {
    return delegate.containsKeyInMemory(key);
  }

  @Override
  public void expireElements() {
    // Expiry and flushing run in the delegate, and flush keeps its IOException.
    delegate.expireElements();
  }

  @Override
  public void flush() throws IOException {
    delegate.flush();
  }

  @Override
  public boolean bufferFull() {
    return delegate.bufferFull();
  }

  @Override
  public Policy getInMemoryEvictionPolicy() {
    return delegate.getInMemoryEvictionPolicy();
  }

  @Override
  public void setInMemoryEvictionPolicy(Policy policy) {
    // The policy is set on the delegate, so a later getInMemoryEvictionPolicy through either
    // object returns the same value.
    delegate.setInMemoryEvictionPolicy(policy);
  }

  @Override
  public Object getInternalContext() {
    // These return the delegate's context and MBean, not objects that belong to this wrapper.
    return delegate.getInternalContext();
  }

  @Override
  public boolean isCacheCoherent() {
    return delegate.isCacheCoherent();
  }

  @Override
  public boolean isClusterCoherent() throws TerracottaNotRunningException {
    // The coherence calls keep the delegate's TerracottaNotRunningException and
    // UnsupportedOperationException, and waitUntilClusterCoherent blocks for as long as the
    // delegate does.
    return delegate.isClusterCoherent();
  }

  @Override
  public boolean isNodeCoherent() throws TerracottaNotRunningException {
    return delegate.isNodeCoherent();
  }

  @Override
  public void setNodeCoherent(boolean coherent) throws UnsupportedOperationException, TerracottaNotRunningException {
    delegate.setNodeCoherent(coherent);
  }

  @Override
  public void waitUntilClusterCoherent() throws UnsupportedOperationException, TerracottaNotRunningException, InterruptedException {
    delegate.waitUntilClusterCoherent();
  }

  @Override
  public Object getMBean() {
    return delegate.getMBean();
  }

  @Override
  public void setAttributeExtractors(Map<String, AttributeExtractor> extractors) {
    // Search setup and query execution run entirely in the delegate.
    delegate.setAttributeExtractors(extractors);
  }

  @Override
  public Results executeQuery(StoreQuery query) throws SearchException {
    return delegate.executeQuery(query);
  }

  @Override
  public <T> Attribute<T> getSearchAttribute(String attributeName) {
    return delegate.getSearchAttribute(attributeName);
  }
}
