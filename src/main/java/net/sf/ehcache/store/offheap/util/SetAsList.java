/*
 * Presents a set as a list without copying it: size, contains and iteration go straight to the
 * set, and get walks an iterator up to the index, so the list tracks later changes to the set.
 */
package net.sf.ehcache.store.offheap.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A read-only {@link java.util.List} view of a {@link Set}, in the set's iteration order.
 */
public class SetAsList<E> extends AbstractList<E> {

    private final Set<E> set;

    public SetAsList(Set<E> set) {
        this.set = set;
    }

    /**
     * Walks the set up to the index, so a full walk by index takes quadratic time; iterate instead.
     */
    @Override
    public E get(int index) {
        // Checking against the current size makes a bad index fail with the usual message instead
        // of a NoSuchElementException from the iterator.
        if (index < 0 || index >= set.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + set.size());
        }
        Iterator<E> it = set.iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return it.next();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public Iterator<E> iterator() {
        // Wrapping the iterator makes its remove throw, which keeps the view read-only.
        return Collections.unmodifiableSet(set).iterator();
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }
}
