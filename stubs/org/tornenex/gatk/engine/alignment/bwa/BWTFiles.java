// Stand-in for the absent host framework (org.tornenex.gatk): names the BWA index by its prefix; the stand-in aligner reads the reference FASTA at that prefix.
package org.tornenex.gatk.engine.alignment.bwa;

/**
 * The BWA index files sharing a prefix (bwa names them after the reference FASTA).
 */
public class BWTFiles {

    private String mPrefix = null;

    public BWTFiles(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }
}
