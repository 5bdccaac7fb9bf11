// Stand-in for the off-heap map engine's StorageEngineFactory: one new storage engine per segment.
package com.terracottatech.offheapstore.storage;

public interface StorageEngineFactory<K, V> {

    StorageEngine<K, V> newInstance();
}
