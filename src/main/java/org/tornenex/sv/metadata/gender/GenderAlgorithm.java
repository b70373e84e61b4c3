/*
 * Calls each sample's sex from read depth over the sex chromosomes' non-PAR regions and prints one
 * tab-separated report line per sample. Callers first set the reference, parameters, metadata,
 * data set, ploidy map and mask. The interval list and BED file are optional, and the output
 * writer must also be set. Then init builds the read-count and read-depth helpers from those
 * settings, and only after that may writeGenderReport run. The report keeps intervals where the
 * ploidy map gives male ploidy 1 and female ploidy 2 (X) or 0 (Y). It divides each sample's
 * observed read count over them by its expected depth, rounds the two dosages into a karyotype
 * string and maps XY and XX to male and female.
 */
package org.tornenex.sv.metadata.gender;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.genotyping.ReadDepthAlgorithm;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.GenomeIntervalComparator;
import org.tornenex.sv.util.GenomeIntervalUtilities;
import org.tornenex.sv.util.NumericMap;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.bed.BedFileLine;
import org.tornenex.sv.util.bed.BedFileReader;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Algorithm to estimate the genders of samples based on copy number of chrX and chrY.  This
 * is a sample-level analysis.  The dosage of chrX and chrY in each sample is computed from
 * read counts in the X/Y non-PAR regions and used to estimate the karyotype, from which
 * the gender is called.
 */
public class GenderAlgorithm {
    private IndexedFastaFile mReferenceFile = null;
    private ParameterBundle mParameters = null;
    private DataSet mDataSet = null;
    private MetaData mMetaData = null;
    private PloidyMap mPloidyMap = null;
    private File mGenderBedFile = null;
    private GenomeMask mGenomeMask = null;
    /**
     * Interval strings supplied by the caller; null means whole reference sequences are used
     * instead.
     */
    private List<String> mIntervalList = null;
    private PrintWriter mOutputWriter = null;

    /**
     * Built by init from the other fields, so init must run after the setters and before
     * writeGenderReport.
     */
    private ReadCountAlgorithm mReadCountAlgorithm = null;
    private ReadDepthAlgorithm mReadDepthAlgorithm = null;

    /**
     * Keys the interval, observed-count and expected-depth maps by chromosome.
     */
    private enum SexChromosome { X, Y }

    private Logger mLog = Logger.getLogger(GenderAlgorithm.class);

    public GenderAlgorithm() {
    }

    public void setReferenceFile(IndexedFastaFile referenceFile) {
        mReferenceFile = referenceFile;
    }

    public void setParameters(ParameterBundle parameters) {
        mParameters = parameters;
    }

    public void setMetaData(MetaData metaData) {
        mMetaData = metaData;
    }

    public void setDataSet(DataSet dataSet) {
        mDataSet = dataSet;
    }

    public void setGenderBedFile(File bedFile) {
        mGenderBedFile = bedFile;
    }

    public void setPloidyMap(PloidyMap ploidyMap) {
        mPloidyMap = ploidyMap;
    }

    public void setGenomeMask(GenomeMask mask) {
        mGenomeMask = mask;
    }

    public void setIntervalList(List<String> intervalList) {
        mIntervalList = intervalList;
    }

    public void setOutputWriter(PrintWriter writer) {
        mOutputWriter = writer;
    }

    /**
     * The helpers receive the field values current at this point, so replacing a field after init
     * does not reach them.
     */
    public void init() {
        mReadCountAlgorithm = createReadCountAlgorithm();
        mReadDepthAlgorithm = createReadDepthAlgorithm();
    }

    /** Calls genders for the samples input to the sample list.
     * mIntervalList may be set to an externally determined interval list,
     * or left as null, in which case all reference sequences are used.
     * If a gender bed file is set, the intervals are intersected with it.
     * We then calculate gender using the non-PAR regions of chrX and chrY. */
    public void writeGenderReport(List<String> sampleList) {
        // The header is printed before the interval check, so a run without both X and Y intervals
        // produces a report with only this line.
        mOutputWriter.println("SAMPLE\tDOSAGE_X\tDOSAGE_Y\tKARYOTYPE\tGENDER");
        Map<SexChromosome, List<GenomeInterval>> intervalMap = getIntervalMap();
        // Both chromosomes need at least one interval; otherwise no sample gets a line.
        if(intervalMap.get(SexChromosome.X).size() == 0 ||
           intervalMap.get(SexChromosome.Y).size() == 0) {
            mLog.info("There must be intervals defined for both chrX and " +
                      "chrY in order to call sample genders");
            return;
        }

        //observed counts and expected depth are separated by SexChromosome & Sample
        Map<SexChromosome, Map<String, Number>> observedCountsMap = new HashMap<SexChromosome, Map<String, Number>>();
        Map<SexChromosome, Map<String, Number>> expectedDepthMap = new HashMap<SexChromosome, Map<String, Number>>();
        // Counts and depths are computed once per chromosome for all samples together, then looked
        // up per sample below.
        for(SexChromosome chr : SexChromosome.values()) {
            observedCountsMap.put(chr, getObservedCounts(intervalMap.get(chr), sampleList));
            expectedDepthMap.put(chr, getExpectedDepth(intervalMap.get(chr), sampleList));
        }

        //for each sample, get dosage of X & Y, call gender based on dosage-derived karyotype
        for(String sample : sampleList) {
            Double dosageX =  getChrDosage(SexChromosome.X, observedCountsMap, expectedDepthMap, sample);
            Double dosageY =  getChrDosage(SexChromosome.Y, observedCountsMap, expectedDepthMap, sample);
            // The Double dosages are unboxed into getKaryotype; e.g. X 1.96 and Y 0.03 round to 2
            // and 0, giving XX and then Female.
            String karyotype = getKaryotype(dosageX, dosageY);
            Gender gender = callGender(karyotype);
            mOutputWriter.println(String.format("%s\t%.2f\t%.2f\t%s\t%s",
                                                sample,
                                                dosageX,
                                                dosageY,
                                                karyotype,
                                                formatGender(gender)));
        }
    }


    private Double getChrDosage(SexChromosome chr,
                              Map<SexChromosome, Map<String, Number>> observedCountsMap,
                              Map<SexChromosome, Map<String, Number>> expectedDepthMap,
                              String sample) {
        // Observed count over expected depth for the same intervals, so roughly 1.0 per copy; e.g.
        // 2000 observed reads against 1000 expected gives 2.0. Both maps must hold an entry for
        // the sample.
        return (observedCountsMap.get(chr).get(sample).doubleValue() /
                expectedDepthMap.get(chr).get(sample).doubleValue());
    }

    private Map<SexChromosome, List<GenomeInterval>> getIntervalMap() {
        Map<SexChromosome, List<GenomeInterval>> intervalMap = new HashMap<SexChromosome, List<GenomeInterval>>();
        intervalMap.put(SexChromosome.X, new ArrayList<GenomeInterval>());
        intervalMap.put(SexChromosome.Y, new ArrayList<GenomeInterval>());

        for(GenomeInterval interval : computeIntervalList()) {
            // Splits the interval into segments of unchanging ploidy, so each segment can be
            // judged by one male and one female ploidy.
            List<GenomeInterval> uniformIntervalList = mPloidyMap.getUniformPloidySegments(interval);
            for(GenomeInterval uniformInterval : uniformIntervalList) {
                int malePloidy = mPloidyMap.getIntegerPloidy(uniformInterval, Gender.MALE);
                int femalePloidy = mPloidyMap.getIntegerPloidy(uniformInterval, Gender.FEMALE);
                // Segments with any other ploidy pair, such as 2 and 2, are dropped.
                if(malePloidy == 1 && femalePloidy == 2) { //NonPar region of X chromosome
                    intervalMap.get(SexChromosome.X).add(uniformInterval);
                } else if(malePloidy == 1 && femalePloidy == 0) {  //NonPar region of Y chromosome
                    intervalMap.get(SexChromosome.Y).add(uniformInterval);
                }
            }
        }
        return intervalMap;
    }

    private Map<String, Number> getObservedCounts(List<GenomeInterval> intervalList,
                                                  List<String> sampleList) {
        // Check if there is a read count cache
        if (mReadCountAlgorithm.getMetaData().getReadCountCache() != null) {
            // Use the read count cache
            Set<String> sampleSet = new HashSet<String>(sampleList);
            // When the metadata holds a read-count cache, it answers for all intervals and samples
            // at once; otherwise reads are counted from each sample's input files.
            return mReadCountAlgorithm.getMetaData().getReadCountCache()
                .getReadCounts(intervalList, sampleSet, mReadCountAlgorithm);
        } else {
            return computeReadCountsFromBamFiles(intervalList, sampleList);
        }
    }

    private List<GenomeInterval> computeIntervalList() {
        List<GenomeInterval> intervalList;
        if (mIntervalList == null) {
            intervalList = computeReferenceIntervals();
        } else {
            intervalList = new ArrayList<GenomeInterval>();
            for (String interval : mIntervalList) {
                // Each caller interval string is parsed and then resolved against the reference
                // file.
                intervalList.add(mReferenceFile.getDefiniteInterval(GenomeInterval.parse(interval)));
            }
        }
        List<GenomeInterval> genderMaskIntervalList  = null;
        if (mGenderBedFile != null) {
            // A BED file that was set but does not exist is an argument error rather than being
            // ignored.
            if (!mGenderBedFile.exists()) {
                throw new ArgumentException("Input file "+
                                            mGenderBedFile+" does not exist");
            }
            genderMaskIntervalList  = computeBedFileIntervals();
        }
        if(genderMaskIntervalList  == null) {
            return intervalList;
        } else {
            // With a BED file, only the overlap between the intervals and the BED regions is used.
            // The intersection is given a comparator built from the reference file to order
            // intervals.
            return GenomeIntervalUtilities.intersectSortedAndNonOverlappingLists(
                intervalList, 
                genderMaskIntervalList ,
                new GenomeIntervalComparator(mReferenceFile) );
        }
    }

    private List<GenomeInterval> computeReferenceIntervals() {
        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        for (String seqName : mReferenceFile.getSequenceNames()) {
            // Whole sequences, from position 1 to each sequence's length, in the reference file's
            // order.
            intervalList.add(new GenomeInterval(
                                 seqName,
                                 1,
                                 mReferenceFile.getSequenceLengthInt(seqName)));
        }
        return intervalList;
    }


    private List<GenomeInterval> computeBedFileIntervals() {
        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        // The reader is closed in the finally block even when reading a line throws.
        BedFileReader reader = new BedFileReader(mGenderBedFile);
        try {
            for (BedFileLine bedLine : reader) {
                intervalList.add(bedLine.getInterval());
            }
        } finally {
            reader.close();
        }
        return intervalList;
    }

    private Map<String, Number> getExpectedDepth(List<GenomeInterval> intervalList, List<String> sampleList) {
        Map<String, Number> expectedDepthMap = new HashMap<String, Number>();
        for (GenomeInterval interval : intervalList) {
            // Each interval's per-sample expected depth is merged into one map through
            // NumericMap.addAll, so the divisor covers the same intervals as the observed count.
            NumericMap.addAll(expectedDepthMap,
                              mReadDepthAlgorithm.getExpectedDepth(interval,
                                                                   sampleList,
                                                                   mGenomeMask));
        }
        return expectedDepthMap;
    }

    private Map<String, Number> computeReadCountsFromBamFiles(List<GenomeInterval> intervalList,
                                                                List<String> sampleList) {
        // LinkedHashMap keeps the samples in sampleList order.
        Map<String, Number> readCountMap = new LinkedHashMap<String, Number>();
        for (String sample : sampleList) {
            List<SAMLocation> bamFileList = mDataSet.getInputFilesForSample(sample);
            // A long total across all intervals; a sample with no input files keeps a count of 0.
            long readCount = 0;
            if (bamFileList != null) {
                for (GenomeInterval interval : intervalList) {
                    readCount += mReadCountAlgorithm.getReadCount(bamFileList,
                                                                  interval,
                                                                  sample);
                }
            }
            readCountMap.put(sample, readCount);
        }

        return readCountMap;
    }

    private String getKaryotype(double dosageX, double dosageY) {
        StringBuilder builder = new StringBuilder();
        // Each dosage is rounded to the nearest whole copy number and written as that many
        // letters; e.g. X 2.04 and Y 0.98 give XXY, while X 0.4 and Y 0 give an empty string.
        builder.append(StringUtils.repeat("X", (int)Math.round(dosageX)));
        builder.append(StringUtils.repeat("Y", (int)Math.round(dosageY)));
        return builder.toString();
    }

    /**
     * Call the gender given an inferred karyotype.  Karyotypes other than
     * XY and XX, such as aneuploidies, are called as NONE.
     */
    public Gender callGender(String karyotype) {
        Gender gender;
        // Only these exact strings are called, so XXY, X or an empty karyotype all become NONE.
        if(karyotype.equals("XY")) {
            gender = Gender.MALE;
        } else if (karyotype.equals("XX")) {
            gender = Gender.FEMALE;
        } else {
            gender = Gender.NONE;
        }
        return gender;
    }

    private String formatGender(Gender gender) {
        // NONE, like any other value, is printed as NA in the report.
        if(gender == Gender.MALE) return "Male";
        else if(gender == Gender.FEMALE) return "Female";
        else return "NA";
    }

    private ReadCountAlgorithm createReadCountAlgorithm() {
        // Shares the reference, metadata, data set, parameters and mask set on this object.
        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        algorithm.setReferenceFile(mReferenceFile);
        algorithm.setMetaData(mMetaData);
        algorithm.setDataSet(mDataSet);
        algorithm.setParameters(mParameters);
        algorithm.setGenomeMask(mGenomeMask);
        return algorithm;
    }

    private ReadDepthAlgorithm createReadDepthAlgorithm() {
        ReadDepthAlgorithm algorithm = new ReadDepthAlgorithm();
        algorithm.setFragmentsPerBaseMap(mMetaData.getFragmentsPerBaseMap());
        algorithm.setReferenceSequenceFile(mReferenceFile);
        algorithm.setGCProfileMap(mMetaData.getGCProfileMap());
        algorithm.setExcludedReadGroups(mMetaData.getExcludedReadGroups());
        // Chimerism correction is on only when the parameter is present and true; an absent
        // parameter counts as false.
        boolean useChimerismCorrection = defaultToFalse(mParameters.getBooleanParameter(
                                                      "chimerism.use.correction"));
        algorithm.setUseChimerismCorrection(useChimerismCorrection);
        // initialize runs last, once every setting above is in place.
        algorithm.initialize();
        return algorithm;
    }

    private boolean defaultToTrue(Boolean value) {
        return (value == null) ? true : value;
    }

    private boolean defaultToFalse(Boolean value) {
        return (value == null) ? false : value;
    }

}
