// Stand-in for the off-heap map engine's BufferSource: where a page source takes its memory from.
package com.terracottatech.offheapstore.buffersource;

import java.nio.ByteBuffer;

public interface BufferSource {

    ByteBuffer allocateBuffer(int size);
}
