// Stand-in for the off-heap map engine's StorageEngine: keeps a segment's mappings, each in a page of its own.
package com.terracottatech.offheapstore.storage;

import com.terracottatech.offheapstore.paging.Page;

public interface StorageEngine<K, V> {

    /**
     * @return the page now holding the mapping, or null when there is no room for it
     */
    Page writeMapping(K key, V value);

    void freeMapping(Page page);

    K readKey(Page page);

    V readValue(Page page);

    boolean equalsKey(Object key, Page page);

    boolean equalsValue(Object value, Page page);

    long getOccupiedMemory();

    long getAllocatedMemory();

    void destroy();
}
