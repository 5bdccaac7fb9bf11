/*
 * Turns an Element into a byte buffer and back. A tag byte selects a compact header, used when the
 * element follows the cache default lifespan, or an extended header that also carries time-to-live
 * and time-to-idle. The key and value follow through the inherited writeObjects. decode reads the
 * same layout to rebuild the Element, and equals decodes a buffer before comparing.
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
import net.sf.ehcache.Element;
import net.sf.ehcache.util.TimeUtil;

/**
 * Portability class capable of encoding {@link Element} instances.  Elements
 * are hybrid in that the metadata is encoded in a special fashion and the user
 * objects are encoded using Java Serialization.
 *
 */
public class EhcacheElementPortability extends AbstractEhcachePortability implements Portability<Element> {
  /**
   * The compact header is 21 bytes: the tag, an 8-byte version and three 4-byte times. The
   * extended header is 29 bytes because two 4-byte lifespan ints come before the times.
   */
  private static final byte COMPACT_ELEMENT = 1;
  private static final byte EXTENDED_ELEMENT = 2;
  
  public EhcacheElementPortability() {
    super(new SerializablePortability());
  }
  
  protected EhcacheElementPortability(SerializablePortability delegate) {
    super(delegate);
  }

  @Override
  public ByteBuffer encode(Element element) {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    try {
      try {
        // Times are stored as ints from TimeUtil.toSecs and restored in decode with
        // TimeUtil.toMillis. The field order must match decode's reads exactly.
        if (element.usesCacheDefaultLifespan()) {
          dout.writeByte(COMPACT_ELEMENT);
          dout.writeLong(element.getVersion());
          dout.writeInt(TimeUtil.toSecs(element.getElementEvictionData().getCreationTime()));
          dout.writeInt(TimeUtil.toSecs(element.getElementEvictionData().getLastAccessTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastUpdateTime()));
        } else {
          dout.writeByte(EXTENDED_ELEMENT);
          dout.writeLong(element.getVersion());
          dout.writeInt(element.getTimeToLive());
          dout.writeInt(element.getTimeToIdle());
          dout.writeInt(TimeUtil.toSecs(element.getElementEvictionData().getCreationTime()));
          dout.writeInt(TimeUtil.toSecs(element.getElementEvictionData().getLastAccessTime()));
          dout.writeInt(TimeUtil.toSecs(element.getLastUpdateTime()));
        }
        // The key and value come last, so decode asks readObjects for exactly two objects after
        // the header.
        writeObjects(dout, element.getKey(), element.getValue());
      } finally {
        // Closing the data stream flushes it into bout before toByteArray reads it. An IOException
        // from any write becomes a CacheException naming the element.
        dout.close();
      }
    } catch (IOException e) {
      throw new CacheException("Failed while encoding element " + element, e);
    }

    return ByteBuffer.wrap(bout.toByteArray());
  }

  @Override
  public Element decode(ByteBuffer buffer) {
    try {
      DataInputStream din = new DataInputStream(new ByteBufferInputStream(buffer));
      byte type = din.readByte();
      switch (type) {
        case COMPACT_ELEMENT: {
          long version = din.readLong();
          long creation = TimeUtil.toMillis(din.readInt());
          long access = TimeUtil.toMillis(din.readInt());
          long update = TimeUtil.toMillis(din.readInt());
          // No lifespan is read in the compact case, and the literal 0 argument is not taken from
          // the buffer.
          Serializable[] payload = readObjects(din, 2);
          return new Element(payload[0], payload[1], version, creation, access, update, 0);
        }
        case EXTENDED_ELEMENT: {
          long version = din.readLong();
          int ttl = din.readInt();
          int tti = din.readInt();
          long creation = TimeUtil.toMillis(din.readInt());
          long access = TimeUtil.toMillis(din.readInt());
          long update = TimeUtil.toMillis(din.readInt());
          Serializable[] payload = readObjects(din, 2);
          // The literal 0 and false arguments are not taken from the buffer, while ttl and tti are
          // passed on as read.
          return new Element(payload[0], payload[1], version, creation, access, 0, false, ttl, tti, update);
        }
        default:
          // An unknown tag byte becomes a CacheException, and the stream and class-loading
          // failures below are wrapped the same way.
          throw new CacheException("Unknown Element encoding " + type);
      }
    } catch (ClassNotFoundException e) {
      throw new CacheException("Failed while decoding element " + buffer, e);
    } catch (IOException e) {
      throw new CacheException("Failed while decoding element " + buffer, e);
    }
  }

  @Override
  public boolean equals(Object object, ByteBuffer buffer) {
    // Each comparison fully decodes the buffer, deserializing key and value. A malformed buffer
    // throws CacheException instead of returning false.
    return object.equals(decode(buffer));
  }
}
