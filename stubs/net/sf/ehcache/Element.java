// Stand-in for the cache framework's Element: a key, a value and their life span metadata.
package net.sf.ehcache;

import java.io.Serializable;
import java.util.Objects;

import net.sf.ehcache.util.TimeUtil;

public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object key;
    private final Object value;
    private final long version;
    private final long creationTime;
    private final long lastAccessTime;
    private final long lastUpdateTime;
    private final boolean cacheDefaultLifespan;
    private final int timeToLive;
    private final int timeToIdle;

    public Element(Object key, Object value) {
        this(key, value, 0, System.currentTimeMillis(), 0, 0, true, 0, 0, 0);
    }

    /**
     * Hit counts are not kept by this stand-in.
     */
    public Element(Object key, Object value, long version, long creationTime, long lastAccessTime, long lastUpdateTime,
                   long hitCount) {
        this(key, value, version, creationTime, lastAccessTime, hitCount, true, 0, 0, lastUpdateTime);
    }

    public Element(Object key, Object value, long version, long creationTime, long lastAccessTime, long hitCount,
                   boolean cacheDefaultLifespan, int timeToLive, int timeToIdle, long lastUpdateTime) {
        this.key = key;
        this.value = value;
        this.version = version;
        this.creationTime = creationTime;
        this.lastAccessTime = lastAccessTime;
        this.lastUpdateTime = lastUpdateTime;
        this.cacheDefaultLifespan = cacheDefaultLifespan;
        this.timeToLive = timeToLive;
        this.timeToIdle = timeToIdle;
    }

    public Serializable getKey() {
        return serializable(key);
    }

    public Serializable getValue() {
        return serializable(value);
    }

    private static Serializable serializable(Object object) {
        if (object == null || object instanceof Serializable) {
            return (Serializable) object;
        }
        throw new CacheException("The object " + object + " is not Serializable");
    }

    public Object getObjectKey() {
        return key;
    }

    public Object getObjectValue() {
        return value;
    }

    public boolean isSerializable() {
        return (key == null || key instanceof Serializable) && (value == null || value instanceof Serializable);
    }

    /**
     * Expired once the time to live has passed since creation, or the time to idle since the last
     * access (or creation); both are in seconds, and 0 means no limit.
     */
    public boolean isExpired() {
        if (timeToLive == 0 && timeToIdle == 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        boolean lived = timeToLive != 0 && now >= creationTime + TimeUtil.toMillis(timeToLive);
        boolean idled = timeToIdle != 0 && now >= Math.max(creationTime, lastAccessTime) + TimeUtil.toMillis(timeToIdle);
        return lived || idled;
    }

    public boolean usesCacheDefaultLifespan() {
        return cacheDefaultLifespan;
    }

    public long getVersion() {
        return version;
    }

    /**
     * The eviction data (creation and last access times) is kept on the element itself.
     */
    public Element getElementEvictionData() {
        return this;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public int getTimeToIdle() {
        return timeToIdle;
    }

    /**
     * Elements are equal when their keys and values are; arrays compare by content.
     */
    @Override
    public boolean equals(Object o) {
        // Ehcache's own Element compares keys only, and never calls two elements equal when either
        // key is null; here the values must match too, and two null keys count as equal.
        return o instanceof Element && Objects.deepEquals(key, ((Element) o).key) && Objects.deepEquals(value, ((Element) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return "[ key = " + key + ", value=" + value + ", version=" + version + " ]";
    }
}
