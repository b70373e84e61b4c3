/*
 * Scores each variant by how well read depth supports its non-reference copy-number calls: for
 * every selected sample whose called copy number differs from its expected ploidy, the score is
 * the expected read depth over the interval divided by that copy number. The highest score becomes
 * GSCNQUAL and the median-position score becomes GSCNQUAL_50, and both are returned as INFO
 * attributes and can also be written as a report line. initialize must run before annotate,
 * because it builds the sample filter and the read-depth model that annotate relies on, and it
 * writes the report header.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.sv.genotyping.ReadDepthAlgorithm;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.GenotypeUtilities;

public class VariantSampleCoverageAnnotator extends SVAnnotator {
	@ArgumentCollection
	private VariantSampleCoverageAnnotatorArgDoc mArgDoc = new VariantSampleCoverageAnnotatorArgDoc();

	/**
	 * Null means no quality filter; otherwise calls whose copy-number quality is missing or below
	 * this value are skipped.
	 */
	private Double mGenotypeQualityThreshold = null;
	/**
	 * Null means every genotype in the variant is scored.
	 */
	private Set<String> mSampleSet = null;
	private ReadDepthAlgorithm mReadDepthAlgorithm;

	@Override
	public void initialize() {
		super.initialize();

		mGenotypeQualityThreshold = getArguments().getGenotypeQualityThreshold();

		if (getSampleList() != null)
			mSampleSet = new HashSet<String>(getSampleList());

		// Built once and reused for every variant and sample, so the depth model is configured
		// only once per run.
		mReadDepthAlgorithm = createReadDepthAlgorithm();

		if (getWriteReport())
			writeReportHeader();
	}

	@Override
	public List<VCFHeaderLine> getDescriptions() {
		return Arrays.asList(
				new VCFInfoHeaderLine("GSCNQUAL", 1, VCFHeaderLineType.Float, "CN Quality score based on the max variant sample"),
				new VCFInfoHeaderLine("GSCNQUAL_50", 1, VCFHeaderLineType.Float, "CN Quality score based on the 50% of variant samples")
				);
	}

	public void writeReportHeader() {
		StringBuilder builder = new StringBuilder();
		addField(builder, "ID");
		addField(builder, "GSCNQUAL");
		addField(builder, "GSCNQUAL_50");
		getReportWriter().println(builder.toString());
	}

	@Override
	public Map<String, Object> annotate(VariantContext vc) {
		List<Double> qualityScores = new ArrayList<Double>();
		// Samples with no copy number, a failed quality check or a reference-level call return
		// null and are left out, so the list can be empty.
		for (Genotype gt : vc.getGenotypes()) {
			String sample = gt.getSampleName();
			if (mSampleSet != null && !mSampleSet.contains(sample))
				continue;

			Double score = computeQualityScore(vc, gt);
			if (score != null)
				qualityScores.add(score);
		}

		Double cnQual = null;
		Double cnQual_50 = null;
		if (qualityScores.size() > 0) {
			Collections.sort(qualityScores);

			// The list is sorted ascending, so the last entry is the maximum.
			int index = qualityScores.size()-1;
			cnQual = qualityScores.get(index);

			// For four scores this picks index 2, the upper of the two middle values; for one
			// score it picks index 0, so both attributes are the same.
			index = (int)Math.floor(0.5 * qualityScores.size());
			cnQual_50 = qualityScores.get(index);
		}		

		if (getWriteReport())
			writeReportLine(vc, cnQual, cnQual_50);

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("GSCNQUAL", formatDouble("%.2f", cnQual));
		map.put("GSCNQUAL_50", formatDouble("%.2f", cnQual_50));
		return map;
	}

	private ReadDepthAlgorithm createReadDepthAlgorithm() {
		ReadDepthAlgorithm algorithm = new ReadDepthAlgorithm();
		algorithm.setFragmentsPerBaseMap(getMetaData().getFragmentsPerBaseMap());
		algorithm.setReferenceSequenceFile(getReferenceFile());
		algorithm.setGCProfileMap(getMetaData().getGCProfileMap());
		algorithm.setExcludedReadGroups(getMetaData().getExcludedReadGroups());
		algorithm.initialize();
		return algorithm;
	}

	private Double computeQualityScore(VariantContext vc, Genotype gt) {
		Integer copyNumber = GenotypeUtilities.getCopyNumber(gt);
		if (copyNumber == null)
			return null;

		// check genotype quality as needed
		if (mGenotypeQualityThreshold != null) {
			Double cnQual = GenotypeUtilities.getCopyNumberQuality(gt);
			if (cnQual == null || cnQual < mGenotypeQualityThreshold)
				return null;
		}

		// determine ploidy of the call (default: 2)
		int expectedCopyNumber = PloidyMap.DEFAULT_PLOIDY;
		// Ploidy is looked up only when both maps are present; a negative ploidy from the map
		// leaves the default in place.
		if (getPloidyMap() != null && getGenderMap() != null) {
			GenomeInterval interval = getVariantInterval(vc);
			Gender gender = getGenderMap().getGender(gt.getSampleName());

			int ploidy = getPloidyMap().getIntegerPloidy(interval, gender);
			if (ploidy >= 0)
				expectedCopyNumber = ploidy;
		}
		
		// no score if this is not a variant
		if (copyNumber == expectedCopyNumber)
			return null;

		// determine quality score: expected/actual copy number ratio
		Double denom;
		// Avoids dividing by zero for a zero-copy call: with an expected depth of 30, copy number
		// 0 scores 60, copy number 1 scores 30 and copy number 3 scores 10.
		if (copyNumber == 0)
			denom = 0.5;
		else
			denom = 1.0 * copyNumber;
		
		double expectedDepth = mReadDepthAlgorithm.getExpectedDepth(getVariantInterval(vc), gt.getSampleName(), getArguments().getGenomeMask());
		return expectedDepth / denom;
	}

	/**
	 * The columns follow the order written by writeReportHeader.
	 */
	private void writeReportLine(VariantContext vc, Double cnQual, Double cnQual_50) {
		PrintWriter writer = getReportWriter();
		String line = String.format("%s\t%s\t%s", vc.getID(),
				formatDouble("%.2f", cnQual), formatDouble("%.2f", cnQual_50));
		writer.println(line);
	}
}
