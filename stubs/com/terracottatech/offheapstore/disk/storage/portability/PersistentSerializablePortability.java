// Stand-in for the off-heap map engine's PersistentSerializablePortability: serialization streams with persistent state.
package com.terracottatech.offheapstore.disk.storage.portability;

import com.terracottatech.offheapstore.disk.persistent.Persistent;
import com.terracottatech.offheapstore.storage.portability.SerializablePortability;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Plain serialization streams keep no state between objects, so there is nothing to flush, close,
 * persist or bootstrap.
 */
public class PersistentSerializablePortability extends SerializablePortability implements Persistent {

    public void flush() {
    }

    public void close() {
    }

    public void persist(ObjectOutput output) {
    }

    public void bootstrap(ObjectInput input) {
    }
}
