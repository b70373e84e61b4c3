package org.tornenex.sv.annotation;

import org.tornenex.sv.util.GenomeInterval;

/**
 * One repeat element of a UCSC RepeatMasker (rmsk) track.
 */
public class UCSCRepeat implements GenomeAnnotation {
    private GenomeInterval mInterval;

    public UCSCRepeat(GenomeInterval interval) {
        mInterval = interval;
    }

    @Override
    public GenomeInterval getInterval() {
        return mInterval;
    }
}
