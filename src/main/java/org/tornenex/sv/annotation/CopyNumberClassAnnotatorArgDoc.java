/*
 * Holds the optional command-line settings for copy number classification, each as an annotated
 * field whose initial value is the default when the option is omitted.
 */
package org.tornenex.sv.annotation;

import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.sv.doc.ArgDocBoolean;

/**
 * Command line argument container for the annotator that determines the copy number class for deletions or duplications based on
 * the CN and CNQ genotype fields.
 */
class CopyNumberClassAnnotatorArgDoc {
    /**
     * A null default means no sample list was given, so no sample restriction applies; names or a
     * .list file may be passed.
     */
    @Argument(fullName = "sample",
            shortName = "sample",
            doc = "Sample(s) or .list file of sample names.  If specified, only the listed samples will be used to evaluate the variants",
            required = false)
    private List<String> mSampleArgumentList = null;

    /**
     * Wrapped in ArgDocBoolean and initialised to true, so FT-filtered genotypes are ignored
     * unless this is switched off.
     */
    @Argument(fullName = "filterGenotypes",
            shortName = "filterGenotypes",
            doc = "True to ignore genotypes that have been filtered with the FT tag",
            required = false)
    private ArgDocBoolean mFilterGenotypesArg = new ArgDocBoolean(true);

    /**
     * Null means no GQ/CNQ cutoff is applied.
     */
    @Argument(fullName = "genotypeQualityThreshold",
            shortName = "genotypeQualityThreshold",
            doc = "Ignore genotypes below this genotype quality GQ/CNQ value (default no threshold)",
            required = false)
    private Double mGenotypeQualityThreshold = null;

    /**
     * Defaults to 1, so a single confident observation is enough unless this is raised.
     */
    @Argument(fullName = "classifyMinimumObservations",
            shortName = "classifyMinimumObservations",
            doc = "Minimum number of confident observations required when classifying copy number states",
            required = false)
    private Integer mClassifyMinimumObservations = 1;
}
