// Stand-in for the off-heap map engine's Page: a region of memory handed out by a page source.
package com.terracottatech.offheapstore.paging;

import java.nio.ByteBuffer;

public final class Page {

    private final ByteBuffer buffer;
    final int chunk;
    final int address;

    public Page(ByteBuffer buffer, int chunk, int address) {
        this.buffer = buffer;
        this.chunk = chunk;
        this.address = address;
    }

    public ByteBuffer asByteBuffer() {
        return buffer;
    }

    public int size() {
        return buffer.capacity();
    }
}
