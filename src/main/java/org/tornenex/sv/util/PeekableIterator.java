package org.tornenex.sv.util;

import htsjdk.samtools.util.CloseableIterator;

/**
 * An iterator that can show its next element without consuming it.
 */
public interface PeekableIterator<T> extends CloseableIterator<T> {

    /** Returns the next element without advancing, or null if there is none. */
    T peek();
}
