// Stand-in for the off-heap map engine's SerializablePortability: plain Java serialization streams.
package com.terracottatech.offheapstore.storage.portability;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializablePortability {

    public ObjectOutputStream getObjectOutputStream(OutputStream output) throws IOException {
        return new ObjectOutputStream(output);
    }

    public ObjectInputStream getObjectInputStream(InputStream input) throws IOException {
        return new ObjectInputStream(input);
    }
}
