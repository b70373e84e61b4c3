/*
 * Entry point for structural variant discovery: main passes a new instance and the arguments to
 * the inherited static run, and the overriding run() then does the work. run() opens the reference
 * and metadata, picks a run directory and file prefix, and gathers these with the input BAMs,
 * parameters and optional mask into a DiscoveryContext handed to an algorithm chosen by variant
 * type. The algorithm must be called in a fixed order: initialize, then reads from one of two
 * traversals, then runDiscovery, and close in every case. The running instance is kept in a static
 * field for getInstance.
 */
package org.tornenex.sv.main;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.tornenex.gatk.engine.GenomeAnalysisEngine;
import org.tornenex.gatk.engine.arguments.GATKArgumentCollection;
import org.tornenex.gatk.engine.walkers.ReadWalker;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.gatk.utils.contexts.ReferenceContext;
import org.tornenex.gatk.utils.refdata.RefMetaDataTracker;
import org.tornenex.gatk.utils.sam.GATKSAMRecord;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.discovery.DiscoveryContext;
import org.tornenex.sv.discovery.SVDiscoveryAlgorithm;
import org.tornenex.sv.discovery.SVDiscoveryArgumentCollection;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Discovers structural variants (deletions, by default) from the read pairs of BAM files and writes them
 * as a sites VCF (-O). Run files go to runDirectory/PREFIX.discovery.*, PREFIX being -runFilePrefix, else
 * -partitionName, else "partition". Without -configFile the shipped conf/discovery_parameters.txt is used;
 * -P name:value overrides a parameter. Reads are traversed through the read-walker engine (-L intervals),
 * or with -disableGATKTraversal true by the algorithm itself (-searchWindow).
 */
public class SVDiscovery extends CommandLineProgram {

    private static final Logger mLog = Logger.getLogger(SVDiscovery.class);
    private static final String DEFAULT_PARAMETER_FILE = "/conf/discovery_parameters.txt";

    /**
     * Set at the start of run(), so getInstance returns null until then; being static, a second
     * run in the same JVM replaces it.
     */
    private static SVDiscovery sInstance = null;

    @ArgumentCollection
    private SVDiscoveryArgumentCollection mArguments = new SVDiscoveryArgumentCollection();

    /**
     * Supplies the reference (-R) and input BAM list read in run(), and is passed whole to the
     * read-walker engine.
     */
    @ArgumentCollection
    private GATKArgumentCollection mEngineArguments = new GATKArgumentCollection();

    /**
     * Passed with the BAM locations to parseSAMLocations when the data set is built.
     */
    @Argument(fullName = "inputFileIndexCache", shortName = "inputFileIndexCache", required = false,
              doc = "Location where the index files for any remote input BAM files are cached")
    private String mInputFileIndexCache = null;

    /**
     * Used twice: it raises the root logger to DEBUG and is passed on to the algorithm.
     */
    @Argument(fullName = "debug", shortName = "debug", required = false, doc = "Log debugging output")
    private boolean mDebug = false;

    @Argument(fullName = "verbose", shortName = "verbose", required = false, doc = "Log progress")
    private boolean mVerbose = false;

    public static void main(String[] args) throws Exception {
        run(new SVDiscovery(), args);
    }

    /**
     * @return the running instance, or null before start-up
     */
    public static SVDiscovery getInstance() {
        return sInstance;
    }

    /**
     * These helpers log through this class's logger, so debug text shows only when its effective
     * level allows DEBUG, which -debug sets on the root logger.
     */
    public void debug(String text) {
        mLog.debug(text);
    }

    public void info(String text) {
        mLog.info(text);
    }

    public void warn(String text) {
        mLog.warn(text);
    }

    @Override
    protected int run() {
        // Assigned first so that code reached during the run can find this instance through
        // getInstance.
        sInstance = this;
        if (mDebug) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
        File referenceFile = mEngineArguments.referenceFile;
        // The reference is checked here, before any file is opened, and its absence stops the run
        // with an ArgumentException.
        if (referenceFile == null) {
            throw new ArgumentException("Argument reference_sequence (-R) is required");
        }
        IndexedFastaFile reference = IndexedFastaFile.open(referenceFile);
        MetaData metaData = MetaData.open(mArguments.getMetaDataLocationList());
        // The library key is always initialized; excluded read groups are applied only when given.
        metaData.initLibraryKey(mArguments.getLibraryKeyString());
        if (mArguments.getExcludedReadGroups() != null) {
            metaData.initExcludedReadGroups(mArguments.getExcludedReadGroups());
        }
        File outputFile = mArguments.getOutputFile();
        File runDirectory = mArguments.getRunDirectory();
        // The default run directory is the output file's parent. For example, -O out/sites.vcf
        // gives out/; with no -O, or a parent that can't be found, it is the current directory.
        if (runDirectory == null) {
            runDirectory = (outputFile == null || outputFile.getAbsoluteFile().getParentFile() == null)
                ? new File(".") : outputFile.getAbsoluteFile().getParentFile();
        }
        // Creates any missing directories; the result is not checked.
        runDirectory.mkdirs();
        String runFilePrefix = (mArguments.getRunFilePrefix() != null) ? mArguments.getRunFilePrefix()
            : (mArguments.getPartitionName() != null) ? mArguments.getPartitionName() : "partition";

        DiscoveryContext context = new DiscoveryContext();
        context.setReferenceSequenceFile(reference);
        context.setDataSet(new DataSet(CommandLineParser.parseSAMLocations(mEngineArguments.samFiles, mInputFileIndexCache, referenceFile)));
        context.setMetaData(metaData);
        // Parameters come from the config files, then -P overrides, with the default file as the
        // fallback.
        context.setParameters(CommandLineParser.parseConfigurationParameters(
            mArguments.getConfigFileList(), mArguments.getParameterList(), DEFAULT_PARAMETER_FILE));
        context.setRunDirectory(runDirectory);
        context.setRunFilePrefix(runFilePrefix);
        context.setTempDirectory(mArguments.getTempDirectory());
        if (mArguments.getGenomeMaskFile() != null) {
            context.setGenomeMask(GenomeMask.open(mArguments.getGenomeMaskFile(), reference));
        }

        // The variant type argument decides which algorithm class does the discovery.
        SVDiscoveryAlgorithm algorithm = SVDiscoveryAlgorithm.create(mArguments.getVariantType());
        algorithm.setDebug(mDebug);
        algorithm.setVerbose(mVerbose);
        algorithm.setCommandArguments(mArguments);
        algorithm.setDiscoveryContext(context);
        // Because of the finally block, close runs even when initialize, traversal or discovery
        // throws.
        try {
            algorithm.initialize();
            if (mArguments.getDisableGATKTraversal()) {
                algorithm.runTraversal();
            } else {
                // Each read goes to processRead; map turns acceptance into 1 or 0 and reduce sums
                // these, so the engine's result is the count of accepted reads, which run() does
                // not keep.
                new GenomeAnalysisEngine(mEngineArguments).execute(new ReadWalker<Integer, Integer>() {
                    @Override
                    public Integer map(ReferenceContext ref, GATKSAMRecord read, RefMetaDataTracker tracker) {
                        return algorithm.processRead(read) ? 1 : 0;
                    }

                    @Override
                    public Integer reduceInit() {
                        return 0;
                    }

                    @Override
                    public Integer reduce(Integer value, Integer sum) {
                        return value + sum;
                    }
                });
            }
            // Runs only after every read has been passed to the algorithm by either traversal.
            algorithm.runDiscovery();
        } finally {
            algorithm.close();
        }
        // Failures leave as exceptions, so a normal return always gives 0.
        return 0;
    }
}
