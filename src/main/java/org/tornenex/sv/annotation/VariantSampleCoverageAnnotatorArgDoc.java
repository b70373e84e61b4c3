/*
 * Declares the optional command-line arguments of a variant sample coverage annotator as annotated
 * fields: sample names or list files, and a CNQ threshold, both null unless supplied.
 */
package org.tornenex.sv.annotation;

import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;

class VariantSampleCoverageAnnotatorArgDoc {
	@Argument(fullName="sample", shortName="sample", required=false,
			doc="Sample(s) or .list file(s) of sample names")
	private List<String> mSampleArgumentList = null;
	@Argument(fullName="genotypeQualityThreshold", shortName="genotypeQualityThreshold", required=false,
			doc="Ignore variant genotypes below this genotype quality (CNQ) value (default no threshold)")
	private Double mGenotypeQualityThreshold = null;
}
