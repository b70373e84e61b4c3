/*
 * Counts, across all variants seen, how many variants each sample carries and how many of those it
 * carries alone (singletons), then writes a per-sample table when traversal ends. annotate only
 * updates the two shared count maps and always returns null, so it adds no attributes to the
 * variant. For variants with genotypes, a sample counts when its call passes the filter and
 * quality checks and is non-reference, or, for no-calls, when its copy number differs from its
 * expected ploidy. For variants without genotypes, the samples listed in the GSSAMPLES attribute
 * are counted. initialize must run first, because it creates the maps that annotate and
 * onTraversalDone read.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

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
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.NumericMap;
import org.tornenex.sv.util.Unchecked;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextUtilities;

@DocumentedGATKFeature(groupName = "Variant Annotators")
public class VariantsPerSampleAnnotator extends SVAnnotator {
	@ArgumentCollection
	private VariantsPerSampleAnnotatorArgDoc mArgDoc = new VariantsPerSampleAnnotatorArgDoc();

	private boolean mFilterVariants = false;
	private boolean mFilterGenotypes = false;
	private Double mGenotypeQualityThreshold = null;
	private Set<String> mSampleSet = null;
	/**
	 * Keyed by sample name and filled across calls to annotate; its keys also supply the report
	 * rows when no sample list is given.
	 */
	private Map<String,Integer> mVariantCounts = null;
	private Map<String,Integer> mSingletonCounts = null;

	@Override
	public void initialize() {
		super.initialize();

		mFilterVariants = getArguments().getFilterVariants();
		mFilterGenotypes = getArguments().getFilterGenotypes();
		mGenotypeQualityThreshold = getArguments().getGenotypeQualityThreshold();

		mVariantCounts = new HashMap<String,Integer>();
		mSingletonCounts = new HashMap<String, Integer>();

		if (getSampleList() != null)
			mSampleSet = new HashSet<String>(getSampleList());
	}

	@Override
	public Map<String, Object> annotate(VariantContext vc) {
		// Filtered variants are skipped only when variant filtering is enabled.
		if (mFilterVariants && vc.isFiltered())
			return null;

		if (vc.hasGenotypes()) {
			// Seeds every sample with zero on the first genotyped variant, so samples that never
			// carry a variant still appear in the report.
			if (mVariantCounts.isEmpty()) {
				List<String> sampleList = getSampleList();
				if (sampleList == null)
					sampleList = VariantContextUtilities.getSampleList(vc);

				for (String sample : sampleList) {
					mVariantCounts.put(sample, 0);
					mSingletonCounts.put(sample, 0);
				}
			}

			int variantSampleCount = 0;
			String singletonSample = null;
			for (Genotype gt : vc.getGenotypes()) {
				String sample = gt.getSampleName();
				if (mSampleSet != null && !mSampleSet.contains(sample))
					continue;
				if (!hasVariantGenotype(sample, vc, gt))
					continue;

				NumericMap.add(mVariantCounts, sample, 1);
				++variantSampleCount;
				// Holds the only carrier so far and is cleared once a second carrier appears: with
				// carriers A and B it is A after A, then null after B, so nothing is counted as a
				// singleton.
				singletonSample = variantSampleCount == 1 ? sample : null;
			}
			if (variantSampleCount == 1)
				NumericMap.add(mSingletonCounts, singletonSample, 1);
		} else {
			List<String> discoverySamples = getDiscoverySamples(vc);
			if (discoverySamples != null) {
				// add counts per sample to the map
				for (String sample : discoverySamples) {
					if (mSampleSet != null && !mSampleSet.contains(sample))
						continue;
					NumericMap.add(mVariantCounts, sample, 1);
				}
				
				// add count for singleton sample
				if (discoverySamples.size() == 1)
					NumericMap.add(mSingletonCounts, discoverySamples.get(0), 1);
			}
		}

		return null;
	}

	@Override
	public void onTraversalDone() {
		if (getWriteReport()) {
			List<String> sampleList = getReportSampleList();
			Map<String, String> populationMap = getSampleToPopulationMap();

			PrintWriter writer = getReportWriter();
			String header = "SAMPLE";
			// The population column is written only when a sample-to-population map is present,
			// and the data rows follow the same layout.
			if (populationMap != null)
				header += "\tPOPULATION";
			header += "\tVARIANTS";
			header += "\tSINGLETONS";
			writer.println(header);

			// Samples with no entry in either map are reported with a count of 0.
			for (String sample : sampleList) {
				Integer variantCount = mVariantCounts.get(sample);
				if (variantCount == null)
					variantCount = 0;
				Integer singletonCount = mSingletonCounts.get(sample);
				if (singletonCount == null)
					singletonCount = 0;

				String line = sample;
				if (populationMap != null)
					line += "\t" + formatString(populationMap.get(sample));
				line += "\t" + variantCount;
				line += "\t" + singletonCount;
				writer.println(line);
			}
		}
	}

	/**
	 * Uses the given sample list in its own order; otherwise it uses the counted samples, sorted
	 * by name.
	 */
	public List<String> getReportSampleList() {
		List<String> sampleList = getSampleList();
        if (sampleList == null) {
        	sampleList = new ArrayList<String>(mVariantCounts.keySet());
        	Collections.sort(sampleList);
        }
        return sampleList;
	}

	private boolean hasVariantGenotype(String sample, VariantContext vc, Genotype gt) {
		if (mFilterGenotypes && gt.isFiltered())
			return false;
		// No-call genotypes have no alleles to test, so they are judged by copy number instead,
		// and that path applies its own copy-number quality check.
		if (gt.isNoCall())
			return hasVariantCopyNumber(sample, vc, gt);
		if (mGenotypeQualityThreshold != null) {
			Double gtQual = GenotypeUtilities.getGenotypeQuality(gt);
			if (gtQual == null || gtQual < mGenotypeQualityThreshold)
				return false;
		}

		return !gt.isHomRef();
	}

	private boolean hasVariantCopyNumber(String sample, VariantContext vc, Genotype gt) {
		Integer copyNumber = GenotypeUtilities.getCopyNumber(gt);
		if (copyNumber == null)
			return false;

		// check genotype quality as needed
		if (mGenotypeQualityThreshold != null) {
			Double cnQual = GenotypeUtilities.getCopyNumberQuality(gt);
			if (cnQual == null || cnQual < mGenotypeQualityThreshold)
				return false;
		}

		// determine ploidy of the call (default: 2)
		int expectedCopyNumber = PloidyMap.DEFAULT_PLOIDY;
		if (getPloidyMap() != null && getGenderMap() != null) {
			GenomeInterval interval = getVariantInterval(vc);
			Gender gender = getGenderMap().getGender(sample);
			
			// ignore samples without a gender where the ploidy map has no gender-independent ploidy
			if (gender == Gender.NONE && Double.isNaN(getPloidyMap().getPloidy(interval, null)))
				return false;

			int ploidy = getPloidyMap().getIntegerPloidy(interval, gender);
			if (ploidy >= 0)
				expectedCopyNumber = ploidy;
		}
		// A sample whose copy number equals its expected ploidy is not counted as a variant
		// carrier.
		return copyNumber != expectedCopyNumber;
	}

	private List<String> getDiscoverySamples(VariantContext vc) {
		List<String> sampleList = toStringList(vc.getAttribute("GSSAMPLES"));
		if (sampleList != null)
			sampleList = new ArrayList<String>(new HashSet<String>(sampleList));
		return sampleList;
	}

	/**
	 * A single string becomes a one-element list, a list is passed through without checking its
	 * element types, and any other value type throws.
	 */
	private List<String> toStringList(Object value) {
		if (value == null)
			return null;
		if (value instanceof String)
			return Arrays.asList((String)value);
		if (value instanceof List<?>)
			return Unchecked.cast(value);
		throw new RuntimeException("Unexpected value type: " + value);
	}
}
