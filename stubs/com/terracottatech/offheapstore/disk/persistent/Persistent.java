// Stand-in for the off-heap map engine's Persistent: state that is written out and read back across restarts.
package com.terracottatech.offheapstore.disk.persistent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public interface Persistent {

    void flush() throws IOException;

    void close() throws IOException;

    void persist(ObjectOutput output) throws IOException;

    void bootstrap(ObjectInput input) throws IOException;
}
