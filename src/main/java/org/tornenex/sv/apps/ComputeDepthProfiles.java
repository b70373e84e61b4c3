/*
 * Builds read depth profiles with ReadDepthProfiler, either for each record of a VCF file or for
 * each interval given with -L. Exactly one of these sources must be supplied. run() first parses
 * and cross-checks the arguments. It then opens the reference, the optional genome mask, the
 * metadata (with an optional read group filter) and the optional BAM data set, and hands them all
 * to the profiler before calling initialize(). Only then does it request profiles. Interval bounds
 * of 0 are filled in from the reference before profiling, so the reference must be opened before
 * the interval loop runs.
 */
package org.tornenex.sv.apps;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.genotyping.ReadDepthProfiler;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vcf.VCFReader;

/**
 * Computes and writes out the read depth profile for an interval
 */
public class ComputeDepthProfiles extends CommandLineProgram {
    // Output options
    @Output(fullName = "outputFile", shortName = "O", doc = "Profile output file (default file name generated based on other inputs)", required = false)
    private File mOutputFile = null;

    /**
     * Cannot be combined with -O; run() rejects that pair before opening any resources.
     */
    @Argument(fullName = "outputDirectory", shortName = "outputDirectory", doc = "Directory where output files are created (default is current directory)", required = false)
    private File mOutputDirectory = null;

    /**
     * Raw text form; when present it is parsed into mCompressOutputFile, which otherwise stays
     * true.
     */
    @Argument(fullName = "compressOutputFile", shortName = "compressOutputFile", doc = "Whether to compress the output files with bgzip (default true)", required = false)
    private String mCompressOutputFileArg = null;
    private boolean mCompressOutputFile = true;
    
    // Core reference resources
    @Input(fullName = "referenceFile", shortName = "R", doc = "Reference fasta file", required = true)
    private File mReferenceFileArg = null;
    /**
     * Set by initReferenceFile() in run(); resolveInterval reads it to get sequence lengths, so it
     * must be set before intervals are resolved.
     */
    private IndexedFastaFile mReferenceFile = null;
    
    /**
     * Null or empty means no mask, and null is passed to the profiler.
     */
    @Input(fullName = "genomeMaskFile", shortName = "genomeMaskFile", doc = "Genome mask file(s)", required = false)
    private List<File> mGenomeMaskFileList = null;

    /**
     * Mutually exclusive with -L; one of the two is required.
     */
    @Input(fullName = "vcfFile", shortName = "vcf", doc = "Input VCF file specifying the intervals to profile", required = false)
    private File mVCFFile = null;

    // Genome intervals and data sets to profile
    @Input(fullName = "inputFile", shortName = "I", doc = "Input bam file(s) or .list file (optional)", required = false)
    private List<String> mInputFiles = null;
    
    /**
     * Passed with the input list and reference file to CommandLineParser.parseSAMLocations.
     */
    @Argument(fullName = "inputFileIndexCache", shortName = "IC", doc = "Index cache for accessing remote input files", required = false)
    private String mInputFileIndexCache = null;

    @Argument(fullName = "interval", shortName = "L", doc = "Interval or list of intervals to profile or .list file", required = false)
    private List<String> mIntervalArg = null;

    /**
     * Matched against VCF record IDs; only used on the VCF path and ignored for -L intervals.
     */
    @Argument(fullName = "site", shortName = "site", doc = "List of sites to process from VCF file or .list file of sites", required = false)
    private List<String> mSiteList = null;

    @Argument(fullName = "configFile", shortName = "configFile", doc = "Configuration parameter file(s)", required = false)
    private List<File> mConfigFileList = null;

    /**
     * Combined with the config files into one ParameterBundle given to the profiler.
     */
    @Argument(fullName = "parameter", shortName = "P", required = false, doc = "Override individual parameters from the configuration parameter file")
    private List<String> mParameterList;
    
    // Meta data
    @Argument(fullName = "metaDataLocation", shortName = "md", doc = "Path to meta-data directory", required = true)
    private List<String> mMetaDataLocationList = null;

    /**
     * Replaced in run() by its parsed form and passed to the profiler unchanged.
     */
    @Argument(fullName = "sample", shortName = "sample", doc = "Samples to process or .list file of sample IDs", required = false)
    private List<String> mSampleList = null;

    // Profiling options
    
    // Size of each bin generated in the profile (after factoring out other regions)
    @Argument(fullName = "profileBinSize", shortName = "profileBinSize", doc = "Size of each bin generated in the depth profile (default 1000)", required = false)
    private Integer mProfileBinSize = 1000;
    
    // Overlap between profile bins, expressed as effective length (i.e. taking the mask into account)
    @Argument(fullName = "profileBinOverlap", shortName = "profileBinOverlap", doc = "Overlap (in effective length) between profile bins (default 0)", required = false)
    private Integer mProfileBinOverlap = 0;

    /**
     * Defaults to Integer.MAX_VALUE when not given and is passed straight to
     * setMaximumReferenceGapLength.
     */
    @Argument(fullName = "maximumReferenceGapLength", shortName = "maximumReferenceGapLength", doc = "Do not generate windows containing gaps larger than this", required = false)
    private int mMaximumReferenceGapLength = Integer.MAX_VALUE;
    
    @Argument(fullName = "profileSitePadding", shortName = "profileSitePadding", doc = "Padding applied to sites when input is supplied as a vcf file (default zero)", required = false)
    private Integer mProfileSitePadding = 0;

    /**
     * Turned into an exclusion set in initMetaData: every read group ID in the metadata that is
     * not listed here.
     */
    @Argument(fullName = "includeReadGroup", shortName = "includeReadGroup", required = false, doc = "Read groups(s) or .list file to include")
    private List<String> mIncludeReadGroupList;
    
    private static Logger mLog = Logger.getLogger(ComputeDepthProfiles.class);
    
    /**
     * Main entry point
     */
    public static void main(String[] args) throws Exception {
        run(new ComputeDepthProfiles(), args);
    }
    
    /**
     * Main processing 
     */
    protected int run() {
        // Initialize
        ParameterBundle parameters = CommandLineParser.parseConfigurationParameters(mConfigFileList, mParameterList);
        
        if (mCompressOutputFileArg != null) {
            mCompressOutputFile = CommandLineParser.parseBoolean(mCompressOutputFileArg);
        }
        
        // May yield null or an empty list, in which case initDataSet returns null and no data set
        // is given to the profiler.
        List<SAMLocation> inputFileList = CommandLineParser.parseSAMLocations(mInputFiles, mInputFileIndexCache, mReferenceFileArg);
        // Both lists are overwritten with their parsed forms, so later checks and the site filter
        // see the parsed values.
        mSampleList = CommandLineParser.parseStringList(mSampleList);
        mSiteList = CommandLineParser.parseStringList(mSiteList);
        List<GenomeInterval> intervalList = CommandLineParser.parseGenomeIntervalList(mIntervalArg);
        
        // Check arguments
        if (mVCFFile == null && intervalList == null) {
            throw new ArgumentException("One of -vcf or -L must be specified - no intervals to profile");
        }
        if (mVCFFile != null && intervalList != null) {
            throw new ArgumentException("Specify either -vcf or -L, but not both");
        }
        // These checks only see explicit lists. A VCF run without -site is checked record by
        // record in the loop below.
        if (mOutputFile != null) {
            if (mOutputDirectory != null) {
                throw new ArgumentException("Cannot specify both -outputFile and -outputDirectory");
            }
            else if (mSiteList != null && mSiteList.size() > 1) {
                throw new ArgumentException("Cannot specify output file for multiple sites");
            }
            else if (intervalList != null && intervalList.size() > 1) {
                throw new ArgumentException("Cannot specify output file for multiple intervals");
            }
        }
        
        // Assigned to the field, not a local, because resolveInterval reads it later.
        mReferenceFile = initReferenceFile();
        GenomeMask genomeMask = initGenomeMask();
        MetaData metaData = initMetaData();
        DataSet dataSet = initDataSet(inputFileList);
        
        // Every setter runs before initialize(); writeProfile is called only after that.
        ReadDepthProfiler algorithm = new ReadDepthProfiler();
        algorithm.setParameters(parameters);
        algorithm.setReferenceFile(mReferenceFile);
        algorithm.setMetaData(metaData);
        algorithm.setDataSet(dataSet);
        algorithm.setGenomeMask(genomeMask);
        algorithm.setOutputFile(mOutputFile);
        algorithm.setOutputDirectory(mOutputDirectory);
        algorithm.setCompressOutputFile(mCompressOutputFile);
        algorithm.setSampleList(mSampleList);
        algorithm.setBinSize(mProfileBinSize);
        algorithm.setBinOverlap(mProfileBinOverlap);
        algorithm.setMaximumReferenceGapLength(mMaximumReferenceGapLength);
        algorithm.setProfileSitePadding(mProfileSitePadding);
        algorithm.initialize();
        
        if (mVCFFile != null) {
            Set<String> siteSet = null;
            if (mSiteList != null) {
                // A set gives direct ID lookups per VCF record; null means every record is
                // profiled.
                siteSet = new HashSet<String>(mSiteList);
            }
            int siteCount = 0;
            VCFReader vcfReader = new VCFReader(mVCFFile);
            try {
                Iterator<VariantContext> iterator = vcfReader.iterator();
                while (iterator.hasNext()) {
                    VariantContext vc = iterator.next();
                    if (siteSet != null && !siteSet.contains(vc.getID())) {
                        continue;
                    }
                    siteCount++;
                    // Example: -O given with no -site and a VCF of three records; the first
                    // profile is written, and the second record throws.
                    if (mOutputFile != null && siteCount > 1) {
                        throw new ArgumentException("Cannot specify an output file for multiple sites");
                    }
                    algorithm.writeProfile(vc);
                }
            } finally {
                vcfReader.close();
            }
        }
        else {
            for (GenomeInterval interval : intervalList) {
                // Resolving first means the site ID built from toString() shows the filled-in
                // coordinates rather than the 0 placeholders.
                interval = resolveInterval(interval);
                String siteId = interval.toString();
                algorithm.writeProfile(siteId, interval);
            }
        }

        return 0;
    }
    
    /**
     * Resolves chromosome intervals requested by the user to their full lengths
     */
    private GenomeInterval resolveInterval(GenomeInterval interval) {
        // A bound of 0 means "unspecified". Example: an interval with start 0 and end 0 on a
        // sequence of length 5000 becomes 1 to 5000; start 200 with end 0 becomes 200 to 5000.
        if (interval.getStart() == 0 || interval.getEnd() == 0) {
            String seqName = interval.getSequenceName();
            int start = interval.getStart();
            int end = interval.getEnd();
            if (start == 0) {
                start = 1;
            }
            if (end == 0) {
                end = mReferenceFile.getSequenceLengthInt(seqName);
                // A length of 0 from the reference is taken to mean the sequence name is unknown.
                if (end == 0) {
                    throw new ArgumentException("Unrecognized sequence name: " + seqName);
                }
            }
            interval = new GenomeInterval(seqName, start, end);
        }
        return interval;
    }

    /*
     * Initialization methods
     */
    
    /**
     * Interpret the reference sequence parameters
     */
    private IndexedFastaFile initReferenceFile() {
        mLog.info("Opening reference sequence ...");
        IndexedFastaFile referenceFile = IndexedFastaFile.open(mReferenceFileArg);
        mLog.info("Opened reference sequence.");
        return referenceFile;
    }
    
    private GenomeMask initGenomeMask() {
        if (mGenomeMaskFileList != null && !mGenomeMaskFileList.isEmpty()) {
            mLog.info("Opening genome mask ...");
            GenomeMask mask = GenomeMask.open(mGenomeMaskFileList);
            mLog.info("Opened genome mask.");
            return mask;
        }
        return null;
    }
    
    private MetaData initMetaData() {
        MetaData metaData = MetaData.open(mMetaDataLocationList);
        
        // Initialize the set of "excluded" read groups
        if (mIncludeReadGroupList != null) {
            List<String> readGroupList = CommandLineParser.parseStringList(mIncludeReadGroupList);
            Set<String> excludedReadGroups = computeExcludedReadGroups(metaData, readGroupList);
            metaData.initExcludedReadGroups(excludedReadGroups);
        }
        
        mLog.info("Opened metadata.");
        return metaData;
    }
    
    private Set<String> computeExcludedReadGroups(MetaData metaData, List<String> includedReadGroups) {
        Set<String> rgIdSet = new HashSet<String>();
        // Gathers candidate IDs from the keys of the fragments-per-base map, skipping paths
        // without a read group ID.
        for (ReadGroupPath rgPath : metaData.getFragmentsPerBaseMap().keySet()) {
            String rgId = rgPath.getReadGroupId();
            if (rgId != null) {
                rgIdSet.add(rgId);
            }
        }
        // Example: the map holds RG1, RG2 and RG3 and the include list is RG2, so RG1 and RG3 are
        // excluded. Listed IDs absent from the map have no effect.
        rgIdSet.removeAll(includedReadGroups);
        return rgIdSet;
    }
    
    private DataSet initDataSet(List<SAMLocation> inputFileList) {
        if (inputFileList != null && !inputFileList.isEmpty()) {
            mLog.info("Initializing input data set ...");
            DataSet dataSet = new DataSet(inputFileList);
            dataSet.initialize();
            // Logs counts after initialize(), since the read group and sample lists are read from
            // the initialized data set.
            mLog.info(String.format("Initialized data set: %d file%s, %d read group%s, %d sample%s.",
                    inputFileList.size(), plural(inputFileList.size(), "s", ""), 
                    dataSet.getReadGroupList().size(), plural(dataSet.getReadGroupList().size(), "s", ""),
                    dataSet.getSampleList().size(), plural(dataSet.getSampleList().size(), "s", "")));
            return dataSet;
        }
        return null;
    }
    
    private String plural(int count, String pluralSuffix, String singularSuffix) {
        // Only a count of exactly 1 gets the singular suffix, so 0 reads "0 files".
        return (count == 1) ? singularSuffix : pluralSuffix;
    }
}
