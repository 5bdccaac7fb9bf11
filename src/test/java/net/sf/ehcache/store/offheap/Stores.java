/*
 * Supplies the fixtures the tests share: caches that each have a manager of their own, an element
 * that is already expired, listeners and a writer manager that record what they receive, and
 * exercise. exercise runs a fixed sequence of Store calls with their expected results. It assumes
 * an empty store over a cache large enough for its 800 elements, and it ends by disposing the
 * store.
 */
package net.sf.ehcache.store.offheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.store.DefaultElementValueComparator;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.writer.CacheWriterManager;

/**
 * What the tests share: caches as the host builds them, listeners and writers that record, and the
 * calls every single-tier store answers alike.
 */
public final class Stores {

    public static final int KB = 1024;
    public static final int MB = 1024 * KB;

    private Stores() {
    }

    public static Cache cache(CacheConfiguration config) {
        // Each cache gets a new manager named after it, so tests never share a manager.
        return new Cache(config, new CacheManager(config.getName(), new Configuration()));
    }

    public static Cache cache(String name, int heap, long offHeapBytes) {
        return cache(new CacheConfiguration(name, heap).maxBytesLocalOffHeap(offHeapBytes));
    }

    /**
     * An element made a minute ago that lived for a second.
     */
    public static Element expired(Object key) {
        long past = System.currentTimeMillis() - 60000;
        // Passing false for the default lifespan keeps the cache's own expiry settings from
        // replacing the element's one-second life.
        return new Element(key, "expired", 0, past, past, 0, false, 1, 0, past);
    }

    /**
     * Registers itself with the cache on construction, so it sees only later events, and it
     * collects evicted and expired elements in the order they arrive.
     */
    public static class Events implements CacheEventListener {
        public final List<Element> evicted = new ArrayList<Element>();
        public final List<Element> expired = new ArrayList<Element>();

        public Events(Ehcache cache) {
            cache.getCacheEventNotificationService().registerListener(this);
        }

        public void notifyElementEvicted(Ehcache cache, Element element) {
            evicted.add(element);
        }

        public void notifyElementExpired(Ehcache cache, Element element) {
            expired.add(element);
        }
    }

    /**
     * Records each call as a string so a test can compare the exact sequence; a remove records the
     * entry's element, which is null for an absent key.
     */
    static class Writer implements CacheWriterManager {
        final List<String> calls = new ArrayList<String>();

        public void put(Element element) {
            calls.add("put " + element.getObjectKey());
        }

        public void remove(CacheEntry entry) {
            calls.add("remove " + entry.getKey() + " " + entry.getElement());
        }
    }

    public static void exercise(final Store store, Cache cache) {
        Events events = new Events(cache);
        List<Element> elements = new ArrayList<Element>();
        Set<Object> keys = new HashSet<Object>();
        // Four elements per i with String, Integer, Long and List keys, 800 in all, so the store
        // must tell apart keys such as 1 and 1L.
        for (int i = 0; i < 200; i++) {
            elements.addAll(Arrays.asList(new Element("k" + i, new byte[] {(byte) i}), new Element(i, "v" + i),
                    new Element((long) i, (long) -i), new Element(Arrays.asList("list", i), new Date(i))));
        }
        for (Element e : elements) {
            assertTrue(store.put(e));
            keys.add(e.getObjectKey());
        }
        for (Element e : elements) {
            assertEquals(e, store.get(e.getObjectKey()));
        }
        assertEquals(elements.size(), store.getSize());
        assertEquals(keys, new HashSet<Object>(store.getKeys()));
        // This put replaces k0 and so reports false; the new value is what remove returns further
        // down.
        assertFalse(store.put(new Element("k0", "again")));
        assertFalse(store.put(null));

        DefaultElementValueComparator comparator = new DefaultElementValueComparator();
        // Traces key a: putIfAbsent stores 1, then putIfAbsent of 2 returns 1 and changes nothing.
        // replace returns 1 and stores 3. The comparator replace from 1 fails, and the one from 3
        // stores 4. Removing with 3 then finds nothing, and removing with 4 returns the element.
        assertNull(store.putIfAbsent(new Element("a", 1)));
        assertEquals(new Element("a", 1), store.putIfAbsent(new Element("a", 2)));
        assertEquals(new Element("a", 1), store.replace(new Element("a", 3)));
        assertNull(store.replace(new Element("absent", 3)));
        assertFalse(store.replace(new Element("a", 1), new Element("a", 4), comparator));
        assertTrue(store.replace(new Element("a", 3), new Element("a", 4), comparator));
        assertNull(store.removeElement(new Element("a", 3), comparator));
        assertEquals(new Element("a", 4), store.removeElement(new Element("a", 4), comparator));
        assertFalse(store.containsKey("a"));
        assertEquals(new Element("k0", "again"), store.remove("k0"));
        assertNull(store.remove("k0"));

        Writer writer = new Writer();
        // The writer must see the put, then the remove with the removed element, then a remove
        // with a null element for the absent key, in that order.
        store.putWithWriter(new Element("w", 1), writer);
        store.removeWithWriter("w", writer);
        store.removeWithWriter("absent", writer);
        assertEquals(Arrays.asList("put w", "remove w " + new Element("w", 1), "remove absent null"), writer.calls);

        store.put(expired("old"));
        store.put(expired("older"));
        // Whichever of the two expires first, the other is removed meanwhile, as another thread
        // could, and the pass goes on past it.
        cache.getCacheEventNotificationService().registerListener(new CacheEventListener() {
            public void notifyElementEvicted(Ehcache cache, Element element) {
            }

            public void notifyElementExpired(Ehcache cache, Element element) {
                store.remove("old".equals(element.getObjectKey()) ? "older" : "old");
            }
        });
        store.expireElements();
        assertFalse(store.containsKey("old") || store.containsKey("older"));
        assertTrue(store.containsKey("k1"));
        // events was registered before the two expired puts, so it sees exactly the one expiry
        // that the pass reports.
        assertEquals(1, events.expired.size());

        try {
            store.put(new Element("unserializable", new Object()));
            fail();
        } catch (CacheException e) {
            // refused
        }
        store.removeAll();
        assertEquals(0, store.getSize());
        // dispose comes last because the store is not used after it.
        store.dispose();
        assertEquals(Status.STATUS_SHUTDOWN, store.getStatus());
    }
}
