// Stand-in for the off-heap map engine's OffHeapBufferStorageEngine: mappings encoded by portabilities into pages.
package com.terracottatech.offheapstore.storage;

import com.terracottatech.offheapstore.paging.Page;
import com.terracottatech.offheapstore.paging.PageSource;
import com.terracottatech.offheapstore.storage.portability.Portability;

import java.nio.ByteBuffer;

/**
 * A mapping is written as its key length, its value length, the encoded key and the encoded value,
 * in a page rounded up to a power of two so that a freed page fits any mapping of its size class.
 */
public class OffHeapBufferStorageEngine<K, V> implements StorageEngine<K, V> {

    private static final int HEADER = 8;

    private final PageSource source;
    private final Portability<? super K> keyPortability;
    private final Portability<? super V> valuePortability;
    private volatile long occupied;
    private volatile long allocated;

    /**
     * Each mapping takes a page of its own, so the page size and the thief and victim priorities
     * play no part here.
     */
    public OffHeapBufferStorageEngine(PageSource source, int pageSize, Portability<? super K> keyPortability,
                                      Portability<? super V> valuePortability, boolean thief, boolean victim) {
        this.source = source;
        this.keyPortability = keyPortability;
        this.valuePortability = valuePortability;
    }

    public Page writeMapping(K key, V value) {
        ByteBuffer keyBuffer = keyPortability.encode(key);
        ByteBuffer valueBuffer = valuePortability.encode(value);
        int length = HEADER + keyBuffer.remaining() + valueBuffer.remaining();
        Page page = source.allocate(Integer.highestOneBit(length - 1) << 1);
        if (page == null) {
            return null;
        }
        ByteBuffer buffer = page.asByteBuffer().duplicate();
        buffer.putInt(keyBuffer.remaining()).putInt(valueBuffer.remaining()).put(keyBuffer).put(valueBuffer);
        occupied += length;
        allocated += page.size();
        return page;
    }

    public void freeMapping(Page page) {
        ByteBuffer buffer = page.asByteBuffer();
        occupied -= HEADER + buffer.getInt(0) + buffer.getInt(4);
        allocated -= page.size();
        source.free(page);
    }

    @SuppressWarnings("unchecked")
    public K readKey(Page page) {
        return (K) keyPortability.decode(part(page, false));
    }

    @SuppressWarnings("unchecked")
    public V readValue(Page page) {
        return (V) valuePortability.decode(part(page, true));
    }

    public boolean equalsKey(Object key, Page page) {
        return keyPortability.equals(key, part(page, false));
    }

    public boolean equalsValue(Object value, Page page) {
        return valuePortability.equals(value, part(page, true));
    }

    private static ByteBuffer part(Page page, boolean value) {
        ByteBuffer buffer = page.asByteBuffer().duplicate();
        int keyLength = buffer.getInt(0);
        int start = value ? HEADER + keyLength : HEADER;
        buffer.position(start);
        buffer.limit(start + (value ? buffer.getInt(4) : keyLength));
        return buffer.slice();
    }

    public long getOccupiedMemory() {
        return occupied;
    }

    public long getAllocatedMemory() {
        return allocated;
    }

    /**
     * Every page is freed with its mapping, so nothing is left to release here.
     */
    public void destroy() {
    }

    @Override
    public String toString() {
        return "OffHeapBufferStorageEngine[occupied=" + occupied + ", allocated=" + allocated + "]";
    }
}
