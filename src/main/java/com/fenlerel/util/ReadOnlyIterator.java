/*
 * Wraps an Iterable's iterator, passing hasNext and next through but refusing remove.
 */
package com.fenlerel.util;

import java.util.Iterator;

/**
 * Iterates a collection without letting the caller remove from it.
 */
public final class ReadOnlyIterator<T> implements Iterator<T> {
    private final Iterator<T> iterator;

    public ReadOnlyIterator(Iterable<T> items) {
        // The iterator is taken once here, so each ReadOnlyIterator walks the items a single time.
        this.iterator = items.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("read-only");
    }
}
