/*
 * Holds the command-line options for the reciprocal overlap annotator. These are the comparison
 * VCF, two switches that default to true, and enum choices for interval measurement and hit
 * ranking.
 */
package org.tornenex.sv.annotation;

import java.io.File;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.sv.doc.ArgDocBoolean;

class ReciprocalOverlapAnnotatorArgDoc {

    /**
     * Marked required here, and initialize also throws if the comparison file is missing.
     */
    @Argument(fullName = "comparisonFile", shortName = "comparisonFile",
            doc = "VCF file of variants for comparison", required = true)
    private File mComparisonFile = null;

    /**
     * Defaults to true, so filtered variants are ignored unless this is turned off.
     */
    @Argument(fullName = "filterVariants", shortName = "filterVariants",
            doc = "True to ignore variants that have been filtered", required = false)
    private ArgDocBoolean mFilterVariantsArg =
            new ArgDocBoolean(true);

    @Argument(fullName = "variantIntervalMode", shortName = "variantIntervalMode",
            doc = "How to measure variant intervals, possible values: NOMINAL (default), MINIMUM, MAXIMUM",
            required = false)
    private IntervalMode mVariantIntervalMode = IntervalMode.NOMINAL;

    /**
     * The default FRACTION in the doc string matches the field's initial value.
     */
    @Argument(fullName = "reciprocalOverlapRankBy", shortName = "reciprocalOverlapRankBy",
            doc = "How to select between multiple overlapping variants, possible values: LENGTH, FRACTION (default)",
            required = false)
    private RankBy mReciprocalOverlapRankBy = RankBy.FRACTION;

    /**
     * Defaults to true, so a variant is not matched against a comparison variant with the same ID.
     */
    @Argument(fullName = "reciprocalOverlapCompareIds", shortName = "reciprocalOverlapCompareIds",
            doc = "Use variant IDs to avoid comparing a variant with itself to allow self-overlap comparisons",
            required = false)
    private ArgDocBoolean mReciprocalOverlapCompareIdsArg =
            new ArgDocBoolean(true);

    /**
     * These names match the two strings that parseRankByFraction accepts, in any case.
     */
    private enum RankBy {
        FRACTION,
        LENGTH
    }

    private enum IntervalMode {
        NOMINAL,
        MINIMUM,
        MAXIMUM
    }
}
