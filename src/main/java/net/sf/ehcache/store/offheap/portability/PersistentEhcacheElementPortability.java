/*
 * Element portability whose serialization streams come from a PersistentSerializablePortability.
 * Flush, close, persist and bootstrap are passed to that delegate so its state can be written out
 * and restored alongside the stored elements.
 */
package net.sf.ehcache.store.offheap.portability;

import com.terracottatech.offheapstore.disk.persistent.Persistent;
import com.terracottatech.offheapstore.disk.persistent.PersistentPortability;
import com.terracottatech.offheapstore.disk.storage.portability.PersistentSerializablePortability;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.sf.ehcache.Element;

/**
 * Implementation of a persistent portability for persistent Ehcache element tiers.
 *
 */
public class PersistentEhcacheElementPortability extends EhcacheElementPortability implements PersistentPortability<Element> {

  /**
   * This is the only constructor, so the Persistent casts in the methods below rely on this
   * delegate implementing Persistent.
   */
  public PersistentEhcacheElementPortability() {
    super(new PersistentSerializablePortability());
  }

  /**
   * Each lifecycle call is forwarded unchanged, and an IOException from the delegate reaches the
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
