/*
 * Declares, as annotated fields, the optional command-line arguments of a per-sample variant
 * annotator: sample selection, population map files, variant and genotype filtering switches, and
 * a GQ/CNQ threshold. Each field starts null when its option is absent.
 */
package org.tornenex.sv.annotation;

import java.io.File;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;

class VariantsPerSampleAnnotatorArgDoc {
	@Argument(fullName = "sample", shortName="sample",
			doc="Sample(s) or .list file of sample names.  If specified, only the listed samples will be used to evaluate the variants.", required=false)
	private List<String> mSampleArgumentList = null;

	@Argument(fullName = "populationMapFile", shortName="populationMapFile",
			doc="Map file (or files) containing sample to population assignments", required=false)
	private List<File> mPopulationMapFilesArgumentList = null;
    
	/**
	 * The field is typed as String rather than boolean, so it stays null when not given, while its
	 * doc text states true as the default.
	 */
	@Argument(fullName = "filterVariants", shortName = "filterVariants", required = false,
			doc = "True to ignore variants that have been filtered (default true)")
	private String mFilterVariantsArg = null;

	/**
	 * Same String form and null default as the variant filtering switch above.
	 */
	@Argument(fullName = "filterGenotypes", shortName = "filterGenotypes", required = false,
			doc = "True to ignore genotypes that have been filtered (default true)")
	private String mFilterGenotypesArg = null;

	@Argument(fullName = "genotypeQualityThreshold", shortName = "genotypeQualityThreshold", required = false,
			doc = "Ignore genotypes below this genotype quality GQ/CNQ value (default no threshold)")
	private Double mGenotypeQualityThreshold = null;
}
