// Stand-in for the cache framework's RegisteredEventListeners: a cache's listeners, notified in turn.
package net.sf.ehcache.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class RegisteredEventListeners {

    private final Ehcache cache;
    private final List<CacheEventListener> listeners = new CopyOnWriteArrayList<CacheEventListener>();

    public RegisteredEventListeners(Ehcache cache) {
        this.cache = cache;
    }

    public void registerListener(CacheEventListener listener) {
        listeners.add(listener);
    }

    public boolean hasCacheEventListeners() {
        return !listeners.isEmpty();
    }

    /**
     * remoteEvent is ignored here, while the framework delivers only to listeners whose
     * notification scope covers the event.
     */
    public void notifyElementEvicted(Element element, boolean remoteEvent) {
        for (CacheEventListener listener : listeners) {
            listener.notifyElementEvicted(cache, element);
        }
    }

    public void notifyElementExpiry(Element element, boolean remoteEvent) {
        for (CacheEventListener listener : listeners) {
            listener.notifyElementExpired(cache, element);
        }
    }
}
