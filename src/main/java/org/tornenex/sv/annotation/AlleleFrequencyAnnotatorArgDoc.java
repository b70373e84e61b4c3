/*
 * Declares the command-line options of the allele-frequency annotator as annotated fields, whose
 * initial values act as the defaults when an option is omitted on the command line.
 */
package org.tornenex.sv.annotation;

import java.io.File;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.sv.doc.ArgDocBoolean;

/**
 * Command line arguments for AlleleFrequencyAnnotator.
 *
 */
class AlleleFrequencyAnnotatorArgDoc {

    // Fields used for the command line arguments
    @Argument(fullName = "population", shortName = "population", required = false,
            doc="Population(s) or .list file of populations to process")
    private List<String> mPopulationArgumentList = null;

    /**
     * Accepts several files; the value stays null when the option is not given.
     */
    @Argument(fullName = "populationMapFile", shortName = "populationMapFile", required = false,
            doc="Map file (or files) containing sample to population assignments")
    private List<File> mPopulationMapFilesArgumentList = null;

    /**
     * Starts as true through ArgDocBoolean, so filtered variants are ignored unless the option
     * turns this off.
     */
    @Argument(fullName = "filterVariants", shortName = "filterVariants", required = false,
            doc="True to ignore variants that have been filtered")
    private ArgDocBoolean mFilterVariantsArg = new ArgDocBoolean(true);

    @Argument(fullName = "filterGenotypes", shortName = "filterGenotypes", required = false,
            doc="True to ignore genotypes that have been filtered")
    private ArgDocBoolean mFilterGenotypesArg = new ArgDocBoolean(true);

    /**
     * Null means that no GQ threshold is applied to genotypes.
     */
    @Argument(fullName = "genotypeQualityThreshold", shortName = "genotypeQualityThreshold", required = false,
            doc="Ignore genotypes below this genotype quality GQ value (default no threshold)")
    private Double mGenotypeQualityThreshold = null;
}
