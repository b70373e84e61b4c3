// Stand-in for the absent host framework (org.tornenex.gatk): a walker that the engine hands each read to,
// through filter, map and reduce.
package org.tornenex.gatk.engine.walkers;

import htsjdk.samtools.SAMRecord;

import org.tornenex.gatk.engine.GenomeAnalysisEngine;
import org.tornenex.gatk.utils.contexts.ReferenceContext;
import org.tornenex.gatk.utils.refdata.RefMetaDataTracker;
import org.tornenex.gatk.utils.sam.GATKSAMRecord;

public abstract class ReadWalker<MapType, ReduceType> {

    private GenomeAnalysisEngine mToolkit = null;

    /**
     * @return the engine running this walker
     */
    public GenomeAnalysisEngine getToolkit() {
        return mToolkit;
    }

    public void setToolkit(GenomeAnalysisEngine toolkit) {
        mToolkit = toolkit;
    }

    /**
     * Called once before any read is traversed.
     */
    public void initialize() {
    }

    /**
     * @return true to end the traversal (checked before each read)
     */
    public boolean isDone() {
        return false;
    }

    /**
     * @return true if the read is to be passed to map()
     */
    public boolean filter(SAMRecord read) {
        return true;
    }

    /**
     * Processes one read; ref and metaDataTracker are null in this stand-in.
     */
    public abstract MapType map(ReferenceContext ref, GATKSAMRecord read, RefMetaDataTracker metaDataTracker);

    public abstract ReduceType reduceInit();

    public abstract ReduceType reduce(MapType value, ReduceType sum);

    /**
     * Called once after the traversal with the final reduce result.
     */
    public void onTraversalDone(ReduceType result) {
    }
}
