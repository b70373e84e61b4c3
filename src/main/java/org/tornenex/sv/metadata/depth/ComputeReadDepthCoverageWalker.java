/*
 * Counts read depth coverage over a read traversal. initialize builds a ReadCountAlgorithm from
 * the optional filters and the metadata's excluded read groups, then wraps it in a
 * ReadDepthCoverageAlgorithm. That wrapper also gets the reference, ploidy map, both masks, the
 * interval list and the read groups of the command-line input files. processRead hands each read
 * that starts inside an interval to that algorithm, and onTraversalDone writes the coverage file
 * and closes the masks. initialize must run before processRead, because mAlgorithm stays null
 * until then.
 */
package org.tornenex.sv.metadata.depth;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.List;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.main.SVCommandLine;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gatk.SVBaseReadWalker;

/**
 * Nested walker of ComputeMetadataWalker that writes the read depth coverage file (depth.dat),
 * through ReadDepthCoverageAlgorithm.
 */
public class ComputeReadDepthCoverageWalker extends SVBaseReadWalker {

    /**
     * A null limit or radius leaves the matching ReadCountAlgorithm setting untouched; see
     * initialize.
     */
    private final Integer mMinimumMappingQuality;
    private final Integer mMinimumAlignedLength;
    private final Double mInsertSizeRadius;
    private final File mPloidyMapFile;
    private final File mGenomeMaskFile;
    private final File mReadDepthMaskFile;
    private final File mOutputFile;
    /**
     * Opened in initialize only when the matching file was given, otherwise left null; closed in
     * onTraversalDone.
     */
    private GenomeMask mGenomeMask = null;
    private GenomeMask mReadDepthMask = null;
    private ReadDepthCoverageAlgorithm mAlgorithm = null;

    public ComputeReadDepthCoverageWalker(MetaData metaData, boolean disableGATKTraversal, IndexedFastaFile referenceFile,
                                          Integer minimumMappingQuality, Integer minimumAlignedLength, Double insertSizeRadius,
                                          File ploidyMapFile, File genomeMaskFile, File readDepthMaskFile,
                                          List<GenomeInterval> intervalList, File outputFile) {
        super(metaData, intervalList, disableGATKTraversal, referenceFile);
        mMinimumMappingQuality = minimumMappingQuality;
        mMinimumAlignedLength = minimumAlignedLength;
        mInsertSizeRadius = insertSizeRadius;
        mPloidyMapFile = ploidyMapFile;
        mGenomeMaskFile = genomeMaskFile;
        mReadDepthMaskFile = readDepthMaskFile;
        mOutputFile = outputFile;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Both the read count algorithm and the ploidy map are built from the reference, so a
        // missing one is reported before any mask or map is opened.
        if (getReferenceFile() == null) {
            throw new ArgumentException("A reference sequence is required to compute read depth coverage");
        }
        mGenomeMask = (mGenomeMaskFile == null) ? null : GenomeMask.open(mGenomeMaskFile);
        mReadDepthMask = (mReadDepthMaskFile == null) ? null : GenomeMask.open(mReadDepthMaskFile);

        ReadCountAlgorithm readCountAlgorithm = new ReadCountAlgorithm();
        readCountAlgorithm.setReferenceFile(getReferenceFile());
        readCountAlgorithm.setMetaData(getMetaData());
        readCountAlgorithm.setDataSet(null);
        if (mMinimumMappingQuality != null) {
            readCountAlgorithm.setMinimumMappingQuality(mMinimumMappingQuality);
        }
        if (mMinimumAlignedLength != null) {
            readCountAlgorithm.setMinimumAlignedLength(mMinimumAlignedLength);
        }
        if (mInsertSizeRadius != null) {
            // The radius reaches the count algorithm only as the insert radius map that the
            // metadata derives from it.
            readCountAlgorithm.setInsertRadiusMap(getMetaData().getInsertRadiusMap(mInsertSizeRadius));
        }
        readCountAlgorithm.setExcludedReadGroups(getMetaData().getExcludedReadGroups());

        mAlgorithm = new ReadDepthCoverageAlgorithm(getMetaData());
        mAlgorithm.setReferenceFile(getReferenceFile());
        mAlgorithm.setReadCountAlgorithm(readCountAlgorithm);
        mAlgorithm.setPloidyMap(PloidyMap.open(mPloidyMapFile, getReferenceFile()));
        mAlgorithm.addMask(mGenomeMask);
        mAlgorithm.addMask(mReadDepthMask);
        mAlgorithm.setIntervalList(getIntervalList());
        // Read groups come from the command-line input files, and each one is registered before
        // traversal starts.
        for (ReadGroupPath path : computeReadGroupList(SVCommandLine.getInstance().getInputFiles())) {
            mAlgorithm.addReadGroup(path);
        }
    }

    @Override
    public void onTraversalDone(Long result) {
        super.onTraversalDone(result);
        mAlgorithm.writeCoverageFile(mOutputFile);
        // Either mask may be null when its file was not given, so only the opened ones are closed.
        for (GenomeMask mask : new GenomeMask[] { mGenomeMask, mReadDepthMask }) {
            if (mask != null) {
                mask.close();
            }
        }
    }

    @Override
    public int processRead(SAMRecord record) {
        // The && short-circuits, so a read outside every interval never reaches the algorithm; a
        // read counts as 1 only when it starts in an interval and the algorithm accepts it.
        return (isRecordInIntervalList(record, getIntervalList()) && mAlgorithm.processRecord(record)) ? 1 : 0;
    }

    /** A read is in an interval if it starts there. */
    @Override
    protected boolean isRecordInInterval(SAMRecord record, GenomeInterval interval) {
        int pos = record.getAlignmentStart();
        // Bounds are inclusive and only the alignment start matters: with interval chr1:100-200, a
        // read starting at 200 is in, one starting at 201 is out, and one starting at 90 that
        // spans into the interval is out.
        return interval.getSequenceName().equals(record.getReferenceName()) && interval.getStart() <= pos && pos <= interval.getEnd();
    }
}
