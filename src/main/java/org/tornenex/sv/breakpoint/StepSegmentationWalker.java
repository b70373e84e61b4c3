/*
 * Counts filtered alignments by their midpoint position in a sorted map, one entry per distinct
 * midpoint. After the traversal, it spreads those counts into a dense depth array from the first
 * midpoint to the last. It then runs StepFitter on that array, writes a per-position depth and
 * score table, and logs the fitter's minimum. initialize must run before map, which must run
 * before onTraversalDone, since each step uses the map the previous one filled.
 */
package org.tornenex.sv.breakpoint;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.tornenex.gatk.engine.walkers.ReadWalker;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.gatk.utils.contexts.ReferenceContext;
import org.tornenex.gatk.utils.refdata.RefMetaDataTracker;
import org.tornenex.gatk.utils.sam.GATKSAMRecord;
import org.tornenex.sv.util.ArrayUtilities;
import org.tornenex.sv.util.ReadPair;
import org.tornenex.sv.util.sam.SAMUtils;

public class StepSegmentationWalker extends ReadWalker<Integer,Integer> {
    private static Logger mLog = Logger.getLogger(StepSegmentationWalker.class);

    @Argument(fullName = "minimumMappingQuality", shortName = "minMapQ", required = false, doc = "Minimum mapping quality filter")
    private Integer mMinimumMappingQuality = null;

    @Output(fullName = "out", shortName = "O", doc = "Output file (defaults to stdout)", required = false)
    private PrintStream mOutputStream = null;

    /**
     * Maps each read midpoint to the number of reads centred there; sorting by key lets firstKey
     * and lastKey give the region bounds directly.
     */
    private TreeMap<Integer,Integer> mDepthMap = null;
    
    public void initialize() {
        mDepthMap = new TreeMap<Integer,Integer>();

        // Without the -O argument, the table goes to standard output.
        if (mOutputStream == null) {
            mOutputStream = System.out;
        }
    }

    public Integer map(ReferenceContext ref, GATKSAMRecord record, RefMetaDataTracker metaDataTracker) {
        if (record.getReadUnmappedFlag()) {
            return 0;
        }
        if (record.getDuplicateReadFlag()) {
            return 0;
        }
        if (record.getReadFailsVendorQualityCheckFlag()) {
            return 0;
        }
        if (record.getNotPrimaryAlignmentFlag()) {
            return 0;
        }
        if (record.getSupplementaryAlignmentFlag()) {
            return 0;
        }
        if (mMinimumMappingQuality != null && record.getMappingQuality() < mMinimumMappingQuality) {
            return 0;
        }
        // For paired reads, only reads that ReadPair.isLeftRead accepts are counted; unpaired
        // reads skip this test.
        if (record.getReadPairedFlag() && !ReadPair.isLeftRead(record)) {
            return 0;
        }
        int start = record.getAlignmentStart();
        int end = record.getAlignmentEnd();

        // Integer midpoint, truncated: start 100, end 151 gives 125.
        int pos = (start + end) / 2;
        // A midpoint of zero or less is treated as malformed input and aborts the traversal.
        if (pos <= 0) {
            throw new RuntimeException("Invalid coordinates: " + SAMUtils.format(record));
        }
        Integer count = mDepthMap.get(pos);
        if (count == null) {
            count = 1;
        } else {
            count++;
        }
        mDepthMap.put(pos, count);
        // Returning 1 here and 0 for filtered reads lets reduce total the reads counted.
        return 1;
    }

    public void onTraversalDone(Integer result) {
        if (mDepthMap.isEmpty()) {
            return;
        }
        int regionStart = mDepthMap.firstKey();
        int regionEnd = mDepthMap.lastKey();
        // Midpoints at 100 and 104 give length 5; positions without a midpoint stay at depth 0.
        int regionLength = regionEnd - regionStart + 1;
        int[] depthVector = new int[regionLength];
        for (Map.Entry<Integer,Integer> entry : mDepthMap.entrySet()) {
            depthVector[entry.getKey()-regionStart] += entry.getValue();
        }
        StepFitter fitter = new StepFitter();
        fitter.fit(depthVector);
        if (mOutputStream != null) {
            writeOutputFile(fitter, regionStart, depthVector, mOutputStream);
        }
        // The minimum index is an offset into depthVector, so regionStart is added to report a
        // genomic coordinate.
        mLog.info("Best step fit at " + (regionStart+fitter.getMinimumIndex()) + ": " + fitter.getMinimumScore() + ArrayUtilities.format(fitter.getStepValues(), "%1.2f"));
    }

    public Integer reduceInit() {
        return 0;
    }
    public Integer reduce(Integer result, Integer previous) {
        return previous + result;
    }

    private void writeOutputFile(StepFitter fitter, int regionStart, int[] depthVector, PrintStream outputStream) {
        double[] scores = fitter.getScores();
        outputStream.println("POS\tDEPTH\tSCORE");
        for (int i = 0; i < depthVector.length; i++) {
            // Scores are indexed by the same offset as depths, so the fitter must return at least
            // one score per position.
            outputStream.println("" + (regionStart+i) + '\t' + depthVector[i] + '\t' + String.format("%1.3f", scores[i]));
        }
    }

}
