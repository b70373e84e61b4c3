/*
 * Declares the redundancy annotator's command-line options and their defaults: a required
 * comparison VCF, variant and genotype filtering that is on by default, optional score, overlap
 * and discordance thresholds, and the overlap denominator.
 */
package org.tornenex.sv.annotation;

import java.io.File;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.sv.doc.ArgDocBoolean;

class RedundancyAnnotatorArgDoc {
    @Argument(fullName="comparisonFile", shortName="comparisonFile", required=true, doc="VCF file of variants for comparison")
    private File mComparisonFile = null;

    @Argument(fullName="filterVariants", shortName="filterVariants", required=false, doc="True to ignore variants that have been filtered")
    private ArgDocBoolean mFilterVariantsArg = new ArgDocBoolean(true);

    @Argument(fullName="filterGenotypes", shortName="filterGenotypes", required=false, doc="True to ignore genotypes that have been filtered")
    private ArgDocBoolean mFilterGenotypesArg = new ArgDocBoolean(true);

    /**
     * Null leaves the LOD test off; pairs scoring below a given value are not treated as
     * duplicates.
     */
    @Argument(fullName="duplicateScoreThreshold", shortName="duplicateScoreThreshold", required=false, doc="Concordance LOD score threshold (minimum per-sample LOD score at which events are considered non-redundant)")
    private Double mDuplicateScoreThreshold = null;

    @Argument(fullName="duplicateOverlapThreshold", shortName="duplicateOverlapThreshold", required=false, doc="Minimum overlap required to determine two events are redundant")
    private Double mDuplicateOverlapThreshold = null;

    /**
     * Defaults to SHORTEST, so overlap is measured against the shorter event unless UNION is
     * chosen.
     */
    @Argument(fullName="duplicateOverlapDenonminator", shortName="duplicateOverlapDenominator", required=false, doc="Denominator for measuring overlap, UNION (reciprocal overlap) or SHORTEST (default, length of shortest event)")
    private String mDuplicateOverlapDenominator = "SHORTEST";

    /**
     * In the annotator, null or any negative value disables the discordance limit.
     */
    @Argument(fullName="discordantGenotypeThreshold", shortName="discordantGenotypeThreshold", required=false,
            doc="Maximum number of discordant genotypes allowed for redundant events (default: any)")
    private Integer mDiscordantGenotypeThreshold = null;

}
