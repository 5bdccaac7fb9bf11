// Stand-in for the off-heap map engine's file-backed memory: buffers mapped from consecutive regions of one file.
package com.terracottatech.offheapstore.disk.paging;

import com.terracottatech.offheapstore.buffersource.BufferSource;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MappedBufferSource implements BufferSource, Closeable {

    private final RandomAccessFile file;
    private long position;

    public MappedBufferSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
    }

    public synchronized ByteBuffer allocateBuffer(int size) {
        try {
            ByteBuffer buffer = file.getChannel().map(FileChannel.MapMode.READ_WRITE, position, size);
            position += size;
            return buffer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() throws IOException {
        file.close();
    }
}
