/*
 * Unchecked exception meant to be used as one shared instance: the constructor is private and
 * readResolve swaps any deserialized copy for INSTANCE.
 */
package net.sf.ehcache.store.offheap.pool.impl;

public final class CrossPoolEvictionException extends RuntimeException {

    private static final long serialVersionUID = 7075876866840156131L;

    @SuppressWarnings("ThrowableNotThrown")
    public static final CrossPoolEvictionException INSTANCE = new CrossPoolEvictionException();

    private CrossPoolEvictionException() {
        super();
    }

    protected final Object readResolve() {
        return INSTANCE;
    }

}
