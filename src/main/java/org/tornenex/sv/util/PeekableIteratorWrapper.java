package org.tornenex.sv.util;

import htsjdk.samtools.util.CloserUtil;

import java.util.Iterator;

/**
 * Makes any iterator peekable; close() closes the wrapped iterator if it can be closed.
 */
public class PeekableIteratorWrapper<T> extends PeekableIteratorBase<T> {

    private final Iterator<T> mIterator;

    public PeekableIteratorWrapper(Iterator<T> iterator) {
        mIterator = iterator;
        advance();
    }

    protected void advance() {
        if (mIterator.hasNext()) {
            setNext(mIterator.next());
        }
    }

    @Override
    public void close() {
        super.close();
        CloserUtil.close(mIterator);
    }
}
