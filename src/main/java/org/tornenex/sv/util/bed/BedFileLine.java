package org.tornenex.sv.util.bed;

import org.tornenex.sv.util.GenomeInterval;

/**
 * One region of a BED file.
 */
public class BedFileLine {

    private final GenomeInterval mInterval;

    public BedFileLine(GenomeInterval interval) {
        mInterval = interval;
    }

    /** Returns the region in 1-based, inclusive coordinates. */
    public GenomeInterval getInterval() {
        return mInterval;
    }
}
