package com.dalnevan.util;

/**
 * Two values held together, read directly through {@link #first} and {@link #second}.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public final class Pair<A, B> {

    /** first */
    public final A first;

    /** second */
    public final B second;

    /**
     * @param first the first value
     * @param second the second value
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
