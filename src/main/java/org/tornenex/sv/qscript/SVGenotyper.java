/*
 * Declares, as annotated fields, the command-line options of the genotyping stage. The doc strings
 * describe it as reading BAM inputs and a sites VCF, then writing a genotype VCF. It embeds the
 * same three argument collections as SVDiscovery and repeats its input, index-cache,
 * run-directory, gender-map, read-group and metadata options under the same names. The required
 * metadata directories come from an earlier preprocessing run.
 */
package org.tornenex.sv.qscript;

import java.io.File;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Advanced;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;

@DocumentedGATKFeature(groupName = "Pipelines (Queue Scripts)")
public class SVGenotyper {

    // Arguments
    @ArgumentCollection private CommonQueueArguments  mCommonQueueArguments = new CommonQueueArguments();
    /**
     * The reference and config collections are shared with both other stages, so any change to
     * them affects all three.
     */
    @ArgumentCollection private ReferenceMetadataArguments mReferenceMetadataArguments = new ReferenceMetadataArguments();
    @ArgumentCollection private CommonConfigArguments mCommonConfigArguments = new CommonConfigArguments();
    
    // Required Arguments
    @Input(fullName = "inputFile", shortName = "I", required = true, doc = "One or more bam input files or input file lists (with extension .list)")
    private List<String> bamInputs = null;

    @Argument(fullName = "inputFileIndexCache", shortName = "inputFileIndexCache", required = false, doc = "Location where the index files for any remote input BAM files are cached")
    private String inputFileIndexCache = null;
    
    /**
     * The sites VCF is a separate required input from the BAM list, and its doc text says it holds
     * the sites to genotype; a discovery run's output file can be passed here.
     */
    @Input(fullName = "vcfFile", shortName = "vcf", required = true, doc = "Input site VCF file containing the sites to genotype")
    private File vcfFile = null;

    /**
     * This option uses the same O / outputFile names as the discovery stage, but here it names the
     * genotype VCF.
     */
    @Output(fullName = "outputFile", shortName = "O", required = true, doc = "The output genotype VCF file")
    private File outputFile = null;

    @Argument(fullName = "runDirectory", shortName = "runDirectory", required = true, doc = "Directory for running the genotyping pipeline")
    private File runDirectory = null;

    @Argument(fullName = "genderMapFile", shortName = "genderMapFile", required = false, doc = "File(s) containing the declared gender for each sample")
    private List<File> genderMapFile = null;

    @Advanced
    @Argument(fullName = "excludeReadGroup", shortName = "excludeReadGroup", required = false, doc = "Read group(s) to exclude or .list files of read groups to exclude")
    private List<String> excludeReadGroup = null;

    /**
     * As in SVDiscovery, this option takes a list of directories under the md short name that
     * SVPreprocess uses for its single output directory.
     */
    @Argument(fullName = "metaDataLocation", shortName = "md", required = true, doc = "Location of metadata directory created during preprocessing")
    private List<String> metaDataLocationList = null;

    // Arguments
    @Advanced
    @Argument(fullName = "sample", shortName = "sample", required = false, doc = "Sample(s) to process or .list files of samples")
    private List<String> sampleList = null;

    /**
     * The partition option matches SVDiscovery's own partition option in name, type and advanced
     * status.
     */
    @Advanced
    @Argument(fullName = "partition", shortName = "partition", required = false, doc = "Specific partition(s) to rerun")
    private List<String> partitionList = null;

    /**
     * Both parallel settings start as null, so neither a job count nor a per-job record count is
     * set unless given; one counts jobs, the other counts records per job.
     */
    @Argument(fullName = "parallelJobs", shortName = "parallelJobs", required = false, doc = "Number of parallel jobs to run")
    private Integer parallelJobs = null;

    @Argument(fullName = "parallelRecords", shortName = "parallelRecords", required = false, doc = "Number of records to process in each parallel job")
    private Integer parallelRecords = null;

}
