// Stand-in for the off-heap map engine's UpfrontAllocatingPageSource: all its memory taken at once, then handed out first-fit.
package com.terracottatech.offheapstore.paging;

import com.terracottatech.offheapstore.buffersource.BufferSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UpfrontAllocatingPageSource implements PageSource {

    private final List<ByteBuffer> chunks = new ArrayList<ByteBuffer>();
    /**
     * Per chunk, the free regions: address to length, adjacent regions merged.
     */
    private final List<TreeMap<Integer, Integer>> free = new ArrayList<TreeMap<Integer, Integer>>();

    /**
     * Takes max bytes from the source in chunks of maxChunk bytes, halving the chunk size down to
     * minChunk while the source runs out of memory. It never hands out more than max bytes in all.
     */
    public UpfrontAllocatingPageSource(BufferSource source, long max, int maxChunk, int minChunk) {
        int chunkSize = maxChunk;
        for (long remaining = max; remaining > 0;) {
            int size = (int) Math.min(chunkSize, remaining);
            try {
                chunks.add(source.allocateBuffer(size));
            } catch (OutOfMemoryError e) {
                if (chunkSize / 2 < minChunk) {
                    throw e;
                }
                chunkSize /= 2;
                continue;
            }
            TreeMap<Integer, Integer> regions = new TreeMap<Integer, Integer>();
            regions.put(0, size);
            free.add(regions);
            remaining -= size;
        }
    }

    public synchronized Page allocate(int size) {
        for (int chunk = 0; chunk < chunks.size(); chunk++) {
            TreeMap<Integer, Integer> regions = free.get(chunk);
            for (Map.Entry<Integer, Integer> region : regions.entrySet()) {
                int address = region.getKey();
                int length = region.getValue();
                if (length >= size) {
                    regions.remove(address);
                    if (length > size) {
                        regions.put(address + size, length - size);
                    }
                    ByteBuffer buffer = chunks.get(chunk).duplicate();
                    buffer.position(address);
                    buffer.limit(address + size);
                    return new Page(buffer.slice(), chunk, address);
                }
            }
        }
        return null;
    }

    public synchronized void free(Page page) {
        TreeMap<Integer, Integer> regions = free.get(page.chunk);
        int address = page.address;
        int length = page.size();
        Integer after = regions.remove(address + length);
        if (after != null) {
            length += after;
        }
        Map.Entry<Integer, Integer> before = regions.lowerEntry(address);
        if (before != null && before.getKey() + before.getValue() == address) {
            address = before.getKey();
            length += before.getValue();
        }
        regions.put(address, length);
    }
}
