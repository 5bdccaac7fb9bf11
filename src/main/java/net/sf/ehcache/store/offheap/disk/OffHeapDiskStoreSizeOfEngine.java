/*
 * Measures an element's size as the number of bytes of its Java serialization. The bytes are
 * written to a stream that keeps only a count and stores nothing.
 */
package net.sf.ehcache.store.offheap.disk;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.pool.SizeOfEngine;

public class OffHeapDiskStoreSizeOfEngine implements SizeOfEngine {

    /**
     * Only the container is serialized; key and value are ignored. The count includes the object
     * stream header. A non-serializable container raises an IOException, which becomes a
     * CacheException.
     */
    public long sizeOf(Object key, Object value, Object container) {
        try {
            NullOutputStream nos = new NullOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(nos);
            try {
                oos.writeObject(container);
            } finally {
                oos.close();
            }
            return nos.size();
        } catch (IOException e) {
            throw new CacheException("error sizing objects with serialization", e);
        }
    }
    
    static class NullOutputStream extends OutputStream {
        
        /**
         * An int counter, so sizes are limited to the int range.
         */
        private int written = 0;

        @Override
        public void write(int b) {
            this.written++;
        }
        
        @Override
        public void write(byte[] data, int offset, int length) {
            if (data == null) throw new NullPointerException();
            // The last test catches offset plus length overflowing to a negative number.
            if ((offset < 0) || (offset > data.length) || (length < 0) ||
                ((offset + length) > data.length) || ((offset + length) < 0)) {
                throw new IndexOutOfBoundsException();
            }
            this.written = this.written + length;
        }
        
        public int size () {
            return this.written;
        }
        
    }

}
