/*
 * Writes a tab-separated read-depth profile that splits a variant site or a genomic interval into
 * fixed-size bins, optionally overlapping, and gives each bin's GC counts plus the observed and
 * expected read counts for each sample. Callers set the inputs through the setters, then call
 * initialize(), which builds the GC counter, the read-count and read-depth algorithms and the
 * read-count cache. writeProfile fails on a null GC counter until initialize() has run. Each
 * profile call clamps the interval, bins it with generateBinIntervals, and writes one row per bin;
 * the sample list is resolved on first use and then kept.
 */
package org.tornenex.sv.genotyping;

import htsjdk.samtools.util.BlockCompressedOutputStream;
import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.common.ReadCountCache;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.gc.GCProfile;
import org.tornenex.sv.metadata.gc.GCProfileMapLoader;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gc.GCContent;
import org.tornenex.sv.util.gc.GCCounter;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Write read depth profile files
 */
public class ReadDepthProfiler {

    private boolean mCompressOutputFile = false;
    /**
     * Must be set: with the default of 0 and an overlap of 0 the bin step is 0, and
     * generateBinIntervals throws.
     */
    private int mBinSize = 0;
    /**
     * Positive values make consecutive bins share that many counted bases, and negative values
     * leave that many counted bases between bins.
     */
    private int mBinOverlap = 0;
    /**
     * Runs of N no longer than this stay inside a bin. The default keeps any gap from splitting
     * bins.
     */
    private int mMaximumReferenceGapLength = Integer.MAX_VALUE;
    /**
     * Applied only when profiling a variant context, not an explicit interval.
     */
    private int mProfileSitePadding = 0;

    /**
     * When set, every profile is written to this one file instead of a per-profile file in
     * mOutputDirectory; new FileWriter truncates it on each call.
     */
    private File mOutputFile = null;
    private File mOutputDirectory = null;
    private List<String> mSampleList = null;

    private IndexedFastaFile mReferenceFile = null;
    private DataSet mDataSet = null;
    private MetaData mMetaData = null;
    private GenomeMask mGenomeMask = null;
    private GCCounter mGCCounter = null;
    private ReadCountAlgorithm mReadCountAlgorithm = null;
    private ReadDepthAlgorithm mReadDepthAlgorithm = null;
    private ReadCountCache mReadCountCache = null;
    private ParameterBundle mParameters = null;

    public ParameterBundle getParameters() {
        return mParameters;
    }

    public void setParameters(ParameterBundle value) {
        mParameters = value;
    }

    public IndexedFastaFile getReferenceFile() {
        return mReferenceFile;
    }

    public void setReferenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
    }

    public DataSet getDataSet() {
        return mDataSet;
    }

    public void setDataSet(DataSet value) {
        mDataSet = value;
    }

    public MetaData getMetaData() {
        return mMetaData;
    }

    public void setMetaData(MetaData value) {
        mMetaData = value;
    }

    public GenomeMask getGenomeMask() {
        return mGenomeMask;
    }

    public void setGenomeMask(GenomeMask value) {
        mGenomeMask = value;
    }

    public void setOutputFile(File value) {
        mOutputFile = value;
    }

    public void setOutputDirectory(File value) {
        mOutputDirectory = value;
    }

    public void setCompressOutputFile(boolean value) {
        mCompressOutputFile = value;
    }

    public void setSampleList(List<String> value) {
        mSampleList = value;
    }

    public void setBinSize(int value) {
        this.mBinSize = value;
    }

    public void setBinOverlap(int value) {
        this.mBinOverlap = value;
    }

    public void setMaximumReferenceGapLength(int maximumReferenceGapLength) {
        mMaximumReferenceGapLength = maximumReferenceGapLength;
    }

    public void setProfileSitePadding(int value) {
        this.mProfileSitePadding = value;
    }

    /**
     * Initializes internal resources
     */
    public void initialize() {
        // Repeat calls are no-ops, so setter changes made after the first call do not reach the
        // algorithms built here.
        if ( mReadCountAlgorithm != null ) return;
        mGCCounter = new GCCounter(getReferenceFile());
        mReadCountAlgorithm = createReadCountAlgorithm();
        mReadDepthAlgorithm = createReadDepthAlgorithm();
        // Taken from the metadata, which must be set first. Whether it is null decides, in
        // getIntervalReadCounts, between cached counts and counting from the data set's BAM files.
        mReadCountCache = getMetaData().getReadCountCache();
    }

    /**
     * Write a read depth profile file for the given variant context
     */
    public void writeProfile(VariantContext vc) {
        String vcId = getSiteIdentifier(vc);
        GenomeInterval profileInterval = getProfileInterval(vc);
        writeProfileInternal(vcId, profileInterval);
    }

    public void writeProfile(String profileId, GenomeInterval interval) {
        // An explicit interval is clamped and validated but not padded.
        writeProfileInternal(profileId, getProfileInterval(interval));
    }

    private void writeProfileInternal(String profileId, GenomeInterval profileInterval) {
        // The list comes from an explicit setting, the data set or the read-count cache, and is
        // null only when none of them supplies one.
        List<String> sampleList = getProfileSampleList();

        if ( sampleList == null ) {
            throw new RuntimeException("No samples found to write profile");
        }

        List<GenomeInterval> binIntervalList = generateBinIntervals(
                profileInterval,
                mBinSize,
                mBinOverlap,
                mMaximumReferenceGapLength);

        PrintWriter profileWriter = createPrintWriter(profileId);
        try {
            String header = formatFileHeader(sampleList);
            // The header gives one column per sample. Each data row writes two comma-joined values
            // in that column (observed,expected) and two comma-joined counts (GC bases,bases)
            // under GCRATIO.
            profileWriter.println(header);

            // Bin labels count from B1 in list order. If every base is N the list is empty and the
            // file holds only the header.
            int binId = 0;
            for ( GenomeInterval interval : binIntervalList ) {
                ++binId;
                StringBuilder builder = new StringBuilder();

                GCContent gcContent = getIntervalGCContent(interval);
                Map<String, Number> readCountMap = getIntervalReadCounts(interval);
                Map<String, Number> expectedCountMap = getIntervalExpectedCounts(interval);

                addField(builder, "B" + binId);
                addField(builder, interval.getSequenceName());
                addField(builder, interval.getStart());
                addField(builder, interval.getEnd());
                addField(builder, getEffectiveLength(interval));
                addField(builder, String.format("%d,%d", gcContent.getGCBaseCount(), gcContent.getBaseCount()));

                for ( String sample : sampleList ) {
                    // A sample absent from either map prints as NA in its half of the field.
                    Number count = readCountMap.get(sample);
                    Number expected = expectedCountMap.get(sample);
                    String fieldValue = formatNumber(count) + "," + formatNumber(expected);
                    addField(builder, fieldValue);
                }

                profileWriter.println(builder);
            }
        } finally {
            // The finally block closes the writer even when a bin fails part way, which also
            // finishes a block-compressed stream.
            profileWriter.close();
        }
    }

    private String getSiteIdentifier(VariantContext vc) {
        String id = vc.getID();
        if ( id == null || id.length() == 0 ) {
            throw new ArgumentException("Variant context has no ID: " + vc.getContig() + ":" + vc.getStart());
        }
        return id;
    }

    private GenomeInterval getProfileInterval(VariantContext vc) {
        GenomeInterval interval = VariantContextUtilities.getMaximumInterval(vc);

        if ( mProfileSitePadding > 0 ) {
            String seqName = interval.getSequenceName();
            // Example: padding 500 on 200..300 in a 1000-base sequence gives 1..800, since the
            // start is clamped to 1 and the end to the sequence length.
            int paddedStart = StrictMath.max(1, interval.getStart() - mProfileSitePadding);
            int paddedEnd = StrictMath.min(mReferenceFile.getSequenceLengthInt(seqName), interval.getEnd() + mProfileSitePadding);
            interval = new GenomeInterval(seqName, paddedStart, paddedEnd);
        }

        return interval;
    }

    private GenomeInterval getProfileInterval(GenomeInterval interval) {
        String seqName = interval.getSequenceName();
        int start = interval.getStart();
        int end = interval.getEnd();

        int seqLength = mReferenceFile.getSequenceLengthInt(seqName);
        if ( seqLength <= 0 ) {
            throw new ArgumentException("Invalid interval: " + interval);
        }

        // A non-positive start means from the first base and a non-positive end means to the
        // sequence end, so 0..0 on a 1000-base sequence becomes 1..1000.
        if ( start <= 0 ) {
            start = 1;
        }
        if ( end <= 0 ) {
            end = seqLength;
        }

        // end == start-1 is accepted as an empty interval; anything reversed further, or past the
        // sequence end, is rejected.
        if ( start > seqLength
                || end > seqLength
                || end < start - 1 ) {
            throw new ArgumentException("Invalid interval: " + interval);
        }

        return new GenomeInterval(seqName, start, end);
    }

    private PrintWriter createPrintWriter(String profileId) {
        File outputFile = mOutputFile;
        if ( outputFile == null ) {
            String suffix = ".profile.dat";
            if ( mCompressOutputFile ) {
                suffix += ".gz";
            }
            // Example: profileId SV1 with compression on gives SV1.profile.dat.gz in the output
            // directory.
            outputFile = new File(mOutputDirectory, profileId + suffix);
        }

        try {
            ErrorCheckingPrintWriter ret;

            if ( mCompressOutputFile ) {
                // BlockCompressedOutputStream writes BGZF, a gzip-compatible blocked format.
                ret = new ErrorCheckingPrintWriter(new OutputStreamWriter(new BlockCompressedOutputStream(outputFile)));
            } else {
                ret = new ErrorCheckingPrintWriter(new FileWriter(outputFile));
            }
            ret.setPath(outputFile.getAbsolutePath());
            return ret;
        } catch ( IOException exc ) {
            throw new RuntimeException("Error opening output file " + outputFile + ": " + exc.getMessage(), exc);
        }
    }

    private String formatFileHeader(List<String> sampleList) {
        StringBuilder builder = new StringBuilder();
        addField(builder, "BIN");
        addField(builder, "CHR");
        addField(builder, "START");
        addField(builder, "END");
        addField(builder, "ELENGTH");
        addField(builder, "GCRATIO");
        for ( String sample : sampleList ) {
            addField(builder, sample);
        }
        return builder.toString();
    }

    private void addField(StringBuilder builder, Object value) {
        // A tab goes before every field except the first, so rows carry no leading or trailing
        // tab.
        if ( builder.length() > 0 ) {
            builder.append('\t');
        }
        builder.append(value);
    }

    private List<String> getProfileSampleList() {
        // Order of preference is an explicit list, then the data set's samples, then the cache's.
        // The first non-null result is stored and reused by later calls.
        if ( mSampleList == null ) {
            if ( getDataSet() != null ) {
                mSampleList = getDataSet().getSampleList();
            } else if ( mReadCountCache != null ) {
                mSampleList = mReadCountCache.getSampleList();
            }
        }
        return mSampleList;
    }

    private Map<String,Number> getIntervalReadCounts(GenomeInterval interval) {
        List<String> sampleList = getProfileSampleList();

        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        // The counting APIs take a list of intervals, so the single bin is wrapped.
        intervalList.add(interval);

        if ( mReadCountCache != null ) {
            Set<String> sampleSet = new HashSet<String>(sampleList);
            return mReadCountCache.getReadCounts(intervalList, sampleSet, mReadCountAlgorithm);
        } else {
            return computeReadCountsFromBamFiles(sampleList, intervalList, mReadCountAlgorithm);
        }
    }

    private Map<String,Number> computeReadCountsFromBamFiles(List<String> sampleList, List<GenomeInterval> intervalList, ReadCountAlgorithm rcAlgorithm) {
        // LinkedHashMap keeps the sample order of the list. A sample with no input files still
        // gets an entry, with count 0.
        Map<String,Number> readCountMap = new LinkedHashMap<String,Number>();

        for ( String sample : sampleList ) {
            List<SAMLocation> bamFileList = getDataSet().getInputFilesForSample(sample);
            long readCount = 0;

            if ( bamFileList != null ) {
                for ( GenomeInterval interval : intervalList ) {
                    // Counts from several intervals are summed into one long per sample.
                    readCount += rcAlgorithm.getReadCount(bamFileList, interval, sample);
                }
            }

            readCountMap.put(sample, readCount);
        }

        return readCountMap;
    }

    private Map<String,Number> getIntervalExpectedCounts(GenomeInterval interval) {
        List<String> sampleList = getProfileSampleList();

        if ( interval == null ) {
            // A null interval yields 0.0 for every sample instead of calling the depth algorithm.
            Map<String,Number> expectedCountMap = new HashMap<String,Number>();
            for ( String sample : sampleList ) {
                expectedCountMap.put(sample, new Double(0.0));
            }
            return expectedCountMap;
        } else {
            return mReadDepthAlgorithm.getExpectedDepth(interval, sampleList, getGenomeMask());
        }
    }

    private GCContent getIntervalGCContent(GenomeInterval interval) {
        return mGCCounter.getGCContent(interval);
    }

    /**
     * Generate an optionally overlapping set of intervals.  Bins
     * <ul>
     * <li>Do not span sequence boundaries
     * <li>Do not span large runs of reference gaps (N)
     * <li>Do not extend the given interval
     * <li>Avoid locations that are masked as segmental duplications or repeats
     * </ul>
     */
    public List<GenomeInterval> generateBinIntervals(GenomeInterval interval, int binSize, int binOverlap, int maxGapLength) {
        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        GenomeMask mask = getGenomeMask();
        BitSet bitSet = null;
        if ( mask != null ) {
            // The mask bits are indexed relative to the interval start, as pos-startPos below.
            bitSet = mask.getBitMask(interval);
        }
        int nextBinOffset = binSize - binOverlap;
        if ( nextBinOffset <= 0 ) {
            throw new RuntimeException("Invalid bin size/overlap: " + binSize + ", " + binOverlap);
        }

        String chr = interval.getSequenceName();
        int startPos = interval.getStart();
        int endPos = interval.getEnd();
        int currentIntervalLength = 0;
        int currentIntervalStart = 0;
        int currentIntervalEnd = 0;
        int nextBinPos = 0;
        int binSkip = 0;
        int gapStart = 0;


        for ( int pos = startPos; pos <= endPos; ++pos ) {
            // One reference lookup per base.
            char base = mReferenceFile.getSequence(chr, pos, pos).charAt(0);

            if ( isGapCharacter(base) ) {
                // Only the first N of a run is recorded; the gap length is measured once the next
                // non-N base is reached.
                if ( gapStart == 0 ) {
                    gapStart = pos;
                }
            } else {
                if ( gapStart > 0 ) {
                    int gapLength = pos - gapStart;
                    gapStart = 0;
                    if ( gapLength > maxGapLength ) {
                        // A gap longer than the limit closes the open bin at the last non-N base
                        // before the gap, even though it holds fewer than binSize counted bases.
                        if ( currentIntervalStart > 0 ) {
                            intervalList.add(new GenomeInterval(chr, currentIntervalStart, currentIntervalEnd));
                            if ( nextBinPos > 0 ) {
                                // Rewinding to nextBinPos makes the loop, after its increment,
                                // restart at the base after it, so the overlap is kept across the
                                // split.
                                pos = nextBinPos;
                                nextBinPos = 0;
                            } else {
                                // With no recorded restart point, this base is processed again
                                // with gapStart cleared, so it opens the next bin.
                                --pos;
                            }
                            currentIntervalLength = 0;
                            currentIntervalStart = 0;
                            continue;
                        }
                    }
                }

                // A bin can start on a masked base, because the start is set before the mask test.
                if ( currentIntervalStart == 0 ) {
                    currentIntervalStart = pos;
                }
                currentIntervalEnd = pos;

                // Skip over a site that is masked
                if ( bitSet != null && bitSet.get(pos-startPos) ) {
                    // Masked bases widen the bin's coordinates but add nothing to its count, and
                    // they do not use up binSkip.
                    continue;
                }

                if ( binSkip > 0 ) {
                    binSkip--;
                    // During a negative-overlap skip the pending bin start keeps moving past each
                    // skipped base.
                    currentIntervalStart = pos+1;
                    continue;
                }

                if ( ++currentIntervalLength == nextBinOffset ) {
                    // Records the last base before the next bin's start. It is reached only when
                    // the step is smaller than binSize, or equal to it for zero overlap.
                    nextBinPos = pos;
                }
                if ( currentIntervalLength == binSize ) {
                    intervalList.add(new GenomeInterval(chr, currentIntervalStart, pos));
                    // Only a negative overlap produces a skip count, equal to its magnitude.
                    binSkip = StrictMath.max(0, -binOverlap);
                    if ( nextBinPos > 0 ) {
                        pos = nextBinPos;
                        nextBinPos = 0;
                    }
                    currentIntervalLength = 0;
                    currentIntervalStart = 0;
                }
            }
        }

        // After a skip the start can lie past the last base seen, and then no trailing bin is
        // written.
        if ( (currentIntervalStart > 0) && (currentIntervalStart <= currentIntervalEnd) ) {
            intervalList.add(new GenomeInterval(chr, currentIntervalStart, currentIntervalEnd));
        }

        return intervalList;
    }

    private boolean isGapCharacter(char base) {
        return base == 'N' || base == 'n';
    }

    /**
     * Example: a 1000-base bin with 150 masked positions has an effective length of 850. With no
     * mask it is the full length.
     */
    private int getEffectiveLength(GenomeInterval interval) {
        GenomeMask mask = getGenomeMask();
        int intervalLength = interval.getLength();
        if ( mask == null ) {
            return intervalLength;
        }

        BitSet bitSet = mask.getBitMask(interval);
        int repeatLength = bitSet.cardinality();
        return intervalLength - repeatLength;
    }


    private double convertToDouble(Number value) {
        if ( value == null ) {
            return Double.NaN;
        }
        return value.doubleValue();
    }

    private String formatNumber(Number value) {
        // Null or NaN prints as NA, integer types print without decimals, and other numbers use
        // four decimal places, so 12.5 prints as 12.5000.
        if ( value == null ) {
            return "NA";
        }
        if ( value instanceof Integer || value instanceof Long ) {
            return Long.toString(value.longValue());
        }
        return formatDouble("%1.4f", value.doubleValue());
    }

    private String formatDouble(String format, double value) {
        if ( Double.isNaN(value) ) {
            return "NA";
        }
        return String.format(format, value);
    }

    //
    // parameters
    //

    private boolean defaultToTrue( Boolean value ) { return value == null || value; }
    /**
     * A missing flag counts as false here and as true in defaultToTrue.
     */
    private boolean defaultToFalse( Boolean value ) { return value != null && value; }

    //
    // Read depth support
    //

    private ReadCountAlgorithm createReadCountAlgorithm() {
        // Requires parameters and metadata to be set before initialize().
        ParameterBundle params = getParameters();
        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        algorithm.setParameters(params);
        algorithm.setReferenceFile(mReferenceFile);
        algorithm.setMetaData(mMetaData);
        algorithm.setDataSet(mDataSet);
        algorithm.setExcludedReadGroups(mMetaData.getExcludedReadGroups());
        algorithm.setGenomeMask(mGenomeMask);
        // The insert-radius map is set only when this parameter is present.
        if ( params.getDoubleParameter("depth.maximumInsertSizeRadius") != null ) {
            algorithm.setInsertRadiusMap(mMetaData.getInsertRadiusMap(params.getDoubleParameter("depth.maximumInsertSizeRadius")));
        }
        return algorithm;
    }

    private ReadDepthAlgorithm createReadDepthAlgorithm() {
        Map<ReadGroupPath,GCProfile> gcProfileMap = createGCProfileMap();
        ReadDepthAlgorithm algorithm = new ReadDepthAlgorithm();
        algorithm.setFragmentsPerBaseMap(mMetaData.getFragmentsPerBaseMap());
        algorithm.setChimerismMap(mMetaData.getChimerismMap());
        algorithm.setExcludedReadGroups(mMetaData.getExcludedReadGroups());
        algorithm.setReferenceSequenceFile(mReferenceFile);
        algorithm.setGCProfileMap(gcProfileMap);
        // Chimerism correction stays off unless the parameter is explicitly true.
        boolean useChimerismCorrection = defaultToFalse(getParameters().getBooleanParameter("chimerism.use.correction"));
        algorithm.setUseChimerismCorrection(useChimerismCorrection);
        // Called after every setter so the algorithm starts from the complete configuration.
        algorithm.initialize();
        return algorithm;
    }

    private Map<ReadGroupPath,GCProfile> createGCProfileMap() {
        ParameterBundle params = getParameters();
        GCProfileMapLoader loader = new GCProfileMapLoader();
        // Thresholds are passed on when either value of a pair is present, so one side may reach
        // the loader as null.
        if ( params.getDoubleParameter("depth.gcLowThreshold") != null
                || params.getDoubleParameter("depth.gcHighThreshold") != null ) {
            loader.setGCThresholds(params.getDoubleParameter("depth.gcLowThreshold"), params.getDoubleParameter("depth.gcHighThreshold"));
        }
        if ( params.getDoubleParameter("depth.gcBiasLowThreshold") != null
                || params.getDoubleParameter("depth.gcBiasHighThreshold") != null ) {
            loader.setBiasThresholds(params.getDoubleParameter("depth.gcBiasLowThreshold"), params.getDoubleParameter("depth.gcBiasHighThreshold"));
        }

        return mMetaData.getGCProfileMap(loader);
    }
}
