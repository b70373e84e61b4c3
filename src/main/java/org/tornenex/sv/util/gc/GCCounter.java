package org.tornenex.sv.util.gc;

import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Counts the G and C bases of reference intervals. Bases other than A, C, G and T
 * (such as N) count in neither the numerator nor the denominator.
 */
public class GCCounter {

    private IndexedFastaFile mReferenceFile = null;

    public GCCounter(IndexedFastaFile referenceFile) {
        mReferenceFile = referenceFile;
    }

    /** Returns the GC content of the interval, or null if the reference has no such interval. */
    public GCContent getGCContent(GenomeInterval interval) {
        return getGCContent(interval.getSequenceName(), interval.getStart(), interval.getEnd());
    }

    /** Returns the GC content of start-end (1-based, inclusive), or null if the reference has no such interval. */
    public GCContent getGCContent(String sequenceName, int start, int end) {
        String sequence = mReferenceFile.getSequence(sequenceName, start, end);
        if (sequence == null) {
            return null;
        }
        int gcCount = 0;
        int baseCount = 0;
        for (int i = 0; i < sequence.length(); i++) {
            switch (Character.toUpperCase(sequence.charAt(i))) {
            case 'G': case 'C':
                gcCount++;
                baseCount++;
                break;
            case 'A': case 'T':
                baseCount++;
                break;
            default:
                break;
            }
        }
        return new GCContent(gcCount, baseCount);
    }

    /** Returns the GC fraction of the interval, or NaN if it has no A, C, G or T bases. */
    public double getGCFraction(GenomeInterval interval) {
        return getGCFraction(interval.getSequenceName(), interval.getStart(), interval.getEnd());
    }

    /** Returns the GC fraction of start-end (1-based, inclusive), or NaN if it has no A, C, G or T bases. */
    public double getGCFraction(String sequenceName, int start, int end) {
        GCContent gcContent = getGCContent(sequenceName, start, end);
        return gcContent == null ? Double.NaN : gcContent.getGCFraction();
    }
}
