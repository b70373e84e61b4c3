package org.tornenex.sv.util;

import java.util.NoSuchElementException;

/**
 * Base of peekable iterators: advance() calls setNext() for the next element, or nothing at the end.
 * Subclasses call advance() once before iterating.
 */
public abstract class PeekableIteratorBase<T> implements PeekableIterator<T> {

    private T mNext = null;
    private boolean mHasNext = false;

    /** Loads the next element with setNext(), if there is one. */
    protected abstract void advance();

    protected void setNext(T value) {
        mNext = value;
        mHasNext = true;
    }

    public boolean hasNext() {
        return mHasNext;
    }

    public T peek() {
        return mHasNext ? mNext : null;
    }

    public T next() {
        if (!mHasNext) {
            throw new NoSuchElementException();
        }
        T result = mNext;
        mNext = null;
        mHasNext = false;
        advance();
        return result;
    }

    public void close() {
        mNext = null;
        mHasNext = false;
    }
}
