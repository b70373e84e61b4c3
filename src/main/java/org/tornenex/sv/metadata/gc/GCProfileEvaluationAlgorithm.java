/*
 * Counts reads per library in fixed bins across the parts of each reference sequence that neither
 * mask covers. It writes two tab-separated tables with one row per bin: raw counts, and counts
 * scaled by a GC correction. Every setter must be called before evaluate, except the sample list
 * and GC profile map, which are optional. evaluate fixes the library columns from the SAM headers
 * and builds the bins with computeIntervalList. For each bin it queries every input file through
 * getReadCountsByLibrary, then scales the counts with correctForGCContent, which averages each
 * library's profile values over a window around every base of the bin.
 */
package org.tornenex.sv.metadata.gc;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.CloserUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.NumericMap;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gc.GCCounter;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * Counts reads per library in fixed-width bins across the unmasked genome and optionally corrects
 * these read counts for GC content.  Writes the raw and corrected read counts to separate files.
 */
public class GCProfileEvaluationAlgorithm {
    /**
     * Must be positive; computeIntervalList rejects zero or less with IllegalArgumentException.
     */
    private int mBinWidth = 0;
    private File mCountFile = null;
    private File mCorrectedFile = null;
    private IndexedFastaFile mReferenceFile = null;
    private DataSet mDataSet = null;
    private GenomeMask mGenomeMask = null;
    private GenomeMask mCopyNumberMask = null;
    private ReadCountAlgorithm mReadCountAlgorithm = null;

    // optional
    private Map<ReadGroupPath, GCProfile> mGCProfileMap = null;

    /**
     * When null, evaluate uses every sample of the data set.
     */
    private List<String> mSampleList = null;

    private GCCounter mGCCounter = null;

    public GCProfileEvaluationAlgorithm() {

    }

    public void setBinWidth(int value) {
        mBinWidth = value;
    }

    public void setCountFile(File value) {
        mCountFile = value;
    }

    public void setCorrectedFile(File value) {
        mCorrectedFile = value;
    }

    public void setReferenceFile(IndexedFastaFile value) {
        mReferenceFile = value;
        mGCCounter = new GCCounter(mReferenceFile);
    }

    public void setDataSet(DataSet value) {
        mDataSet = value;
    }

    public void setGenomeMask(GenomeMask value) {
        mGenomeMask = value;
    }

    public void setCopyNumberMask(GenomeMask value) {
        mCopyNumberMask = value;
    }

    public void setReadCountAlgorithm(ReadCountAlgorithm value) {
        mReadCountAlgorithm = value;
    }

    /**
     * When left null, every correction is 1 and the corrected table repeats the raw counts. When
     * set, it must hold a profile for every library that gets a count in any bin, keyed by sample
     * and library with a null read group, or evaluation stops.
     */
    public void setGCProfileMap(Map<ReadGroupPath,GCProfile> value) {
        mGCProfileMap = value;
    }

    public void setSampleList(List<String> value) {
        mSampleList = value;
    }

    public void evaluate() {
        List<String> sampleList = mSampleList;
        if (sampleList == null) {
            sampleList = mDataSet.getSampleList();
        }
        mGCCounter = new GCCounter(mReferenceFile);
        // The set filters counted records by sample, since one input file can hold reads of
        // samples outside the list.
        Set<String> sampleSet = new HashSet<String>(sampleList);
        List<SAMLocation> inputFiles = getInputFiles(mDataSet, sampleList);

        // By computing the list of libraries up front, we don't need to rely on the particular library
        // list of the first interval to determine the set of libraries for output.
        List<ReadGroupPath> libPathList = getLibraryPaths(inputFiles);
        // Sorting fixes the column order of both tables, so every row lines up with the header
        // whatever order the files or read groups were found in.
        Collections.sort(libPathList);

        PrintWriter writer1 = createPrintWriter(mCountFile);
        PrintWriter writer2 = createPrintWriter(mCorrectedFile);

        try {
            writer1.println(formatHeader(libPathList));
            writer2.println(formatHeader(libPathList));

            List<GenomeInterval> intervalList = computeIntervalList(mBinWidth);
            for (GenomeInterval interval : intervalList) {
                double gcFraction = mGCCounter.getGCFraction(interval);

                // Each bin reopens and queries every input file, so running time grows with bins
                // times files.
                Map<ReadGroupPath,Long> readCountMap = getReadCountsByLibrary(inputFiles, interval, sampleSet);

                // correct for GC content
                Map<ReadGroupPath,Double> correctedDepthMap = correctForGCContent(interval, readCountMap);

                writer1.println(formatOutput(interval, gcFraction, libPathList, readCountMap));
                writer2.println(formatOutput(interval, gcFraction, libPathList, correctedDepthMap));
            }
        } finally {
            writer1.close();
            writer2.close();
        }

    }

    private String formatHeader(List<ReadGroupPath> libPathList) {
        StringBuilder builder = new StringBuilder();
        addField(builder, "CHR");
        addField(builder, "START");
        addField(builder, "END");
        addField(builder, "GCFRACTION");

        for (ReadGroupPath libPath : libPathList) {
            String libName = libPath.getSampleId() + "/" + libPath.getLibraryId();
            addField(builder, libName);
        }

        return builder.toString();
    }

    /**
     * Writes a row in header order. For bin chr1:1-1000 with GC fraction 0.4123 and counts {S1/L1:
     * 12}, the fields are chr1, 1, 1000, 0.412, 12.000, joined by tabs. Libraries with no entry
     * get 0.000, and a NaN correction prints as NaN.
     */
    private String formatOutput(GenomeInterval interval, double gcFraction, List<ReadGroupPath> libPathList, Map<ReadGroupPath,? extends Number> dataMap) {
        StringBuilder builder = new StringBuilder();
        addField(builder, interval.getSequenceName());
        addField(builder, interval.getStart());
        addField(builder, interval.getEnd());
        addField(builder, String.format("%1.3f", gcFraction));

        for (ReadGroupPath libPath : libPathList) {
            // %f does not accept integral types such as Long
            Number value = dataMap.get(libPath);
            addField(builder, String.format("%1.3f", (value == null) ? 0.0 : value.doubleValue()));
        }

        return builder.toString();
    }

    /**
     * Puts a tab before every field except the first, judged by whether the builder is still
     * empty.
     */
    private void addField(StringBuilder builder, Object value) {
        if (builder.length() > 0) {
            builder.append('\t');

        }
        builder.append(value);
    }

    private PrintWriter createPrintWriter(File outputFile) {
        try {
            return new ErrorCheckingPrintWriter(new FileWriter(outputFile));
        } catch (IOException exc) {
            throw new RuntimeException("Error accessing file " + outputFile + ": " + exc.getMessage(), exc);
        }
    }

    /**
     *  Returns a list of equal-size intervals that cover the reference genome except
     *  for regions masked by the genome mask or the copy number mask.
     */
    private List<GenomeInterval> computeIntervalList(int binWidth) {

        if (mBinWidth <= 0) {
            throw new IllegalArgumentException("Invalid bin width: " + binWidth);
        }

        List<GenomeInterval> resultList = new ArrayList<GenomeInterval>();

        for (String seqName : mReferenceFile.getSequenceNames()) {
            int seqLength = mReferenceFile.getSequenceLengthInt(seqName);

            // exclude regions covered by either mask
            GenomeInterval seqInterval = new GenomeInterval(seqName, 1, seqLength);

            // The bit masks cover the whole sequence 1..seqLength, and the loop below treats bit k
            // as position k+1. Or-ing in the copy number mask skips a position when either mask
            // covers it.
            BitSet bitMask = mGenomeMask.getBitMask(seqInterval);
            bitMask.or(mCopyNumberMask.getBitMask(seqInterval));

            // Walks runs of clear bits: each run from startIndex up to endIndex, exclusive, is cut
            // into whole bins, and a tail shorter than binWidth is dropped. With seqLength 10, no
            // set bits and binWidth 4, the run is 0 to 10 and gives bins 1-4 and 5-8, dropping
            // 9-10.
            int index = 0;
            while (index < seqLength) {
                int startIndex = bitMask.nextClearBit(index);
                if (startIndex < 0) {
                    break;
                }

                int endIndex = bitMask.nextSetBit(startIndex);
                // No set bit after the run start means the run reaches the end of the sequence.
                // When the rest is fully masked, startIndex is at or past seqLength, so the bin
                // loop adds nothing and index then reaches seqLength.
                if (endIndex < 0) {
                    endIndex = seqLength;
                }

                // intervals are one-based with an inclusive end
                for (int i = startIndex + 1; i + binWidth - 1 <= endIndex; i += binWidth) {
                    GenomeInterval interval = new GenomeInterval(seqName, i, i + binWidth - 1);
                    System.out.println("#DBG: interval " + interval);
                    resultList.add(interval);
                }

                // Restarting at a set bit works because nextClearBit skips past it: with bit 5
                // set, the first run 0 to 5 gives bin 1-4, and the next search finds a clear bit
                // at 6 or later.
                index = endIndex;

            }
        }

        return resultList;
    }

    private List<SAMLocation> getInputFiles(DataSet dataSet, List<String> sampleList) {

        // keep the first-seen order and drop duplicate files
        Set<SAMLocation> fileSet = new LinkedHashSet<SAMLocation>();
        for (String sample : sampleList) {
            fileSet.addAll(dataSet.getInputFilesForSample(sample));
        }
        return new ArrayList<SAMLocation>(fileSet);

    }

    /**
     * Counts, per sample and library, the records each file returns for the bin that the read
     * count algorithm accepts. Read groups of one library are pooled because the key carries no
     * read group ID. getInputFiles lists a file shared by two samples once, so its records are not
     * counted twice.
     */
    private Map<ReadGroupPath,Long> getReadCountsByLibrary(
            List<SAMLocation> inputFiles, GenomeInterval interval, Set<String> sampleSet) {
        Map<ReadGroupPath,Long> resultMap = new HashMap<ReadGroupPath,Long>();
        for (SAMLocation inputFile : inputFiles) {
            SamReader reader = mDataSet.openSAMFile(inputFile);
            CloseableIterator<SAMRecord> iterator =
                    reader.queryOverlapping(interval.getSequenceName(),
                                            interval.getStart(),
                                            interval.getEnd());
            while (iterator.hasNext()) {
                SAMRecord record = iterator.next();
                if (mReadCountAlgorithm.shouldCountRecord(record, interval)) {
                    String sampleId = SAMUtils.getSampleId(record);
                    // sampleSet is never null when called from evaluate. Records of samples
                    // outside it are skipped, but their libraries still have header columns, which
                    // then show zero.
                    if ((sampleSet != null) && !sampleSet.contains(sampleId)) {
                        continue;
                    }
                    String libraryId = SAMUtils.getLibraryId(record);

                    if (libraryId == null) {
                        throw new RuntimeException("No library ID found for record: " + record.getReadName());
                    }

                    ReadGroupPath libPath = new ReadGroupPath(sampleId, libraryId, null);
                    NumericMap.add(resultMap, libPath, 1L);
                }
            }

            iterator.close();

            CloserUtil.close(reader);
        }

        return resultMap;
    }

    /**
     * Returns a map from library path to corrected depth.
     */
    private Map<ReadGroupPath,Double> correctForGCContent( 
            GenomeInterval interval, Map<ReadGroupPath,Long> readCountMap){
        // Only libraries with a count in this bin get a value: the count times getGCCorrection, so
        // 50 reads with a mean correction of 1.1 give 55.0.
        Map<ReadGroupPath,Double> resultMap = new HashMap<ReadGroupPath,Double>();

        for(Map.Entry<ReadGroupPath,Long> entry : readCountMap.entrySet()) {
            ReadGroupPath libPath = entry.getKey();
            double correction = getGCCorrection(interval, libPath);
            double value = (double)entry.getValue() * correction;
            resultMap.put(libPath, value);
        }

        return resultMap;
    }

    /**
     * Returns 1 for a bin of length 0 or when no profile map is set.
     */
    private double getGCCorrection(GenomeInterval interval, ReadGroupPath libPath) {
        if (mGCProfileMap == null) {
            return 1;
        }

        // Once a map is set, any counted library missing from it ends evaluation with a
        // RuntimeException.
        GCProfile profile = mGCProfileMap.get(libPath);
        if (profile == null) {
            throw new RuntimeException("No GC profile found for library: " + libPath);
        }

        int intervalLength = interval.getLength();

        if (intervalLength <= 0) {
            return 1;
        }

        // GCCorrection is the mean GC correction over the interval for the specified sample, where each base is
        // corrected according to the expected relative depth for sequence surrounding the base where the flanking
        // context size is set by the window half width.

        String seqName = interval.getSequenceName();
        // the window half width is the one the profile was built with
        int halfWidth = profile.getWindowSize() / 2;
        int startPos = interval.getStart();
        int endPos = interval.getEnd();
        int minStart = 1;
        int maxEnd = mReferenceFile.getSequenceLengthInt(seqName);

        double accumulator = 0;
        int count = 0;

        // Averages the profile value over every base in the bin, using a window of halfWidth bases
        // each side, clipped to 1..maxEnd. halfWidth is the window size halved by integer
        // division, so a size of 201 gives 100. For bin 101-103 with halfWidth 1 the windows are
        // 100-102, 101-103 and 102-104. Values 1.2, NaN and 0.8 give (1.2 + 0.8) / 2 = 1.0, since
        // NaN positions are left out of both sum and count.
        for(int pos = startPos; pos <= endPos; ++pos) {
            // window around the position, clipped to the sequence
            int segmentStart = StrictMath.max(minStart, pos - halfWidth);
            int segmentEnd = StrictMath.min(maxEnd, pos + halfWidth);

            double gcFraction = mGCCounter.getGCFraction(seqName, segmentStart, segmentEnd);
            // skip positions without a GC fraction
            if (Double.isNaN(gcFraction)) {
                continue;
            }

            // skip positions where the profile has no value
            double profileValue = profile.getProfileValue(gcFraction);
            if (Double.isNaN(profileValue)) {
                continue;
            }

            count++;
            accumulator += profileValue;
        }

        // When every position was skipped, the correction is NaN, and so is this library's
        // corrected value in the bin.
        if (count == 0) {
            return Double.NaN;
        }

        return accumulator / count;

    }


    /**
     * Collects the distinct sample and library pairs from the read group headers of all files, so
     * a library split over several files or read groups gets one column. The result has no fixed
     * order until evaluate sorts it.
     */
    private List<ReadGroupPath> getLibraryPaths(List<SAMLocation> inputFiles) {
        Set<ReadGroupPath> resultSet = new HashSet<ReadGroupPath>();
        for (SAMLocation inputFile : inputFiles) {
            resultSet.addAll(getLibraryPaths(inputFile));
        }
        return new ArrayList<ReadGroupPath>(resultSet);
    }

    private List<ReadGroupPath> getLibraryPaths(SAMLocation inputFile) {
        Set<ReadGroupPath> resultSet = new HashSet<ReadGroupPath>();
        SamReader reader = inputFile.createSamFileReader();
        SAMFileHeader header = reader.getFileHeader();
        // Every read group must name both a sample and a library, or the run stops; a file with no
        // read groups adds no columns.
        for (SAMReadGroupRecord readGroup : header.getReadGroups()) {
            String readGroupId = readGroup.getId();

            String sampleId = readGroup.getSample();

            if (sampleId == null) {
                throw new RuntimeException("Read group " + readGroupId + " in file " + inputFile + " has no associated sample");
            }

            String libraryId = readGroup.getLibrary();
            if (libraryId == null) {
                throw new RuntimeException("Read group " + readGroupId + " in file " + inputFile + " has no library tag");
            }

            resultSet.add(new ReadGroupPath(sampleId, libraryId, null));
        }
        List<ReadGroupPath> resultList = new ArrayList<ReadGroupPath>(resultSet);

        CloserUtil.close(reader);

        return resultList;

    }
}
