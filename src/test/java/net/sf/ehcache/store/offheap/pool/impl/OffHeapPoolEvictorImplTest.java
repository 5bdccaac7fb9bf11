/*
 * Checks how OffHeapPoolEvictorImpl chooses the stores to evict from. First it uses fake stores
 * whose cost and eviction result are fixed, then two real caches sharing one 256 KB pool. The
 * fakes append their name to evictions whenever evictFromOffHeap is called, so the tests can
 * assert which stores were asked and in what order. The last test also writes both caches from two
 * threads at once, so each writer's pool-wide eviction runs while the other store is changing.
 */
package net.sf.ehcache.store.offheap.pool.impl;

import static net.sf.ehcache.store.offheap.Stores.KB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.offheap.OffHeapStore;
import net.sf.ehcache.store.offheap.OnHeapFrontedOffHeapStore;
import net.sf.ehcache.store.offheap.configuration.HeuristicPoolConfiguration;
import net.sf.ehcache.store.offheap.pool.OffHeapPool;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;
import net.sf.ehcache.store.offheap.util.DelegatingOffHeapPoolableStore;

import org.junit.Test;

public class OffHeapPoolEvictorImplTest {

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> evictions = new ArrayList<String>();

    /**
     * A store whose eviction cost is (hits + misses) / size.
     */
    private OffHeapPoolableStore store(final String name, final float hits, final long size, final boolean canEvict) {
        // The delegate is null, so the evictor may reach only the overridden methods. The miss
        // rate is fixed at 0, so a store's cost is hits / size; for example, hot costs 10 / 10 =
        // 1.0.
        return new DelegatingOffHeapPoolableStore(null) {
            @Override
            public float getApproximateOffHeapHitRate() {
                return hits;
            }

            @Override
            public float getApproximateOffHeapMissRate() {
                return 0;
            }

            @Override
            public long getApproximateSize() {
                return size;
            }

            @Override
            public long getApproximateAllocatedCapacityInBytes() {
                return size;
            }

            @Override
            public boolean evictFromOffHeap(int count, long bytes) {
                evictions.add(name);
                return canEvict;
            }
        };
    }

    @Test
    public void poolWideEvictionTriesTheCheapestStoreFirst() {
        OffHeapPoolEvictorImpl evictor = new OffHeapPoolEvictorImpl();
        // The costs are hot 1.0, cold 10 / 100 = 0.1 and warm 10 / 50 = 0.2. Cold is asked first
        // and fails, and warm then succeeds, so hot is never asked.
        assertTrue(evictor.freeSpace(Arrays.asList(store("hot", 10, 10, true), store("cold", 10, 100, false), store("warm", 10, 50, true)), 1));
        assertEquals(Arrays.asList("cold", "warm"), evictions);
    }

    @Test
    public void preferredStoreEvictsLocallyUnlessAnotherIsCheaperByMoreThanTenPercent() {
        OffHeapPoolEvictorImpl evictor = new OffHeapPoolEvictorImpl();
        OffHeapPoolableStore local = store("local", 10, 10, true);
        // Near costs 95 / 100 = 0.95, only 5% below local's 1.0, so local evicts from itself.
        assertTrue(evictor.freeSpace(local, Arrays.asList(local, store("near", 95, 100, true)), 1));
        assertEquals(Arrays.asList("local"), evictions);
        try {
            // Cheap costs 0.85, which is 15% below local. The evictor throws
            // CrossPoolEvictionException without asking any store, which the unchanged list
            // confirms.
            evictor.freeSpace(local, Arrays.asList(local, store("cheap", 85, 100, true)), 1);
            fail();
        } catch (CrossPoolEvictionException e) {
            assertEquals(Arrays.asList("local"), evictions);
        }
        // Stuck is the only store and cannot evict. It is asked once, and its failure also ends in
        // CrossPoolEvictionException.
        OffHeapPoolableStore stuck = store("stuck", 10, 10, false);
        try {
            evictor.freeSpace(stuck, Arrays.asList(stuck), 1);
            fail();
        } catch (CrossPoolEvictionException e) {
            assertEquals(Arrays.asList("local", "stuck"), evictions);
        }
    }

    /**
     * The timeout turns a hang in the concurrent writes below into a test failure.
     */
    @Test(timeout = 60000)
    public void cachesSharingAPoolMakeRoomByEvictingFromEachOther() throws Exception {
        CacheManager manager = new CacheManager("shared", new Configuration().maxBytesLocalOffHeap(256 * KB));
        // The pool is built separately from the manager's setting, with the same 256 KB (262,144
        // bytes), and handed to both stores.
        OffHeapPool pool = new OffHeapPoolImpl(new HeuristicPoolConfiguration("shared", 256 * KB), new OffHeapPoolEvictorImpl());
        final OnHeapFrontedOffHeapStore first = pooled(new Cache(new CacheConfiguration("first", 10), manager), pool);
        OnHeapFrontedOffHeapStore second = pooled(new Cache(new CacheConfiguration("second", 10), manager), pool);
        // Writing 200 × 1000 = 200,000 bytes fills most of the pool before the second cache writes
        // anything.
        for (int i = 0; i < 200; i++) {
            assertTrue(first.put(new Element(i, new byte[1000])));
        }
        int filled = first.getSize();
        for (int i = 0; i < 100; i++) {
            assertTrue(second.put(new Element(i, new byte[1000])));
        }
        // The second cache's 100 puts fit only because the evictor took space from the first
        // cache.
        assertTrue(first.getSize() < filled);
        assertNotNull(second.get(99));

        // Both caches written at once: each writer's pool-wide eviction reads the other's size.
        FutureTask<Void> other = new FutureTask<Void>(() -> write(first), null);
        // A daemon thread cannot keep the JVM alive if the main thread fails or times out first.
        Thread thread = new Thread(other);
        thread.setDaemon(true);
        thread.start();
        write(second);
        // get rethrows any assertion failure from the other thread, wrapped in an
        // ExecutionException, so it fails the test.
        other.get();
    }

    private static void write(OnHeapFrontedOffHeapStore store) {
        // 5000 × 1000 = 5,000,000 bytes, far more than the pool, so nearly every put has to evict.
        for (int i = 0; i < 5000; i++) {
            assertTrue(store.put(new Element(i, new byte[1000])));
        }
    }

    private static OnHeapFrontedOffHeapStore pooled(Cache cache, OffHeapPool pool) {
        // Each store gets its own heap tier from MemoryStore and an off-heap tier drawing on the
        // shared pool.
        return new OnHeapFrontedOffHeapStore(cache.getCacheConfiguration(), MemoryStore.create(cache, null), new OffHeapStore(cache, pool), true);
    }
}
