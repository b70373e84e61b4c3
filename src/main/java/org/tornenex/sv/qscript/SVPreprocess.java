/*
 * Declares, as annotated fields, the command-line options of the preprocessing stage. This stage
 * produces the metadata directory that the discovery and genotyping stages read. It embeds only
 * the reference and config collections, not the queue collection. Its single required output uses
 * the metaDataLocation / md names that those stages take as input. Most of the remaining fields
 * are mask files, on-by-default ArgDocBoolean switches and numeric tuning values for depth and
 * profile computation.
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

@DocumentedGATKFeature(groupName = "Pipelines (Queue Scripts)")
public class SVPreprocess {

    // Required Arguments
    @ArgumentCollection private ReferenceMetadataArguments mReferenceMetadataArguments = new ReferenceMetadataArguments();
    /**
     * No CommonQueueArguments collection is embedded here, so the queue options of the other two
     * stages are not defined by this class.
     */
    @ArgumentCollection private CommonConfigArguments mCommonConfigArguments = new CommonConfigArguments();

    @Input(fullName = "inputFile", shortName = "I", required = true, doc = "One or more bam input files or input file lists (with extension .list)")
    private List<String> bamInputs = null;

    @Argument(fullName = "inputFileIndexCache", shortName = "inputFileIndexCache", required = false, doc = "Location where the index files for any remote input BAM files are cached")
    private String inputFileIndexCache = null;

    @Output(fullName = "metaDataLocation", shortName = "md", required = true, doc = "Location of metadata directory created during preprocessing")
    private File metaDataLocation = null;


    // Optional Arguments
    @Advanced
    @Argument(fullName = "copyNumberMaskFile", shortName = "copyNumberMaskFile", required = false, doc = "Genome mask file for regions of potentially polymorphic copy number")
    private File copyNumberMaskFile = null;

    /**
     * The mask files stay null when not given, so each mask is supplied only when the caller
     * passes it.
     */
    @Advanced
    @Argument(fullName = "readDepthMaskFile", shortName = "readDepthMaskFile", required = false, doc = "Genome mask file specifying regions over which the sequencing depth should be estimated")
    private File readDepthMaskFile = null;

    @Advanced
    @Argument(fullName = "genderMaskBedFile", shortName = "genderMaskBedFile", required = false, doc = "Bed file defining the sex chromosome regions that should be used in gender estimation")
    private File genderMaskBedFile = null;

    /**
     * This switch and the two below are built with true, so the computation each one names is
     * requested unless it is turned off.
     */
    @Advanced
    @Argument(fullName = "reduceInsertSizeDistributions", shortName = "reduceInsertSizeDistributions", required = false, doc = "True to perform lossy compression on the fragment length distributions from each library to increase scalability")
    private ArgDocBoolean reduceInsertSizeDistributions = new ArgDocBoolean(true);

    @Advanced
    @Argument(fullName = "computeGCProfiles", shortName = "computeGCProfiles", required = false, doc = "True to calculate a per-library model for read depth bias as a function of genomic G+C content")
    private ArgDocBoolean computeGCProfiles = new ArgDocBoolean(true);

    @Advanced
    @Argument(fullName = "computeReadCounts", shortName = "computeReadCounts", required = false, doc = "True to generate compact and efficient summaries of read depth of coverage.")
    private ArgDocBoolean computeReadCounts = new ArgDocBoolean(true);

    /**
     * This one starts as false; the doc text says that setting it lowers memory use when each
     * input file holds separate samples, libraries or read groups.
     */
    @Argument(fullName = "bamFilesAreDisjoint", shortName = "bamFilesAreDisjoint", required = false, doc = "Reduces memory footprint if each input file contains separate samples/libraries/read groups")
    private ArgDocBoolean bamFilesAreDisjoint = new ArgDocBoolean(false);

    /**
     * The mapping-quality cutoff starts at 10, so depth analysis uses the value 10 unless a
     * different one is given.
     */
    @Advanced
    @Argument(fullName = "depthMinimumMappingQuality", shortName = "depthMinimumMappingQuality", required = false, doc = "Minimum mapping quality for read depth analysis")
    private Integer depthMinimumMappingQuality = 10;

    /**
     * The radius is a Double with an initial value of 10.0, unlike the integer thresholds around
     * it.
     */
    @Advanced
    @Argument(fullName = "depthMaximumInsertSizeRadius", shortName = "depthMaximumInsertSizeRadius", required = false, doc = "Maximum insert size radius for read depth analysis")
    private Double depthMaximumInsertSizeRadius = 10.0;

    /**
     * This hidden flag has no doc text and starts as false.
     */
    @Hidden
    @Argument(fullName = "useMultiStep", shortName = "useMultiStep", required = false)
    private Boolean useMultiStep = false;

    /**
     * Coarse profiles use bins of 100000 unless overridden.
     */
    @Hidden
    @Argument(fullName = "profileBinSize", shortName = "profileBinSize", required = false, doc = "Size of profile bins to use in coarse profiles")
    private Integer profileBinSize = 100000;

    /**
     * The maximum reference gap in coarse profiles starts at 10000, a tenth of the default bin
     * size above.
     */
    @Hidden
    @Argument(fullName = "maximumReferenceGapLength", shortName = "maximumReferenceGapLength", required = false, doc = "Max reference gap in coarse profiles")
    private Integer maximumReferenceGapLength = 10000;
}
