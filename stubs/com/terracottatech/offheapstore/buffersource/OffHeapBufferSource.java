// Stand-in for the off-heap map engine's OffHeapBufferSource: direct (off-heap) buffers.
package com.terracottatech.offheapstore.buffersource;

import java.nio.ByteBuffer;

public class OffHeapBufferSource implements BufferSource {

    public ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }
}
