/*
 * Round-trip tests for the key and element portabilities, in both their plain and persistent
 * variants. Encoding and then decoding must give back an equal key, or an element with all its
 * metadata. A leading byte that is not a known tag must be refused with a CacheException.
 */
package net.sf.ehcache.store.offheap.portability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.terracottatech.offheapstore.storage.portability.Portability;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

import org.junit.Test;

public class PortabilityTest {

    @Test
    public void keysComeBackAsTheyWereEncoded() {
        for (EhcacheKeyPortability keys : Arrays.asList(new EhcacheKeyPortability(), new PersistentEhcacheKeyPortability())) {
            // Null is one of the keys; it is round-tripped but skipped in the equals check.
            for (Serializable key : new Serializable[] {"key", 42, 42L, new Date(42), null}) {
                ByteBuffer encoded = keys.encode(key);
                // Decoding a duplicate leaves the position of encoded unchanged, so equals on the
                // next line reads the same bytes from the start.
                assertEquals(key, keys.decode(encoded.duplicate()));
                if (key != null) {
                    assertTrue(keys.equals(key, encoded));
                }
            }
            // Arrays compare by identity, so the byte array is checked element by element instead
            // of with assertEquals.
            assertArrayEquals(new byte[] {1, 2}, (byte[]) keys.decode(keys.encode(new byte[] {1, 2})));
        }
    }

    @Test
    public void elementsKeepTheirFormAndMixedRunsOfKeyAndValue() {
        long time = 1234567000L;
        Element compact = new Element("key", new Date(1), 7, time, time, time, 0);
        // Unlike compact, this element has its own time-to-live of 60 and time-to-idle of 30 and
        // does not use the cache's default lifespan.
        Element extended = new Element(new Date(2), 3L, 8, time, time, 0, false, 60, 30, time);
        Element serializables = new Element(new Date(3), Arrays.asList(1, 2), 9, time, time, time, 0);
        for (EhcacheElementPortability elements : Arrays.asList(new EhcacheElementPortability(), new PersistentEhcacheElementPortability())) {
            // get(0) reads the tag byte without moving the buffer's position. The test expects tag
            // 1 for compact and tag 2 for extended.
            assertEquals(1, elements.encode(compact).get(0));
            assertEquals(2, elements.encode(extended).get(0));
            for (Element e : Arrays.asList(compact, extended, serializables)) {
                Element decoded = elements.decode(elements.encode(e));
                assertEquals(e, decoded);
                assertEquals(e.getVersion(), decoded.getVersion());
                assertEquals(e.usesCacheDefaultLifespan(), decoded.usesCacheDefaultLifespan());
                assertEquals(e.getTimeToLive(), decoded.getTimeToLive());
                assertEquals(e.getTimeToIdle(), decoded.getTimeToIdle());
                // Creation and last-update times must survive, and all three elements share them;
                // last-access time is not checked.
                assertEquals(time, decoded.getElementEvictionData().getCreationTime());
                assertEquals(time, decoded.getLastUpdateTime());
            }
        }
    }

    @Test
    public void unknownLeadingByteIsACacheException() {
        for (Portability<?> portability : Arrays.<Portability<?>>asList(new EhcacheKeyPortability(), new EhcacheElementPortability())) {
            try {
                // The buffer starts with 9, followed by four zero bytes. Only the plain variants
                // are checked here.
                portability.decode(ByteBuffer.wrap(new byte[] {9, 0, 0, 0, 0}));
                fail();
            } catch (CacheException e) {
                // refused
            }
        }
    }
}
