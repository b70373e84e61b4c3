package org.tornenex.sv.metadata.spans;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.main.SVCommandLine;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.InsertRadiusMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.gatk.SVBaseReadWalker;

/**
 * Nested walker of ComputeMetadataWalker that writes the read span coverage file (spans.dat):
 * per read group, the sum of the insert sizes of its read pairs (counted on the first read) whose reads are
 * mapped to one sequence, primary and not duplicates, optionally no longer than maxInsertSize
 * and than the median plus maxInsertSizeStandardDeviations robust standard deviations of their library.
 */
public class ComputeReadSpanCoverageWalker extends SVBaseReadWalker {

    private final Integer mMaxInsertSize;
    private final Double mMaxInsertSizeStandardDeviations;
    private final File mOutputFile;
    private InsertRadiusMap mInsertRadiusMap = null;
    private final Map<ReadGroupPath, Long> mSpanMap = new HashMap<>();

    public ComputeReadSpanCoverageWalker(MetaData metaData, boolean disableGATKTraversal, Integer maxInsertSize,
                                         Double maxInsertSizeStandardDeviations, List<GenomeInterval> intervalList, File outputFile) {
        super(metaData, intervalList, disableGATKTraversal);
        mMaxInsertSize = maxInsertSize;
        mMaxInsertSizeStandardDeviations = maxInsertSizeStandardDeviations;
        mOutputFile = outputFile;
    }

    @Override
    public void initialize() {
        super.initialize();
        if (mMaxInsertSizeStandardDeviations != null) {
            mInsertRadiusMap = getMetaData().getInsertRadiusMap(mMaxInsertSizeStandardDeviations);
        }
        for (ReadGroupPath path : computeReadGroupList(SVCommandLine.getInstance().getInputFiles())) {
            mSpanMap.put(path, 0L);
        }
    }

    @Override
    public void onTraversalDone(Long result) {
        super.onTraversalDone(result);
        new ReadSpanCoverageFile(mSpanMap).write(mOutputFile);
    }

    @Override
    public int processRead(SAMRecord record) {
        if (!record.getReadPairedFlag() || !record.getFirstOfPairFlag() || record.getReadUnmappedFlag() ||
            record.getMateUnmappedFlag() || record.isSecondaryOrSupplementary() || record.getDuplicateReadFlag() ||
            !record.getReferenceIndex().equals(record.getMateReferenceIndex()) || !isRecordInIntervalList(record, getIntervalList())) {
            return 0;
        }
        int span = Math.abs(record.getInferredInsertSize());
        if (mMaxInsertSize != null && span > mMaxInsertSize) {
            return 0;
        }
        if (mInsertRadiusMap != null) {
            Integer radius = mInsertRadiusMap.get(getMetaData().getInsertSizeKey(record));
            if (radius != null && span > radius) {
                return 0;
            }
        }
        mSpanMap.merge(getMetaData().getReadGroupPath(record), (long) span, Long::sum);
        return 1;
    }

    /** A read is in an interval if it starts there. */
    @Override
    protected boolean isRecordInInterval(SAMRecord record, GenomeInterval interval) {
        int pos = record.getAlignmentStart();
        return interval.getSequenceName().equals(record.getReferenceName()) && interval.getStart() <= pos && pos <= interval.getEnd();
    }
}
