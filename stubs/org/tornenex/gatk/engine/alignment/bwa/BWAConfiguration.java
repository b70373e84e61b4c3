// Stand-in for the absent host framework (org.tornenex.gatk): settings of the BWA aligner.
package org.tornenex.gatk.engine.alignment.bwa;

/**
 * Aligner settings: the most mismatches an alignment may have.
 */
public class BWAConfiguration {

    private int mMaximumMismatches = 2;

    public int getMaximumMismatches() {
        return mMaximumMismatches;
    }
}
