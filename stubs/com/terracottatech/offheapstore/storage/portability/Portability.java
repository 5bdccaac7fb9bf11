// Stand-in for the off-heap map engine's Portability: how objects are encoded to and decoded from bytes.
package com.terracottatech.offheapstore.storage.portability;

import java.nio.ByteBuffer;

public interface Portability<T> {

    ByteBuffer encode(T object);

    T decode(ByteBuffer buffer);

    boolean equals(Object object, ByteBuffer buffer);
}
