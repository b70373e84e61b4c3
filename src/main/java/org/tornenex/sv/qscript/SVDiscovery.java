/*
 * Declares, as annotated fields, the command-line options of the discovery stage, whose doc
 * strings describe a structural-variant deletion search that writes a VCF file. The class holds
 * only configuration: each field has an initializer, and an argument parser is expected to fill
 * the fields from the command line. Three shared argument collections come first, and SVGenotyper
 * embeds the same three. The required metadata option uses the same long and short names as the
 * output option of SVPreprocess, so a preprocessing run has to produce that directory before this
 * stage can use it.
 */
package org.tornenex.sv.qscript;

import java.io.File;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Advanced;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.doc.ArgDocBoolean;

/**
 * This annotation lists the class in the same "Pipelines (Queue Scripts)" help group as the other
 * two classes, so the three stages are documented together.
 */
@DocumentedGATKFeature(groupName = "Pipelines (Queue Scripts)")
public class SVDiscovery {

    // Arguments
    @ArgumentCollection private CommonQueueArguments  mCommonQueueArguments = new CommonQueueArguments();
    /**
     * The reference and config collections are also embedded in SVPreprocess, and the queue
     * collection also appears in SVGenotyper, so the options they define are spelled the same in
     * every stage that uses them.
     */
    @ArgumentCollection private ReferenceMetadataArguments mReferenceMetadataArguments = new ReferenceMetadataArguments();
    @ArgumentCollection private CommonConfigArguments mCommonConfigArguments = new CommonConfigArguments();

    /**
     * Like the switches in SVPreprocess, this flag is an ArgDocBoolean built with false, while the
     * later flags in this class are plain Boolean fields.
     */
    @Argument(fullName = "debug", shortName = "debug", required = false, doc = "Enable verbose output for debugging")
    ArgDocBoolean debug = new ArgDocBoolean(false);

    /**
     * The entries are kept as strings rather than File so that each one can name either a BAM file
     * or a .list file, as the doc text allows.
     */
    @Input(fullName = "inputFile", shortName = "I", required = true, doc = "One or more bam input files or input file lists (with extension .list)")
    private List<String> bamInputs = null;

    @Argument(fullName = "inputFileIndexCache", shortName = "inputFileIndexCache", required = false, doc = "Location where the index files for any remote input BAM files are cached")
    private String inputFileIndexCache = null;

    @Output(fullName = "outputFile", shortName = "O", required = true, doc = "The output vcf file")
    private File outputFile = null;

    @Argument(fullName = "runDirectory", shortName = "runDirectory", required = true, doc = "Directory for running the discovery pipeline")
    private File runDirectory = null;

    @Argument(fullName = "genderMapFile", shortName = "genderMapFile", required = false, doc = "File(s) containing the declared gender for each sample")
    private List<File> genderMapFile = null;

    @Advanced
    @Argument(fullName = "excludeReadGroup", shortName = "excludeReadGroup", required = false, doc = "Read group(s) to exclude or .list files of read groups to exclude")
    private List<String> excludeReadGroup = null;

    /**
     * Several directories can be given here, whereas SVPreprocess writes one directory per run
     * under this same option name.
     */
    @Argument(fullName = "metaDataLocation", shortName = "md", required = true, doc = "Location of metadata directory created during preprocessing")
    private List<String> metaDataLocationList = null;

    /**
     * These four window and size limits stay null when the options are not given, unlike
     * vcfCachingDistance below, which has a numeric initializer.
     */
    @Argument(fullName = "discoveryWindowSize", shortName = "windowSize", required = false, doc = "Window size for SV deletion discovery")
    private Integer discoveryWindowSize = null;

    @Argument(fullName = "discoveryWindowPadding", shortName = "windowPadding", required = false, doc = "Window padding for SV deletion discovery")
    private Integer discoveryWindowPadding = null;

    @Argument(fullName = "discoveryMinimumSize", shortName = "minimumSize", required = false, doc = "Minimum event size for SV deletion discovery")
    private Integer discoveryMinimumSize = null;

    @Argument(fullName = "discoveryMaximumSize", shortName = "maximumSize", required = false, doc = "Maximum event size for SV deletion discovery")
    private Integer discoveryMaximumSize = null;

    @Argument(fullName = "genomeInterval", shortName = "L", required = false, doc = "Genome interval to process for SV discovery")
    private String genomeInterval = null;
    
    /**
     * The long name (minimumInsertSizeFile) and the short name (minimumInsertSizeMapFile) differ,
     * so either spelling on the command line sets this field.
     */
    @Advanced
    @Argument(fullName = "minimumInsertSizeFile", shortName = "minimumInsertSizeMapFile", required = false, doc = "File containing a manual overrides of the minimum insert size used to select read pairs for deletion discovery")
    private File minimumInsertSizeMapFile = null;

    /**
     * The initializer 10000 is the "10kb" default that the doc text mentions.
     */
    @Advanced
    @Argument(fullName = "vcfCachingDistance", shortName = "vcfCachingDistance", required = false, doc = "Caching distance for VCF records to preserve sort order (default 10kb)")
    private Integer vcfCachingDistance = 10000;


    // Optional Arguments
    @Advanced
    @Argument(fullName = "partition", shortName = "partition", required = false, doc = "Specific partition(s) to rerun")
    private List<String> partitionList = null;

    /**
     * The field starts as false, so command-line headers are written unless this option is set.
     */
    @Advanced
    @Argument(fullName = "suppressVCFCommandLines", shortName = "suppressVCFCommandLines", required = false, doc = "Flag indicating whether to suppress the command line headers in the output VCF file")
    private Boolean suppressVCFCommandLines = false;

    /**
     * This hidden option starts as true, so the field reads true even when the option is never
     * passed.
     */
    @Hidden
    @Argument(fullName = "disableGATKTraversal", shortName = "disableGATKTraversal", required = false, doc = "Disable the use of the GATK traversal engine")
    private Boolean disableGATKTraversal = true;

    /**
     * The field stays null unless this hidden option is given.
     */
    @Hidden
    @Argument(fullName = "variantType", shortName = "variantType", required = false, doc = "Indicates the variant type of interest for discovery")
    private String variantType = null;
}
