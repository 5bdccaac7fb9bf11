// Stand-in for the off-heap map engine's PersistentPortability: a portability whose state persists.
package com.terracottatech.offheapstore.disk.persistent;

import com.terracottatech.offheapstore.storage.portability.Portability;

public interface PersistentPortability<T> extends Portability<T>, Persistent {
}
