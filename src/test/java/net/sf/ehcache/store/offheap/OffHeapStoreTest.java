/*
 * Tests the off-heap store tiers against caches built the way the host builds them, each test
 * making its own small cache through Stores. One test checks that create throws. Others run the
 * full Store contract on a store sized by its own limit, clock eviction with its events, refusal
 * of an oversize element at each level, and expiry. The rest cover which pinning settings stop
 * eviction, lock sharing with the lock provider, and how the on-heap front splits entries between
 * tiers.
 */
package net.sf.ehcache.store.offheap;

import static net.sf.ehcache.store.offheap.Stores.KB;
import static net.sf.ehcache.store.offheap.Stores.MB;
import static net.sf.ehcache.store.offheap.Stores.cache;
import static net.sf.ehcache.store.offheap.Stores.expired;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.terracottatech.offheapstore.exceptions.OversizeMappingException;
import com.terracottatech.offheapstore.statistics.jmx.ConcurrentMapStatisticsManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.LockType;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PinningConfiguration;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.offheap.Stores.Events;

import org.junit.Test;

public class OffHeapStoreTest {

    @Test
    public void createIsRefusedByTheLicenceCheck() {
        try {
            // The test expects create to throw a CacheException whose message says the store is
            // not licensed, so the disk path is never used.
            OffHeapStore.create(cache("licensed", 100, 16 * MB), "unused", new UnboundedPool(), new UnboundedPool());
            fail();
        } catch (CacheException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not licensed"));
        }
    }

    @Test
    public void storeOfItsOwnSizeAnswersEveryCall() {
        Cache cache = cache("own", 0, 4 * MB);
        OffHeapStore store = new OffHeapStore(cache);
        try {
            // A plain Object value cannot be serialized, so the store refuses it with a message
            // ending in the cache's name.
            store.put(new Element("unserializable", new Object()));
            fail();
        } catch (CacheException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("offheap cache own"));
        }
        store.put(new Element("k", "v"));
        // The remove after this leaves the store empty, which exercise needs because it counts its
        // own elements from zero.
        assertTrue(store.getOffHeapSizeInBytes() > 0);
        store.remove("k");
        assertTrue(store.getMBean() instanceof ConcurrentMapStatisticsManager);
        Stores.exercise(store, cache);
    }

    @Test
    public void fullStoreEvictsByTheClockAndReportsEachEviction() {
        Cache cache = cache("small", 0, 256 * KB);
        Events events = new Events(cache);
        OffHeapStore store = new OffHeapStore(cache);
        // This element must come out as the first expiry event, not as an eviction.
        store.put(expired("old"));
        for (int i = 0; i < 2000; i++) {
            // 2000 values of 1000 bytes come to far more than the 256 KB limit, so the clock must
            // evict many of them.
            store.put(new Element(i, new byte[1000]));
        }
        assertEquals(Stores.expired("old"), events.expired.get(0));
        // Each of the 2001 puts must be either still held or reported once as evicted or expired,
        // so no element vanishes unreported.
        assertEquals(2001, store.getSize() + events.evicted.size() + events.expired.size());
        assertNull(store.get(0));
        assertNotNull(store.get(1999));
    }

    @Test
    public void elementLargerThanTheStoreIsRefusedAtEveryLevel() {
        Cache cache = cache("tiny", 0, 64 * KB);
        OffHeapStore store = new OffHeapStore(cache);
        // 128 KB of payload cannot fit in a 64 KB store.
        Element big = new Element("big", new byte[128 * KB]);
        try {
            store.put(big);
            fail();
        } catch (OversizeMappingException e) {
            // the bare store rethrows
        }
        try {
            // Both fronts wrap the same off-heap store with a fresh memory store; only the last
            // flag, whether the front is the root, differs between them.
            new OnHeapFrontedOffHeapStore(cache.getCacheConfiguration(), MemoryStore.create(cache, null), store, false).put(big);
            fail();
        } catch (OversizeMappingException e) {
            // a front that is not the root rethrows
        }
        try {
            new OnHeapFrontedOffHeapStore(cache.getCacheConfiguration(), MemoryStore.create(cache, null), store, true).put(big);
            fail();
        } catch (CacheException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("too large"));
        }
    }

    @Test
    public void expireElementsRemovesOnlyTheExpired() {
        Cache cache = cache("expiry", 0, MB);
        Events events = new Events(cache);
        OffHeapStore store = new OffHeapStore(cache);
        // expired gives an element whose one-second life ended a minute ago, so expireElements
        // must drop it and keep the live one.
        store.put(expired("gone"));
        store.put(new Element("kept", 1));
        store.expireElements();
        assertFalse(store.containsKey("gone"));
        assertEquals(new Element("kept", 1), store.get("kept"));
        assertEquals(1, events.expired.size());
    }

    @Test
    public void onlyLocalMemoryOrInCacheWithoutDiskPinsTheOffHeapStore() {
        // Tries every pinning setting with and without a disk tier.
        for (PinningConfiguration.Store pinning : PinningConfiguration.Store.values()) {
            for (boolean disk : new boolean[] {false, true}) {
                OffHeapStore store = new OffHeapStore(cache(new CacheConfiguration("pinned", 0).maxBytesLocalOffHeap(64 * KB)
                        .overflowToDisk(disk).pinning(new PinningConfiguration(pinning))));
                // LOCALMEMORY pins whether or not there is a disk tier, INCACHE pins only without
                // one, and every other setting leaves the store free to evict.
                boolean pinned = pinning == PinningConfiguration.Store.LOCALMEMORY || pinning == PinningConfiguration.Store.INCACHE && !disk;
                try {
                    for (int i = 0; i < 200; i++) {
                        // 200 values of 1000 bytes exceed the 64 KB limit; a pinned store cannot
                        // evict and ends in OutOfMemoryError, while an unpinned one evicts and
                        // finishes the loop.
                        store.fill(new Element(i, new byte[1000]));
                    }
                    assertFalse(pinning + " disk " + disk, pinned);
                } catch (OutOfMemoryError e) {
                    assertTrue(pinning + " disk " + disk, pinned);
                }
            }
        }
    }

    @Test
    public void lockProviderHandsOutTheLocksTheStoreTakes() {
        // The provider from getInternalContext and the store's own lock methods must act on the
        // same locks, so each lock taken one way is released the other way.
        OffHeapStore store = new OffHeapStore(cache("locks", 0, 8 * MB));
        CacheLockProvider provider = (CacheLockProvider) store.getInternalContext();
        Sync sync = provider.getSyncForKey("k");
        sync.lock(LockType.WRITE);
        store.writeUnlock("k");
        store.readLock("k");
        sync.unlock(LockType.READ);
        // writeLock without a key takes every lock; the loop then releases each key's write lock
        // through the provider and retakes it through the store, so the final writeUnlock finds
        // them all held.
        store.writeLock();
        for (int i = 0; i < 100; i++) {
            provider.getSyncForKey(i).unlock(LockType.WRITE);
            store.writeLock(i);
        }
        store.writeUnlock();
        // The read phase mirrors the write phase: the store releases each key and the provider
        // retakes it before readUnlock releases everything.
        store.readLock();
        for (int i = 0; i < 100; i++) {
            store.readUnlock(i);
            provider.getSyncForKey(i).lock(LockType.READ);
        }
        store.readUnlock();
    }

    @Test
    public void onHeapFrontHoldsAtMostItsEntriesAndTheOffHeapTierAll() {
        // The heap holds at most 10 entries over a 1 MB off-heap tier, and the front is the root.
        Cache cache = cache("front", 10, MB);
        OnHeapFrontedOffHeapStore store = new OnHeapFrontedOffHeapStore(cache.getCacheConfiguration(),
                MemoryStore.create(cache, null), new OffHeapStore(cache), true);
        for (int i = 0; i < 50; i++) {
            assertTrue(store.put(new Element(i, "v" + i)));
        }
        // getSize counts each key once, even though all 50 keys are off-heap and 10 of them are
        // also on heap.
        assertEquals(50, store.getSize());
        assertEquals(10, store.getInMemorySize());
        assertEquals(50, store.getOffHeapSize());
        assertEquals(new Element(0, "v0"), store.get(0));
        // Removing through the front must clear the key from both tiers, so neither get nor
        // containsKey finds it afterwards.
        assertEquals(new Element(0, "v0"), store.remove(0));
        assertNull(store.get(0));
        assertFalse(store.containsKey(0));
    }
}
