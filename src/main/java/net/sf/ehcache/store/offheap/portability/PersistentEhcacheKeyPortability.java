/*
 * Key portability whose serialization streams come from a PersistentSerializablePortability.
 * Flush, close, persist and bootstrap are passed to that delegate so its state can be written out
 * and restored alongside the stored keys.
 */
package net.sf.ehcache.store.offheap.portability;

import com.terracottatech.offheapstore.disk.persistent.Persistent;
import com.terracottatech.offheapstore.disk.persistent.PersistentPortability;
import com.terracottatech.offheapstore.disk.storage.portability.PersistentSerializablePortability;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Implementation of a persistent portability for persistent Ehcache key tiers
 */
public class PersistentEhcacheKeyPortability extends EhcacheKeyPortability implements PersistentPortability<Serializable> {

  /**
   * This is the only constructor, so the Persistent casts in the methods below hold only while
   * this delegate implements Persistent.
   */
  public PersistentEhcacheKeyPortability() {
    super(new PersistentSerializablePortability());
  }

  /**
   * Each lifecycle call is forwarded as is, and an IOException from the delegate propagates to the
   * caller.
   */
  @Override
  public void flush() throws IOException {
    ((Persistent) serializablePortability).flush();
  }

  @Override
  public void close() throws IOException {
    ((Persistent) serializablePortability).close();
  }

  @Override
  public void persist(ObjectOutput output) throws IOException {
    ((Persistent) serializablePortability).persist(output);
  }

  @Override
  public void bootstrap(ObjectInput input) throws IOException {
    ((Persistent) serializablePortability).bootstrap(input);
  }
}
