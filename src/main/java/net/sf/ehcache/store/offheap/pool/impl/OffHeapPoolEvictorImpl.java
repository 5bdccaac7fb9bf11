package net.sf.ehcache.store.offheap.pool.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.store.offheap.pool.OffHeapPoolEvictor;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;

public class OffHeapPoolEvictorImpl implements OffHeapPoolEvictor {

    private static final double ALPHA = 1.0;

    /**
     * Sorts stores by ascending eviction cost, so the cheapest store to evict comes first. Each
     * store's cost is read once, so that other threads' use of the stores during the sort leaves
     * the order consistent.
     */
    static class EvictionCostComparator implements Comparator<OffHeapPoolableStore> {
        final long unloadedSize;
        final Map<OffHeapPoolableStore, Float> costs = new IdentityHashMap<OffHeapPoolableStore, Float>();

        public EvictionCostComparator(long unloadedSize) {
            this.unloadedSize = unloadedSize;
        }

        @Override
        public int compare(OffHeapPoolableStore o1, OffHeapPoolableStore o2) {
            return Float.compare(cost(o1), cost(o2));
        }

        private float cost(OffHeapPoolableStore store) {
            Float cost = costs.get(store);
            if (cost == null) {
                cost = evictionCost(store, unloadedSize);
                costs.put(store, cost);
            }
            return cost;
        }
    }

    @Override
    public boolean freeSpace(Collection<OffHeapPoolableStore> from, long bytes) {
        List<OffHeapPoolableStore> sorted = new ArrayList<OffHeapPoolableStore>(from);
        // Stores are tried cheapest first, and the first one that frees the requested bytes ends
        // the search.
        Collections.sort(sorted, new EvictionCostComparator(getDesiredUnloadedSize(from)));

        for (OffHeapPoolableStore store : sorted) {
            if (store.evictFromOffHeap(0, bytes)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean freeSpace(OffHeapPoolableStore preferential, Collection<OffHeapPoolableStore> from, long bytes) {
        long unloadedSize = getDesiredUnloadedSize(from);

        float costThreshold;
        float localCost = evictionCost(preferential, unloadedSize);
        // An infinite cost is kept as is, because inf - 0.1 * inf would give NaN.
        if (Float.isInfinite(localCost)) {
            costThreshold = localCost;
        } else {
            // The threshold sits 10% below the local cost; for example, a cost of 2.0 gives 1.8.
            // Any store cheaper than that aborts local eviction so that the caller evicts
            // pool-wide instead.
            costThreshold = localCost - 0.1f * Math.abs(localCost);
        }

        for (OffHeapPoolableStore s : from) {
            float remoteCost = evictionCost(s, unloadedSize);
            if (remoteCost < costThreshold) {
                //stop trying now b/c of a relative cost imbalance
                throw CrossPoolEvictionException.INSTANCE;
            }
        }

        if (preferential.evictFromOffHeap(0, bytes)) {
            return true;
        }

        //evicting locally failed, fall back to non-local eviction
        throw CrossPoolEvictionException.INSTANCE;
    }

    /**
     * Idle stores (no hits and no misses) larger than the average allocation cost -inf and go
     * first; smaller idle stores cost +inf. Otherwise the cost reduces to accessRate/size, e.g. 8
     * hits, 2 misses, size 100 gives (0.08)*(1/0.8) = 0.1.
     */
    private static float evictionCost(OffHeapPoolableStore store, long unloadedSize) {
        float hitRate = store.getApproximateOffHeapHitRate();
        float missRate = store.getApproximateOffHeapMissRate();
        long size = store.getApproximateSize();

        float accessRate = hitRate + missRate;
        if (accessRate == 0.0f) {
            if (store.getApproximateAllocatedCapacityInBytes() > unloadedSize) {
                return Float.NEGATIVE_INFINITY;
            } else {
                //only evict the empties if we have no other choice (they're not empty anymore)
                return Float.POSITIVE_INFINITY;
            }
        } else if (hitRate == 0.0f) {
            // accessed but never hit: such a store is evicted last so it
            // doesn't stop an active store from being evicted
            return Float.POSITIVE_INFINITY;
        } else {
            float cost = (hitRate / size) * hitDistributionFunction(hitRate / accessRate);
            if (Float.isNaN(cost)) {
                throw new AssertionError(String.format("NaN Eviction Cost [hit:%f miss:%f size:%d]", hitRate, missRate, size));
            }
            return cost;
        }

    }

    /**
     * A power of -1 is simply the reciprocal.
     */
    private static float hitDistributionFunction(float fillLevel) {
        return (float) Math.pow(fillLevel, -ALPHA);
    }

    /**
     * Average allocated capacity across the stores; an empty collection makes the long division
     * throw ArithmeticException.
     */
    private static long getDesiredUnloadedSize(Collection<OffHeapPoolableStore> from) {
        long unloadedSize = 0;
        for (OffHeapPoolableStore s : from) {
            unloadedSize += s.getApproximateAllocatedCapacityInBytes();
        }
        return unloadedSize / from.size();
    }

}
