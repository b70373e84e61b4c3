/*
 * Calls the gender of each sample from aligned read data and writes a gender report. The run()
 * method first opens the reference and merges configuration parameters, then loads the optional
 * input data set and genome mask. It then picks the samples to report and opens the ploidy map.
 * All of these objects go to one GenderAlgorithm through setters, and init() is called before
 * writeGenderReport(). The main method hands a new instance and the raw arguments to the inherited
 * run helper.
 */
package org.tornenex.sv.apps;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.gender.GenderAlgorithm;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * Application which calls genders of samples based on read data
 */
public class CallSampleGender extends CommandLineProgram {
    // Input data set(s)
    @Input(fullName = "referenceFile", shortName = "R", required = true, doc = "Reference fasta file")
    private File mReferenceFileArg = null;

    @Input(fullName = "inputFile", shortName = "I", required = true, doc = "Input bam file(s) or .list file")
    private List<String> mInputFileListArg = null;
    /**
     * Built in run() from mInputFileListArg, and stays null when no input argument was parsed.
     */
    private List<SAMLocation> mInputFileList = null;
    /**
     * Created and initialized only when mInputFileList is non-null; otherwise it reaches the
     * algorithm as null.
     */
    private DataSet mDataSet = null;
    
    @Argument(fullName = "inputFileIndexCache", shortName = "IC", doc = "Index cache for accessing remote input files", required = false)
    private String mInputFileIndexCache = null;

    @Argument(fullName = "metaDataLocation", shortName = "md", required = true, doc = "Path to meta-data directory")
    private List<String> mMetaDataLocationList = null;

    @Argument(fullName = "ploidyMapFile", shortName = "ploidyMapFile", required = true, doc = "File containing ploidy map for the reference sequence")
    private File mPloidyMapFile = null;
    
    @Argument(fullName = "genderBedFile", shortName = "genderBedFile", required = false, doc = "Bed file defining specific regions used to determine gender")
    private File mGenderBedFile = null;

    @Input(fullName = "genomeMaskFile", shortName = "genomeMaskFile", required = false, doc = "Genome mask file(s)")
    private List<File> mGenomeMaskFileList = null;
    /**
     * Stays null when no mask files are given, and is passed to the algorithm unchanged in that
     * case.
     */
    private GenomeMask mGenomeMask = null;

    @Argument(fullName = "genomeInterval", shortName = "L", required = false, doc = "A list of genome intervals over which read depth coverage is to be computed")
    private List<String> mIntervalList = null;

    /**
     * When omitted, run() replaces this with the full sample list of the data set.
     */
    @Argument(fullName = "sample", shortName = "sample", required = false, doc = "Sample for which to call the gender")
    private List<String> mSampleList = null;

    @Argument(fullName = "configFile", shortName = "configFile", required = false, doc = "Configuration parameter file(s)")
    private List<File> mConfigFileList = null;

    @Argument(fullName = "parameter", shortName = "P", required = false, doc = "Override individual parameters from the configuration parameter file")
    private List<String> mParameterList;

    @Output(fullName = "outputFile", shortName = "O", doc = "Output sample gender report file", required = false)
    private PrintStream mOutputStream = null;

    private static Logger mLog = Logger.getLogger(CallSampleGender.class);
    
    private ParameterBundle mParameters = null;
    
    private IndexedFastaFile mReferenceFile = null;

    private MetaData mMetaData = null;

    public static void main(String[] args) throws Exception {
        run(new CallSampleGender(), args);
    }

    protected int run() {
        // Initialize
        mReferenceFile = initReferenceFile();
        // Combines the configuration files with the individual overrides from the parameter
        // arguments into one bundle.
        mParameters = CommandLineParser.parseConfigurationParameters(mConfigFileList, mParameterList);
        mMetaData = MetaData.open(mMetaDataLocationList);

        // Initialize the data set
        if (mInputFileListArg != null) {
            // The index cache and the reference file argument are passed along with the raw
            // location strings.
            mInputFileList = CommandLineParser.parseSAMLocations(mInputFileListArg, mInputFileIndexCache, mReferenceFileArg);
        }
        if (mInputFileList != null) {
            mDataSet = new DataSet(mInputFileList);
            // The data set is initialized here, before any sample list is read from it.
            mDataSet.initialize();
        }

        if (mGenomeMaskFileList != null) {
            mGenomeMask = GenomeMask.open(mGenomeMaskFileList);
        }

        // With no explicit samples, every sample in the data set is reported; this reads mDataSet,
        // which is null when no input files were parsed.
        if (mSampleList == null) {
            mSampleList = mDataSet.getSampleList();
        }

        // The ploidy map is opened with the reference object, so initReferenceFile() must already
        // have run.
        PloidyMap ploidyMap = PloidyMap.open(mPloidyMapFile, mReferenceFile);
        // The report goes to the optional output stream through this writer; the same writer is
        // handed to the algorithm and closed at the end.
        PrintWriter writer = new ErrorCheckingPrintWriter(mOutputStream);

        GenderAlgorithm genderAlgorithm = new GenderAlgorithm();
        genderAlgorithm.setReferenceFile(mReferenceFile);
        genderAlgorithm.setParameters(mParameters);
        genderAlgorithm.setMetaData(mMetaData);
        genderAlgorithm.setDataSet(mDataSet);
        genderAlgorithm.setGenderBedFile(mGenderBedFile);
        genderAlgorithm.setPloidyMap(ploidyMap);
        genderAlgorithm.setGenomeMask(mGenomeMask);
        genderAlgorithm.setIntervalList(mIntervalList);
        genderAlgorithm.setOutputWriter(writer);

        // Every setter above runs before init(), and init() runs before the report is written.
        genderAlgorithm.init();
        genderAlgorithm.writeGenderReport(mSampleList);
        // The writer is closed only after the whole report for every selected sample has been
        // written.
        writer.close();

        return 0;
    }

    /**
     * Interpret the reference sequence parameters
     */
    private IndexedFastaFile initReferenceFile() {
        mLog.info("Opening reference sequence ...");
        // The reference is opened from the required command-line file, and the open is logged
        // before and after.
        IndexedFastaFile referenceFile = IndexedFastaFile.open(mReferenceFileArg);
        mLog.info("Opened reference sequence.");
        return referenceFile;
    }
}
