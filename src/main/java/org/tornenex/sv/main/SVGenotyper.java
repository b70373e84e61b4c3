/*
 * Genotypes each site of an input VCF across the selected samples and writes a genotyped VCF. run
 * gathers the parameters, reference, metadata (with optional excluded read groups, ploidy map and
 * gender map), the BAM data set and an optional mask into one GenotypingContext, then hands that
 * context to a GenotypingAlgorithm that genotypes one site at a time. With -L, sites that overlap
 * none of the intervals are left out of the output. The output header keeps the input's metadata
 * lines plus the formatter's genotyping lines. The writer, algorithm and map file are closed in
 * finally blocks, the writer before the algorithm.
 */
package org.tornenex.sv.main;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.common.VCFFormatter;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.genotyping.GenotypingContext;
import org.tornenex.sv.genotyping.GenotypingAlgorithm;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.vc.VariantContextUtilities;
import org.tornenex.sv.util.vcf.VCFReader;
import org.tornenex.sv.util.vcf.VCFWriter;

/**
 * Genotypes the sites of a VCF in the samples of BAM files, combining the copy number likelihoods of the
 * read-depth and split-read genotyping modules, and writes the genotyped VCF. Run files (read counts,
 * expected counts, depth models, as the parameters ask) go to runDirectory/PREFIX.genotypes.*, where
 * PREFIX is -runFilePrefix, else -partitionName, else "partition"; with -partitionName the sites are also
 * listed in PREFIX.genotypes.map.dat. Without -configFile the shipped conf/genotyping_parameters.txt is used.
 */
public class SVGenotyper extends CommandLineProgram {

    /**
     * The same logger is passed to the GenotypingAlgorithm, so its messages share this category.
     */
    private static final Logger mLog = Logger.getLogger(SVGenotyper.class);
    /**
     * Passed to parseConfigurationParameters as the file to fall back on when -configFile is
     * absent.
     */
    private static final String DEFAULT_PARAMETER_FILE = "/conf/genotyping_parameters.txt";

    @Input(fullName = "referenceFile", shortName = "R", required = true, doc = "Reference sequence (indexed fasta)")
    private File mReferenceFile = null;

    @Input(fullName = "inputFile", shortName = "I", required = true, doc = "BAM file(s) or .list file(s) of BAM files")
    private List<String> mInputFileList = null;

    @Argument(fullName = "inputFileIndexCache", shortName = "inputFileIndexCache", required = false,
              doc = "Location where the index files for any remote input BAM files are cached")
    private String mInputFileIndexCache = null;

    @Argument(fullName = "metaDataLocation", shortName = "md", required = true, doc = "Metadata directory(ies) made by preprocessing")
    private List<String> mMetaDataLocationList = null;

    @Input(fullName = "vcfFile", shortName = "vcf", required = true, doc = "VCF of the sites to genotype")
    private File mVCFFile = null;

    @Output(fullName = "outputFile", shortName = "O", required = true, doc = "Output genotypes VCF")
    private File mOutputFile = null;

    @Argument(fullName = "runDirectory", shortName = "runDirectory", required = true, doc = "Directory for the run files")
    private File mRunDirectory = null;

    @Argument(fullName = "runFilePrefix", shortName = "runFilePrefix", required = false, doc = "Prefix of the run file names")
    private String mRunFilePrefix = null;

    @Argument(fullName = "partitionName", shortName = "partitionName", required = false, doc = "Name of this partition of a parallel run")
    private String mPartitionName = null;

    @Argument(fullName = "configFile", shortName = "configFile", required = false, doc = "Configuration parameter file(s)")
    private List<File> mConfigFileList = null;

    @Argument(fullName = "parameter", shortName = "P", required = false, doc = "Parameter overrides (name:value)")
    private List<String> mParameterList = null;

    @Argument(fullName = "genomeMaskFile", shortName = "genomeMaskFile", required = false, doc = "Alignability mask(s) of the reference")
    private List<File> mGenomeMaskFileList = null;

    @Argument(fullName = "ploidyMapFile", shortName = "ploidyMapFile", required = false, doc = "Ploidy map of the reference")
    private File mPloidyMapFile = null;

    @Argument(fullName = "genderMapFile", shortName = "genderMapFile", required = false,
              doc = "File(s) of the gender of each sample (default: the gender file in the metadata)")
    private List<String> mGenderMapFileList = null;

    @Argument(fullName = "excludeReadGroup", shortName = "excludeReadGroup", required = false, doc = "Read group(s) to exclude or .list file(s)")
    private List<String> mExcludeReadGroupList = null;

    /**
     * When absent, run takes every sample of the data set instead.
     */
    @Argument(fullName = "sample", shortName = "sample", required = false, doc = "Sample(s) to genotype or .list file(s) (default: all)")
    private List<String> mSampleArgList = null;

    @Argument(fullName = "intervals", shortName = "L", required = false, doc = "Genotype only the sites overlapping these interval(s)")
    private List<String> mIntervalArgList = null;

    @Argument(fullName = "tempDir", shortName = "tempDir", required = false, doc = "Directory for temporary files")
    private File mTempDirectory = null;

    public static void main(String[] args) throws Exception {
        run(new SVGenotyper(), args);
    }

    @Override
    protected int run() throws IOException {
        // Parameters are parsed before any input is opened, so a bad configuration fails first.
        ParameterBundle parameters = CommandLineParser.parseConfigurationParameters(mConfigFileList, mParameterList, DEFAULT_PARAMETER_FILE);
        IndexedFastaFile reference = IndexedFastaFile.open(mReferenceFile);
        MetaData metaData = MetaData.open(CommandLineParser.parseStringList(mMetaDataLocationList));
        // Read-group exclusions are set on the metadata before it goes into the context.
        if (mExcludeReadGroupList != null) {
            metaData.initExcludedReadGroups(new HashSet<String>(CommandLineParser.parseStringList(mExcludeReadGroupList)));
        }
        if (mPloidyMapFile != null) {
            // The ploidy map is read against the reference.
            metaData.setPloidyMap(PloidyMap.open(mPloidyMapFile, reference));
        }
        if (mGenderMapFileList != null) {
            // Replaces whatever gender map the metadata would otherwise supply.
            metaData.setGenderMap(GenderMap.open(CommandLineParser.parseFileLocationList(mGenderMapFileList)));
        }
        DataSet dataSet = new DataSet(CommandLineParser.parseSAMLocations(mInputFileList, mInputFileIndexCache, mReferenceFile));

        GenotypingContext context = new GenotypingContext();
        context.setReferenceSequenceFile(reference);
        context.setMetaData(metaData);
        context.setDataSet(dataSet);
        // The insert-size distributions come from the opened metadata, so the metadata must be
        // opened before this call.
        context.setInsertSizeDistributionMap(metaData.getEmpiricalInsertSizeDistributionMap());
        context.setTempDirectory(mTempDirectory);
        if (mGenomeMaskFileList != null) {
            // One mask file is opened directly; several are combined into a union in which a
            // position counts as masked if any file masks it.
            context.setGenomeMask(GenomeMask.open(mGenomeMaskFileList));
        }

        // This list sets the output header's sample columns and is the sample set passed to the
        // algorithm.
        List<String> sampleList = (mSampleArgList == null) ? dataSet.getSampleList() : CommandLineParser.parseStringList(mSampleArgList);
        List<GenomeInterval> intervals = null;
        if (mIntervalArgList != null) {
            intervals = new ArrayList<GenomeInterval>();
            for (GenomeInterval interval : CommandLineParser.parseGenomeIntervalList(mIntervalArgList)) {
                // Each parsed interval is passed through reference.getDefiniteInterval before it
                // is used for filtering.
                intervals.add(reference.getDefiniteInterval(interval));
            }
        }
        // Precedence example: -runFilePrefix p1 with -partitionName P2 gives "p1", -partitionName
        // P2 alone gives "P2", and neither gives "partition".
        String runFilePrefix = (mRunFilePrefix != null) ? mRunFilePrefix : (mPartitionName != null) ? mPartitionName : "partition";
        // The result of mkdirs is ignored, so an existing directory is fine.
        mRunDirectory.mkdirs();

        // Created before the reader is opened and always closed in the outer finally, even if
        // reading fails.
        GenotypingAlgorithm algorithm = new GenotypingAlgorithm(mLog, getDebug(), parameters, context, mRunDirectory, runFilePrefix, sampleList);
        ErrorCheckingPrintWriter mapWriter = null;
        if (mPartitionName != null) {
            // The map file exists only with -partitionName; each row carries the partition name,
            // not the run-file prefix.
            mapWriter = new ErrorCheckingPrintWriter(new File(mRunDirectory, runFilePrefix + ".genotypes.map.dat"));
            mapWriter.println("ID\tPARTITION");
        }
        VCFFormatter formatter = new VCFFormatter();
        formatter.setReferenceSequenceFile(reference);
        int siteCount = 0;
        try (VCFReader reader = new VCFReader(mVCFFile)) {
            // A copy, so adding the genotyping lines leaves the reader's header unchanged.
            List<VCFHeaderLine> headerLines = new ArrayList<VCFHeaderLine>(reader.getHeader().getMetaDataInInputOrder());
            headerLines.addAll(formatter.getGenotypingHeaders());
            VCFHeader header = formatter.createGenotypingVCFHeader(sampleList, headerLines);
            VCFWriter writer = formatter.createVCFWriter(mOutputFile);
            try {
                writer.writeHeader(header);
                for (VariantContext vc : reader) {
                    // A skipped site is neither written, listed in the map file nor counted.
                    if (intervals != null && !overlaps(vc, intervals)) {
                        continue;
                    }
                    writer.add(algorithm.genotypeVariant(vc, formatter));
                    if (mapWriter != null) {
                        // Sites are listed in the map file in the order they were written.
                        mapWriter.println(vc.getID() + "\t" + mPartitionName);
                    }
                    siteCount++;
                }
            } finally {
                // Closing the writer here makes sure it is closed before the reader and the
                // algorithm.
                writer.close();
            }
        } finally {
            algorithm.close();
            if (mapWriter != null) {
                mapWriter.close();
            }
        }
        // The count covers only the sites that were genotyped, not the sites skipped by -L.
        mLog.info("Genotyped " + siteCount + " sites in " + sampleList.size() + " samples.");
        return 0;
    }

    /**
     * A linear scan that returns true at the first interval overlapping the site's span; it is
     * called only when -L was given.
     */
    private static boolean overlaps(VariantContext vc, List<GenomeInterval> intervals) {
        for (GenomeInterval interval : intervals) {
            if (interval.overlaps(VariantContextUtilities.getInterval(vc))) {
                return true;
            }
        }
        return false;
    }
}
