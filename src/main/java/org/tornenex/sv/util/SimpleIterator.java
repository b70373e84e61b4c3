package org.tornenex.sv.util;

import htsjdk.samtools.util.CloseableIterator;

import java.util.NoSuchElementException;

/**
 * Base of iterators that keep the next element in mNext; advance() loads it (null at the end).
 * Subclasses call advance() once when constructed.
 */
public abstract class SimpleIterator<T> implements CloseableIterator<T> {

    protected T mNext = null;

    /** Sets mNext to the next element, or to null if there is none. */
    protected abstract void advance();

    public boolean hasNext() {
        return mNext != null;
    }

    public T next() {
        if (mNext == null) {
            throw new NoSuchElementException();
        }
        T result = mNext;
        advance();
        return result;
    }

    public void close() {
        mNext = null;
    }
}
