/*
 * Orders intervals by the reference file's compareSequences, then breaks ties by start and then by
 * end position.
 */
package org.tornenex.sv.util;

import java.util.Comparator;

import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Orders genome intervals by the reference's sequence order, then by start, then by end.
 */
public class GenomeIntervalComparator implements Comparator<GenomeInterval> {

    private final IndexedFastaFile mReferenceFile;

    public GenomeIntervalComparator(IndexedFastaFile referenceFile) {
        mReferenceFile = referenceFile;
    }

    @Override
    public int compare(GenomeInterval interval1, GenomeInterval interval2) {
        // Ties on the sequence fall through to start, then end; e.g. chr1:100-200 sorts before
        // chr1:100-300.
        int cmp = mReferenceFile.compareSequences(interval1.getSequenceName(), interval2.getSequenceName());
        if (cmp == 0) {
            cmp = Integer.compare(interval1.getStart(), interval2.getStart());
        }
        if (cmp == 0) {
            cmp = Integer.compare(interval1.getEnd(), interval2.getEnd());
        }
        return cmp;
    }
}
