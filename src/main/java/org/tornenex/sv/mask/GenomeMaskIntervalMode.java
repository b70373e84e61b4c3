package org.tornenex.sv.mask;

import org.tornenex.sv.commandline.ArgumentException;

/**
 * How GenomeMaskAlgorithm counts the alignments of a read when an interval list is set.
 */
public enum GenomeMaskIntervalMode {
    /** Exactly the multiplicity, anywhere in the genome. */
    ALL,
    /** Exactly the multiplicity, all alignments inside the intervals. */
    INTERNAL,
    /** Exactly the multiplicity, at least one alignment outside the intervals. */
    EXTERNAL,
    /** From one up to the multiplicity, all alignments inside the intervals. */
    INCLUSIVE;

    /** Parses a mode name (case-insensitive). */
    public static GenomeMaskIntervalMode parse(String text) {
        try {
            return valueOf(text.toUpperCase());
        } catch (IllegalArgumentException exc) {
            throw new ArgumentException("Invalid interval mode: " + text);
        }
    }
}
