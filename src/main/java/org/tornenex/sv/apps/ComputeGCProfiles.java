/*
 * Computes GC profiles for aligned reads against a reference sequence, or writes or evaluates such
 * profiles, depending on the command-line flags. run() first fills the shared fields: parameters,
 * reference, metadata, masks and an optional data set built from the input locations. It then
 * builds a GCProfileAlgorithm unless only evaluation was asked for, and dispatches to one of three
 * modes: reference profile, evaluation, or per-input profiling written to the output file. Every
 * path uses a ReadCountAlgorithm made by initReadCountAlgorithm from the same parameters, metadata
 * and data set, so those fields must be set before either algorithm is built.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.ArgumentException;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.gc.GCProfile;
import org.tornenex.sv.metadata.gc.GCProfileAlgorithm;
import org.tornenex.sv.metadata.gc.GCProfileEvaluationAlgorithm;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Command-line program for computing GC profiles from aligned reads.
 *
 */
public class ComputeGCProfiles extends CommandLineProgram {

    // Arguments for input

    @Input(fullName="referenceFile", shortName="R", doc="Reference fasta file", required = true)
    private File mReferenceFileArg = null;

    /**
     * Raw -I strings. run() resolves them into mInputFileList with the index cache and reference
     * file, then wraps that list in mDataSet. All three stay null when -I is absent.
     */
    @Input(fullName = "inputFile", shortName = "I", doc = "Input bam file(s) or .list file (optional)", required = false)
    private List<String> mInputFileListArg = null;
    private List<SAMLocation> mInputFileList = null;
    private DataSet mDataSet = null;

    /**
     * Read only when resolving the -I strings into SAM locations.
     */
    @Argument(fullName="inputFileIndexCache", shortName="IC", doc="Index cache for accessing remote input files", required=false)
    private String mInputFileIndexCache = null;

    /**
     * Optional to the parser, but run() throws if it is missing when profiles are computed from
     * input files. In reference-profile mode it is passed to writeReferenceProfile even when null.
     */
    @Output(fullName = "outputFile", shortName = "O", doc = "Output zip file to store the profiles", required = false)
    private File mOutputFile = null;

    // Other arguments

    @Argument(fullName="metaDataLocation", shortName="md", doc="Path to meta-data directory", required=true)
    private List<String> mMetaDataLocationList = null;

    /**
     * Read only in the per-input profiling branch, before any input file is processed.
     */
    @Argument(fullName = "referenceProfile", shortName = "referenceProfile", doc = "Path to GC profile information for reference sequence", required = false)
    private File mReferenceProfileFile = null;

    /**
     * Parsed in run() with CommandLineParser.parseBoolean into mWriteReferenceProfile. When true,
     * the reference-profile mode wins even if evaluation options are also set.
     */
    @Argument(fullName = "writeReferenceProfile", shortName = "writeReferenceProfile", doc = "True to write reference profile (default false)", required = false)
    private String mWriteReferenceProfileArg = null;
    private boolean mWriteReferenceProfile = false;

    /**
     * Passed unchanged to GCProfileAlgorithm.setWindowHalfWidth.
     */
    @Hidden
    @Argument(fullName = "windowHalfWidth", shortName = "windowHalfWidth", doc = "Half-width of GC bin window (default 200)", required = false)
    private Integer mWindowHalfWidth = 200;

    /**
     * Passed to MetaData.initLibraryKey even when null.
     */
    @Argument(fullName = "libraryKey", shortName = "libraryKey", doc = "Whether to compute the distribution by LIBRARY (the default) or READGROUP", required = false)
    private String mLibraryKeyString = null;

    /**
     * Each entry may be a read group or a .list file. They are expanded by parseStringList,
     * deduplicated into a HashSet and stored in the metadata. initReadCountAlgorithm later reads
     * them back from there.
     */
    @Argument(fullName = "excludeReadGroup", shortName = "excludeReadGroup", doc = "Read group(s) to exclude or .list file of read groups", required = false)
    private List<String> mExcludeReadGroupArg = null;

    // Optional mask files
    @Argument(fullName = "genomeMaskFile", shortName = "genomeMaskFile", doc = "Genome mask file", required = false)
    private File mGenomeMaskFile = null;

    /**
     * Opened the same way as the genome mask. Both algorithm classes receive it, but the
     * ReadCountAlgorithm does not.
     */
    @Argument(fullName = "copyNumberMaskFile", shortName = "copyNumberMaskFile", doc = "Copy number mask file to select copy number invariant regions", required = false)
    private File mCopyNumberMaskFile = null;

    // Options for genome interval lists
    @Argument(fullName = "genomeInterval", shortName = "genomeInterval", required = false, doc = "A list of genome intervals over which the reference GC profile is to be computed")
    private List<String> mIntervalList = null;

    // Configuration parameters

    @Argument(fullName = "configFile", shortName = "configFile", doc = "Configuration parameter file(s)", required = false)
    private List<File> mConfigFileList = null;

    /**
     * Combined with the config files by parseConfigurationParameters to produce mParameters, which
     * initReadCountAlgorithm reads.
     */
    @Argument(fullName = "parameter", shortName = "P", required = false, doc = "Override individual parameters from the configuration parameter file")
    private List<String> mParameterList;

    /**
     * Setting any of the three hidden evaluation options switches run() into evaluation mode,
     * unless writeReferenceProfile is true.
     */
    @Hidden
    @Argument(fullName = "evaluationBinWidth", shortName = "evaluationBinWidth", doc = "Bin width for profile evaluation", required = false)
    private Integer mEvaluationBinWidth = null;

    @Hidden
    @Argument(fullName = "evaluationCountFile", shortName = "evaluationCountFile", doc = "Output file for raw read counts", required = false)
    private File mEvaluationCountFile = null;

    @Hidden
    @Argument(fullName = "evaluationCorrectedFile", shortName = "evaluationCorrectedFile", doc = "Output file for GC corrected read counts", required = false)
    private File mEvaluationCorrectedFile = null;

    private static Logger mLog = Logger.getLogger(ComputeGCProfiles.class);

    /**
     * Shared state filled in order by run() and read by the init methods and evaluateProfiles.
     */
    private ParameterBundle mParameters = null;
    private MetaData mMetaData = null;
    private IndexedFastaFile mReferenceFile = null;
    private GenomeMask mGenomeMask = null;
    private GenomeMask mCopyNumberMask = null;

    /**
     * Stays null in evaluation-only mode, where it is never dereferenced.
     */
    private GCProfileAlgorithm mAlgorithm = null;

    public static void main(String[] args) throws Exception {
        run(new ComputeGCProfiles(), args);
    }

    @Override
    protected int run() {
        // Evaluation mode is chosen when any one option is given; for example, only
        // -evaluationCountFile set gives evaluate true.
        boolean evaluate = mEvaluationBinWidth != null || mEvaluationCountFile != null || mEvaluationCorrectedFile != null;

        if ( mWriteReferenceProfileArg != null ) {
            mWriteReferenceProfile = CommandLineParser.parseBoolean(mWriteReferenceProfileArg);
        }

        // Read configuration parameters
        mParameters = CommandLineParser.parseConfigurationParameters(mConfigFileList, mParameterList);

        // Initialize reference sequence and metadata
        mReferenceFile = initReferenceFile();
        mMetaData = initMetaData();
        mGenomeMask = initGenomeMask();
        mCopyNumberMask = initCopyNumberMask();

        // Without -I, mDataSet stays null and null is what the algorithms receive through
        // setDataSet.
        if ( mInputFileListArg != null ) {
            mInputFileList = CommandLineParser.parseSAMLocations(mInputFileListArg, mInputFileIndexCache, mReferenceFileArg);
            if ( mInputFileList != null ) {
                mDataSet = new DataSet(mInputFileList);
            }
        }

        // Compute GC profiles

        if ( ! evaluate || mWriteReferenceProfile ) {
            // Only the per-input profiling path reaches this throw; the reference-profile path
            // tolerates a null output.
            if ( mOutputFile == null && ! mWriteReferenceProfile ) {
                throw new ArgumentException("No output file specified");
            }

            mAlgorithm = initGCProfileAlgorithm();
        }

        // This mode never reads mInputFileList, so no input files are required.
        if ( mWriteReferenceProfile ) {
            mLog.info("Computing reference GC profile ...");
            mAlgorithm.computeReferenceProfile();
            mAlgorithm.writeReferenceProfile(mOutputFile);
            mLog.info("Reference GC profile initialized.");
        } else if ( evaluate ) {
            evaluateProfiles();
        } else {
            // Checked only here; the reference and evaluation branches run without this check.
            if ( mInputFileList == null || mInputFileList.isEmpty() ) {
                throw new ArgumentException("No input bam files supplied");
            }

            // The profile is loaded before the loop, so it is in place before any input file is
            // processed.
            if ( mReferenceProfileFile != null ) {
                mLog.info("Opening reference GC profile ...");
                mAlgorithm.readReferenceProfile(mReferenceProfileFile);
                mLog.info("Opened reference GC profile.");
            }

            // All inputs feed the same algorithm instance sequentially, and the profiles are
            // written once after the last file.
            for ( SAMLocation inputFile : mInputFileList ) {
                mLog.info("Processing input file " + inputFile + " ...");
                mAlgorithm.processSAMFile(inputFile);
            }

            mAlgorithm.writeGCProfiles(mOutputFile);
            mLog.info("Wrote GC profiles.");
        }

        return 0;
    }

    /**
     * Evaluates the profiles already held in the metadata's GC profile map rather than computing
     * new ones. The bin width may still be null here if only the output-file options were given.
     */
    private void evaluateProfiles() {
        mLog.info("Initializing algorithm ...");

        Map<ReadGroupPath, GCProfile> gcProfileMap = mMetaData.getGCProfileMap();

        ReadCountAlgorithm readCountAlgorithm = initReadCountAlgorithm();

        GCProfileEvaluationAlgorithm algorithm = new GCProfileEvaluationAlgorithm();
        algorithm.setBinWidth(mEvaluationBinWidth);
        algorithm.setCountFile(mEvaluationCountFile);
        algorithm.setCorrectedFile(mEvaluationCorrectedFile);

        algorithm.setReferenceFile(mReferenceFile);
        algorithm.setDataSet(mDataSet);
        algorithm.setGenomeMask(mGenomeMask);
        algorithm.setCopyNumberMask(mCopyNumberMask);

        algorithm.setReadCountAlgorithm(readCountAlgorithm);
        algorithm.setGCProfileMap(gcProfileMap);

        algorithm.evaluate();
    }

    private IndexedFastaFile initReferenceFile() {
        mLog.info("Opening reference sequence ...");
        // This runs before metadata and masks are opened, so a bad reference path fails before
        // those are read.
        IndexedFastaFile referenceFile = IndexedFastaFile.open(mReferenceFileArg);
        mLog.info("Opened reference sequence.");
        return referenceFile;
    }

    private MetaData initMetaData() {
        mLog.info("Reading metadata ...");
        MetaData metaData = MetaData.open(mMetaDataLocationList);
        // The library key is applied before the excluded read groups, and it is applied even when
        // null.
        metaData.initLibraryKey(mLibraryKeyString);

        if ( mExcludeReadGroupArg != null ) {
            metaData.initExcludedReadGroups(new HashSet<String>(CommandLineParser.parseStringList(mExcludeReadGroupArg)));
        }
        mLog.info("Read metadata.");
        return metaData;
    }

    /**
     * Returns null when no mask file was given, and the algorithms receive that null unchanged.
     */
    private GenomeMask initGenomeMask() {
        if ( mGenomeMaskFile == null ) {
            return null;
        }

        mLog.info("Opening genome mask ...");
        GenomeMask mask = GenomeMask.open(mGenomeMaskFile);
        mLog.info("Opened genome mask.");
        return mask;
    }

    private GenomeMask initCopyNumberMask() {
        if ( mCopyNumberMaskFile == null ) {
            return null;
        }

        mLog.info("Opening copy number mask ...");
        GenomeMask mask = GenomeMask.open(mCopyNumberMaskFile);
        mLog.info("Opened copy number mask.");
        return mask;
    }

    /**
     * Wires the shared fields into a new profile algorithm. This requires initReferenceFile,
     * initMetaData and the mask inits to have run, and mParameters to be set, because
     * initReadCountAlgorithm is called first.
     */
    private GCProfileAlgorithm initGCProfileAlgorithm() {
        mLog.info("Initializing algorithm ...");
        ReadCountAlgorithm readCountAlgorithm = initReadCountAlgorithm();

        GCProfileAlgorithm algorithm = new GCProfileAlgorithm();
        algorithm.setReferenceFile(mReferenceFile);
        algorithm.setMetaData(mMetaData);
        algorithm.setDataSet(mDataSet);
        algorithm.setGenomeMask(mGenomeMask);
        algorithm.setCopyNumberMask(mCopyNumberMask);

        // mIntervalList may be null here; the parsed result is passed to the algorithm as is.
        algorithm.setGenomeIntervalList(CommandLineParser.parseGenomeIntervalList(mIntervalList));
        algorithm.setWindowHalfWidth(mWindowHalfWidth);
        algorithm.setReadCountAlgorithm(readCountAlgorithm);

        mLog.info("Algorithm initialized.");
        return algorithm;
    }

    /**
     * Builds a new ReadCountAlgorithm on every call, so evaluation and profiling each get their
     * own instance. It dereferences mParameters and mMetaData, which must already be set.
     */
    private ReadCountAlgorithm initReadCountAlgorithm() {
        ParameterBundle params = mParameters;

        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        algorithm.setParameters(params);

        algorithm.setReferenceFile(mReferenceFile);
        algorithm.setMetaData(mMetaData);
        algorithm.setDataSet(mDataSet);

        algorithm.setExcludedReadGroups(mMetaData.getExcludedReadGroups());
        algorithm.setGenomeMask(mGenomeMask);
        // The insert radius map is set only when depth.maximumInsertSizeRadius is present in the
        // parameters. Otherwise the algorithm keeps whatever default it has.
        if ( params.getDoubleParameter("depth.maximumInsertSizeRadius") != null ) {
            algorithm.setInsertRadiusMap(mMetaData.getInsertRadiusMap(params.getDoubleParameter("depth.maximumInsertSizeRadius")));
        }

        return algorithm;
    }
}
