/*
 * Checks the off-heap disk store against a temporary directory. The tests cover the data file it
 * creates and deletes, how it validates the disk path, eviction under a bounded pool, and sizing
 * by Java serialization through its pool accessor. They also cover a persistent store reloading
 * its file and a disk-backed store refilling its on-heap front. Each test builds its own cache,
 * through diskCache or Stores.cache, and a fresh store in the rule's folder. Where evictions
 * matter, a Stores.Events listener records them so the assertions can check their order and count.
 */
package net.sf.ehcache.store.offheap.disk;

import static net.sf.ehcache.store.offheap.Stores.KB;
import static net.sf.ehcache.store.offheap.Stores.MB;
import static net.sf.ehcache.store.offheap.Stores.cache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.terracottatech.offheapstore.statistics.jmx.ConcurrentMapStatisticsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanAttributeInfo;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.pool.Role;
import net.sf.ehcache.pool.impl.BoundedPool;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.offheap.DiskBackedOffHeapStore;
import net.sf.ehcache.store.offheap.OffHeapStore;
import net.sf.ehcache.store.offheap.OnHeapFrontedOffHeapStore;
import net.sf.ehcache.store.offheap.Stores;
import net.sf.ehcache.store.offheap.Stores.Events;
import net.sf.ehcache.store.offheap.disk.persistent.OffHeapPersistentDiskStore;
import net.sf.ehcache.store.offheap.util.CompoundingBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OffHeapDiskStoreTest {

    /**
     * JUnit gives each test an empty folder and deletes it afterwards, so a data file left by one
     * test is never seen by another.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every disk cache here allows 10 entries on heap and 4 MB on disk and overflows to disk. Only
     * the off-heap byte limit varies between tests.
     */
    private static Cache diskCache(String name, long offHeapBytes) {
        return cache(new CacheConfiguration(name, 10).maxBytesLocalOffHeap(offHeapBytes).maxBytesLocalDisk(4 * MB).overflowToDisk(true));
    }

    @Test
    public void diskStoreAnswersEveryCallAndDeletesItsFileOnDispose() throws IOException {
        // The cache name contains a slash, and the expected data file is named a_b.data. The slash
        // becomes an underscore, so the file stays directly inside the folder.
        Cache cache = diskCache("a/b", MB);
        OffHeapDiskStore store = new OffHeapDiskStore(cache, folder.getRoot().getPath(), new UnboundedPool());
        File dataFile = new File(folder.getRoot(), "a_b.data");
        // The data file must exist as soon as the store is constructed, before anything is put.
        assertTrue(dataFile.exists());
        store.put(new Element("k", "v"));
        // getOnDiskSize counts elements, here 1, while getOnDiskSizeInBytes counts bytes.
        assertEquals(1, store.getOnDiskSize());
        assertTrue(store.getOnDiskSizeInBytes() > 0);
        assertTrue(store.getMBean() instanceof ConcurrentMapStatisticsManager);
        store.remove("k");
        Stores.exercise(store, cache);
        // The data file must be gone once Stores.exercise has finished with the store; the test
        // name ties this deletion to dispose.
        assertFalse(dataFile.exists());
    }

    @Test
    public void diskPathMustBeADirectory() throws IOException {
        try {
            // A null path is refused with a message asking for a diskStore path, not with a later
            // failure on file creation.
            new OffHeapDiskStore(diskCache("nopath", MB), null, new UnboundedPool());
            fail();
        } catch (CacheException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("please configure a diskStore path"));
        }
        try {
            // newFile creates a real regular file, so the path exists but is not a directory and
            // must be refused.
            new OffHeapDiskStore(diskCache("file", MB), folder.newFile().getPath(), new UnboundedPool());
            fail();
        } catch (CacheException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("exists and is not a directory."));
        }
    }

    @Test
    public void boundedPoolEvictsEarlierElementsAndRefusesOnesLargerThanItself() {
        Cache cache = diskCache("bounded", MB);
        Events events = new Events(cache);
        // The pool holds 20 KB, which is 20,480 bytes. The 100 puts below carry 100 × 500 = 50,000
        // payload bytes, plus serialization overhead, so earlier elements must be evicted.
        BoundedPool pool = new BoundedPool(20 * KB);
        OffHeapDiskStore store = new OffHeapDiskStore(cache, folder.getRoot().getPath(), pool);
        for (int i = 0; i < 100; i++) {
            // put reports success even when it causes an eviction.
            assertTrue(store.put(new Element(i, new byte[500])));
        }
        assertTrue(pool.getSize() <= 20 * KB);
        // Eviction starts from the oldest element: key 0 is gone and is the first eviction
        // reported, while key 99 remains.
        assertNull(store.get(0));
        assertNotNull(store.get(99));
        assertEquals(new Element(0, new byte[500]), events.evicted.get(0));
        // No element is dropped silently; each one is either still stored or reported as evicted.
        assertEquals(100, store.getSize() + events.evicted.size());
        // At 30 × 1024 = 30,720 bytes this element is larger than the whole 20,480-byte pool. put
        // still returns true, but the element is evicted at once and reported as the latest
        // eviction.
        Element big = new Element("big", new byte[30 * KB]);
        assertTrue(store.put(big));
        assertFalse(store.containsKey("big"));
        assertEquals(big, events.evicted.get(events.evicted.size() - 1));
    }

    @Test
    public void poolAccessorSizesBySerializationAndAcceptsWhatFitsOrIsForced() throws IOException {
        Element small = new Element(1, new byte[10]);
        Element big = new Element(2, new byte[2000]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(small);
        out.close();
        // The engine's first two arguments may be null here; the size comes from the element
        // alone. It must equal the byte count ObjectOutputStream produced above, stream header
        // included.
        long smallSize = new OffHeapDiskStoreSizeOfEngine().sizeOf(null, null, small);
        long bigSize = new OffHeapDiskStoreSizeOfEngine().sizeOf(null, null, big);
        assertEquals(bytes.size(), smallSize);
        try {
            // A plain Object is not Serializable, so sizing it fails with a CacheException.
            new OffHeapDiskStoreSizeOfEngine().sizeOf(null, null, new Object());
            fail();
        } catch (CacheException e) {
            // not serializable
        }

        // A 1000-byte pool fits the element with a 10-byte payload but not the one with a
        // 2000-byte payload.
        OffHeapDiskStore store = new OffHeapDiskStore(diskCache("sized", MB), folder.getRoot().getPath(), new BoundedPool(1000));
        // The field is package-visible, and this test sits in the same package.
        OffHeapDiskStorePoolAccessor accessor = (OffHeapDiskStorePoolAccessor) store.onDiskPoolAccessor;
        // add returns the bytes it added, or -1 when they do not fit and force is false. Forcing
        // adds the big element anyway and returns its size.
        assertEquals(smallSize, accessor.add(null, null, small, false));
        assertEquals(-1, accessor.add(null, null, big, false));
        assertEquals(bigSize, accessor.add(null, null, big, true));
        assertTrue(accessor.canAddWithoutEvicting(null, null, small));
        assertFalse(accessor.canAddWithoutEvicting(null, null, big));
        // A replacement that does not fit without forcing gives Long.MAX_VALUE. Forcing it gives
        // the signed change smallSize − bigSize, which is negative because the replacement is
        // larger.
        assertEquals(Long.MAX_VALUE, accessor.replace(Role.CONTAINER, small, big, false));
        assertEquals(smallSize - bigSize, accessor.replace(Role.CONTAINER, small, big, true));
    }

    @Test
    public void persistentStoreHoldsItsElementsAgainWhenCreatedAgain() {
        // The cache is persistent, with a 1 MB disk limit and no off-heap limit set.
        Cache cache = cache(new CacheConfiguration("persistent", 10).maxBytesLocalDisk(MB).diskPersistent(true));
        String path = folder.getRoot().getPath();
        OffHeapDiskStore store = OffHeapPersistentDiskStore.create(cache, path, new UnboundedPool());
        List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < 100; i++) {
            elements.add(new Element(i, "v" + i));
            store.put(elements.get(i));
        }
        // Unlike the plain disk store, the persistent store must leave its data file behind when
        // disposed.
        store.dispose();
        assertTrue(new File(path, "persistent.data").exists());
        // A second create with the same cache and path must reload all 100 elements, each equal to
        // the one written.
        store = OffHeapPersistentDiskStore.create(cache, path, new UnboundedPool());
        assertEquals(100, store.getSize());
        for (Element e : elements) {
            assertEquals(e, store.get(e.getObjectKey()));
        }
    }

    @Test
    public void diskBackedStoreRefillsTheFrontFromDisk() {
        // The off-heap limit is 64 KB, which is 65,536 bytes. The 500 puts below carry 500 × 1000
        // = 500,000 bytes, so off-heap cannot hold them all but the 4 MB disk can.
        Cache cache = diskCache("backed", 64 * KB);
        OffHeapStore offHeap = new OffHeapStore(cache);
        OnHeapFrontedOffHeapStore front = new OnHeapFrontedOffHeapStore(cache.getCacheConfiguration(), MemoryStore.create(cache, null), offHeap, false);
        OffHeapDiskStore disk = new OffHeapDiskStore(cache, folder.getRoot().getPath(), new UnboundedPool());
        // The composite store puts the heap-fronted off-heap store ahead of the disk store.
        DiskBackedOffHeapStore store = new DiskBackedOffHeapStore(front, disk);
        for (int i = 0; i < 500; i++) {
            assertTrue(store.put(new Element(i, new byte[1000])));
        }
        // Every element must reach disk, while off-heap ends up holding only some of them.
        assertEquals(500, disk.getSize());
        assertTrue(offHeap.getSize() < 500);
        // Key 0, written first, has left the front. Reading it through the composite store must
        // return it from disk and copy it back into the front.
        assertFalse(front.containsKey(0));
        assertEquals(new Element(0, new byte[1000]), store.get(0));
        assertTrue(front.containsKey(0));

        List<String> names = new ArrayList<String>();
        // The composite store's MBean is a CompoundingBean whose attribute names carry the
        // prefixes offheap: and disk:, one prefix per tier.
        for (MBeanAttributeInfo attribute : ((CompoundingBean) store.getMBean()).getMBeanInfo().getAttributes()) {
            names.add(attribute.getName());
        }
        assertTrue(names.toString(), names.contains("offheap:Size") && names.contains("disk:Size"));
    }
}
