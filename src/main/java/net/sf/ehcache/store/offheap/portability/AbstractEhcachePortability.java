/*
 * Encodes a list of Serializable objects into a data stream as tagged entries and reads them back
 * in the same order. writeObjects writes Integer, Long, String and byte[] values directly after a
 * one-byte tag, and packs each run of other objects into one Java-serialization block from the
 * shared SerializablePortability. readObjects reverses this, so the caller must pass how many
 * objects were written.
 */
package net.sf.ehcache.store.offheap.portability;

import com.terracottatech.offheapstore.storage.portability.SerializablePortability;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Support methods for Ehcache portabilities
 *
 */
public abstract class AbstractEhcachePortability {
  /**
   * One-byte tags that lead each entry; readObjects switches on them, so stored data decodes only
   * while these numbers stay unchanged.
   */
  private static final byte OBJECT_TYPE_INTEGER = 1;
  private static final byte OBJECT_TYPE_LONG = 2;
  private static final byte OBJECT_TYPE_STRING = 3;
  private static final byte OBJECT_TYPE_BYTE_ARRAY = 4;
  private static final byte OBJECT_TYPE_SERIALIZABLES = 5;
  
  /**
   * Subclasses use this delegate directly, both for the serialization streams and for lifecycle
   * calls.
   */
  protected final SerializablePortability serializablePortability;
  
  public AbstractEhcachePortability(SerializablePortability delegate) {
    this.serializablePortability = delegate;
  }
  
  /**
   * Objects are written in argument order. A null argument matches no instanceof test, so it lands
   * in a serialization block.
   */
  protected void writeObjects(DataOutputStream output, Serializable ... objects) throws IOException {
    for (int i = 0; i < objects.length; i++) {
      Serializable object = objects[i];
      if (object instanceof Integer) {
        output.writeByte(OBJECT_TYPE_INTEGER);
        output.writeInt((Integer) object);
      } else if (object instanceof Long) {
        output.writeByte(OBJECT_TYPE_LONG);
        output.writeLong((Long) object);
      } else if (object instanceof String) {
        output.writeByte(OBJECT_TYPE_STRING);
        output.writeUTF((String) object);
      } else if (object instanceof byte[]) {
        output.writeByte(OBJECT_TYPE_BYTE_ARRAY);
        output.writeInt(((byte[]) object).length);
        output.write(((byte[]) object));
      } else {
        output.writeByte(OBJECT_TYPE_SERIALIZABLES);
        // The inner loop moves the shared index past each following object that is not one of the
        // four direct types, so the outer loop resumes after the run. For (a, b, 7) with a and b
        // plain objects: offset is 0, i stops at 1, count is 2, one block holds a and b, and then
        // 7 gets its own tag.
        int offset = i;
        for (; i + 1 < objects.length; i++) {
          Serializable next = objects[i + 1];
          if (next instanceof Integer || next instanceof Long || next instanceof String || next instanceof byte[]) {
            break;
          }
        }
        int count = i - offset + 1;
        output.writeByte(count);
        writeSerializables(output, objects, offset, count);
      }
    }
  }
  
  /**
   * Fills exactly count slots, and a serialization block fills as many slots as its count byte
   * says. A count that differs from the number written leaves entries unread or reads past them.
   */
  protected Serializable[] readObjects(DataInputStream input, int count) throws IOException, ClassNotFoundException {
    Serializable[] objects = new Serializable[count];
    
    for (int i = 0; i < objects.length; ) {
      byte type = input.readByte();
      switch (type) {
        case OBJECT_TYPE_INTEGER:
          objects[i++] = input.readInt();
          break;
        case OBJECT_TYPE_LONG:
          objects[i++] = input.readLong();
          break;
        case OBJECT_TYPE_STRING:
          objects[i++] = input.readUTF();
          break;
        case OBJECT_TYPE_BYTE_ARRAY:
          byte[] result = new byte[input.readInt()];
          input.readFully(result);
          objects[i++] = result;
          break;
        case OBJECT_TYPE_SERIALIZABLES:
          int n = input.readByte();
          readSerializables(input, objects, i, n);
          i += n;
          break;
        default:
          throw new IOException("Unknown payload object type " + type);
      }
    }
    
    return objects;
  }
  
  private void writeSerializables(DataOutputStream output, Serializable[] objects, int offset, int count) throws IOException {
    ObjectOutputStream oout = serializablePortability.getObjectOutputStream(output);
    try {
      for (int i = offset; i < offset + count; i++) {
        oout.writeObject(objects[i]);
      }
    } finally {
      // Flushing in finally pushes the serialized bytes to the underlying stream before any
      // following tag is written.
      oout.flush();
    }
  }
  
  private void readSerializables(DataInputStream input, Serializable[] objects, int offset, int count) throws IOException, ClassNotFoundException {
    ObjectInputStream oin = serializablePortability.getObjectInputStream(input);
    for (int i = offset; i < offset + count; i++) {
      objects[i] = (Serializable) oin.readObject();
    }
  }
}
