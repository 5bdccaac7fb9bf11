/*
 * Encodes a single key with the inherited tagged format and decodes it back. For example, an
 * Integer key takes five bytes (tag plus int), a Long key takes nine, and any other Serializable
 * key is written as a serialization block holding one object.
 */
package net.sf.ehcache.store.offheap.portability;

import com.terracottatech.offheapstore.storage.portability.Portability;
import com.terracottatech.offheapstore.storage.portability.SerializablePortability;
import com.terracottatech.offheapstore.util.ByteBufferInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

import net.sf.ehcache.CacheException;

/**
 * Portability class capable of encoding Ehcache keys - keys that are
 * serializable.
 *
 */
public class EhcacheKeyPortability extends AbstractEhcachePortability implements Portability<Serializable> {
  
  public EhcacheKeyPortability() {
    super(new SerializablePortability());
  }
  
  protected EhcacheKeyPortability(SerializablePortability delegate) {
    super(delegate);
  }

  @Override
  public ByteBuffer encode(Serializable object) {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    try {
      try {
        writeObjects(dout, object);
      } finally {
        dout.close();
      }
    } catch (IOException e) {
      throw new CacheException("Failure while encoding key " + object, e);
    }

    return ByteBuffer.wrap(bout.toByteArray());
  }

  @Override
  public Serializable decode(ByteBuffer buffer) {
    try {
      // Exactly one object is read, and either kind of failure becomes a CacheException naming the
      // buffer.
      return readObjects(new DataInputStream(new ByteBufferInputStream(buffer)), 1)[0];
    } catch (ClassNotFoundException e) {
      throw new CacheException("Failure while decoding key " + buffer, e);
    } catch (IOException e) {
      throw new CacheException("Failure while decoding key " + buffer, e);
    }
  }

  @Override
  public boolean equals(Object object, ByteBuffer buffer) {
    // Decodes the stored key and calls equals on the caller's object, so that object must not be
    // null.
    return object.equals(decode(buffer));
  }
}
