/*
 * Turns each variant's per-sample genotypes into integer copy numbers and summarizes them as INFO
 * attributes and, when enabled, as one report line per variant. Under the CN model the genotype
 * value is used directly; under the GT model the diploid encoding 0..2 maps to copy number 2 minus
 * the encoding. Passing copy numbers are tallied into one combined count map and two maps split by
 * sample ploidy. Those maps yield the min and max copy number, allele count, non-reference and
 * variant sample counts, a DEL/DUP/MIXED category and a distribution string. The sample order in
 * mSamples is fixed on the first variant with genotypes and reused afterwards, and initialize must
 * run before annotate because it builds the variant factory.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.ArrayUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.NumericMap;
import org.tornenex.sv.util.vc.GenotypeUtilities;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Annotates each variant with copy number class statistics computed
 * from its genotypes (copy number or diploid GT genotypes).
 */
@DocumentedGATKFeature(groupName="Variant Annotators")
public class CopyNumberClassAnnotator extends SVAnnotator {
	
	/**
	 * Category stays NA when no genotype passes or no copy number lies outside the reference; DEL
	 * means some sample is below reference, DUP above, and MIXED both.
	 */
	private enum COPYNUMBER_CATEGORY {
		NA,
		DEL,
		DUP,
		MIXED
	};
	
	@ArgumentCollection
	private CopyNumberClassAnnotatorArgDoc mArgDoc = new CopyNumberClassAnnotatorArgDoc();
	/**
	 * Created in initialize; both annotate methods depend on it, so calling them first fails on a
	 * null factory.
	 */
	private GenotypedVariantFactory mVariantFactory = null;
	/**
	 * Null or a value of 1 or less disables the end trimming in computeCopyNumberClass.
	 */
	private Integer mClassifyMinimumObservations = null;
	/**
	 * Genotype index i in a variant's genotype array belongs to mSamples[i]. When no sample list
	 * argument is given, the array is filled from the first variant that has genotypes and then
	 * kept for every later variant.
	 */
	private String[] mSamples = null;
	
	/**
	 * Open the input and report files.
	 */
	@Override
	public void initialize() {
		super.initialize();
		List<String> sampleList = getArguments().getSampleList();
		if(sampleList != null) {
			mSamples = sampleList.toArray(new String[sampleList.size()]);
		}
		// Stored as read; only values above 1 take effect.
		mClassifyMinimumObservations = getArguments().getClassifyMinimumObservations();
		mVariantFactory = new GenotypedVariantFactory();
		mVariantFactory.setFilterGenotypes(getArguments().getFilterGenotypes());
		mVariantFactory.setGenotypeQualityThreshold(getArguments().getGenotypeQualityThreshold());
		
		if(getWriteReport()) {
			// The header is written once here, and writeReportLine must emit its columns in this
			// same order.
			writeReportHeader();
		}
	}	

	@Override
	public Map<String, Object> annotate(VariantContext vc) {
		// Variants without genotypes get neither attributes nor a report line.
		if(!vc.hasGenotypes()) {
			return null;
		}
		CopyNumberClass stats = computeCopyNumberClass(vc);

		if(getWriteReport()) {
			writeReportLine(vc, stats);
		}
		
		// computeCopyNumberClass returns an object on every path, so stats is never null here.
		return createAttributeMap(stats);
	}
	
	/* (non-Javadoc)
	 * @see org.tornenex.sv.annotation.SVAnnotator#annotate(htsjdk.variant.variantcontext.VariantContext, htsjdk.variant.variantcontext.Genotype)
	 */
	@Override
	public Map<String, Object> annotate(VariantContext vc, Genotype genotype) {
	    // Only genotypes that have GT but lack CN are annotated. The unphased encoding goes
	    // through the GT model, so encoding 0 gives CN 2 and encoding 2 gives CN 0. A negative
	    // encoding passes through as a negative CN, and an encoding above 2 throws.
	    if(!genotype.hasAnyAttribute("CN") && genotype.hasAnyAttribute("GT")) {
	        // Annotate the CN for genotypes with a GT field but no CN field.
	        int cn = getCopyNumber(vc, VariantGenotypeModel.GT, mVariantFactory.getUnphasedEncoding(genotype));
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("CN", cn);
	        map.put("CNQ", GenotypeUtilities.getGenotypeQuality(genotype));
	        return map;
	    }
        return null;
    }
	
	@Override
	public List<VCFHeaderLine> getDescriptions() { 
		// Each key declared here must match a key put in createAttributeMap, and every one holds a
		// single value.
		return Arrays.asList((VCFHeaderLine)
				new VCFInfoHeaderLine("GSCALLRATE", 1, VCFHeaderLineType.Float, "Call rate"),
				new VCFInfoHeaderLine("GSCNMIN", 1, VCFHeaderLineType.Integer, "Min copy number"),
				new VCFInfoHeaderLine("GSCNMAX", 1, VCFHeaderLineType.Integer, "Max copy number"),
				new VCFInfoHeaderLine("GSCNALLELES", 1, VCFHeaderLineType.Integer, "Allele count"),
				new VCFInfoHeaderLine("GSNNONREF", 1, VCFHeaderLineType.Integer, "Non reference sample count"),
				new VCFInfoHeaderLine("GSNVARIANT", 1, VCFHeaderLineType.Integer, "Variant sample count"),
				new VCFInfoHeaderLine("GSCNCATEGORY", 1, VCFHeaderLineType.String, "Copy number category"),
				new VCFInfoHeaderLine("GSCNDIST", 1, VCFHeaderLineType.String, "Copy number distribution")
		);       
	}
	
	private void writeReportHeader() {
		StringBuilder builder = new StringBuilder();
		addField(builder, "ID");
		addField(builder, "CALLRATE");
		addField(builder, "CNMIN");
		addField(builder, "CNMAX");
		addField(builder, "CNALLELES");
		addField(builder, "NNONREF");
		addField(builder, "NVARIANT");
		addField(builder, "CNCATEGORY");
		addField(builder, "CNDIST");
		getReportWriter().println(builder.toString());
	}
	
	private void writeReportLine(VariantContext vc, CopyNumberClass stats) {
		StringBuilder builder = new StringBuilder();
		addField(builder, vc.getID());

		// Keeps the column count equal to the header's eight statistic columns.
		if(stats == null) {
			addField(builder, "NA");
			addField(builder, "NA");
			addField(builder, "NA");
			addField(builder, "NA");
			addField(builder, "NA");
			addField(builder, "NA");
			addField(builder, "NA");
			addField(builder, "NA");
		}
		else {
			addField(builder, formatDouble("%1.3f", stats.getCallRate()));
			addField(builder, formatCN(stats.getMinimumCopyNumber()));
			addField(builder, formatCN(stats.getMaximumCopyNumber()));
			addField(builder, stats.getCopyNumberAlleleCount());
			addField(builder, stats.getNonReferenceSampleCount());
			addField(builder, stats.getVariantSampleCount());
			addField(builder, stats.getCopyNumberCategory());
			addField(builder, formatString(stats.getCopyNumberDistributionString()));
		}
		getReportWriter().println(builder.toString());
	}
	
	private Map<String, Object> createAttributeMap(CopyNumberClass stats) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Call rate is stored as a three-decimal string, and min and max go through formatCN, so
		// the -1 left when nothing passes becomes "NA".
		map.put("GSCALLRATE", formatDouble("%1.3f", stats.getCallRate()));
		map.put("GSCNMIN", formatCN(stats.getMinimumCopyNumber()));
		map.put("GSCNMAX", formatCN(stats.getMaximumCopyNumber()));
		map.put("GSCNALLELES", stats.getCopyNumberAlleleCount());
		map.put("GSNNONREF", stats.getNonReferenceSampleCount());
		map.put("GSNVARIANT", stats.getVariantSampleCount());
		map.put("GSCNCATEGORY", stats.getCopyNumberCategory());
		map.put("GSCNDIST", formatString(stats.getCopyNumberDistributionString()));
		
		return map;
	}
	
	/**
	 * A negative value is the sentinel for no passing copy number.
	 */
	private String formatCN(int cn) {
		return cn < 0 ? "NA" : Integer.toString(cn);
	}
	
	private CopyNumberClass computeCopyNumberClass(VariantContext vc) {
		int ngts = 0;
		int npass = 0;
		int mincn = -1;
		int maxcn = -1;
		int nAlleles = 0;
		int nVariant = 0;
		int nNonRef = 0;
		COPYNUMBER_CATEGORY category = COPYNUMBER_CATEGORY.NA;
		int[] distribution = null;
		
		// This early return repeats the check in annotate, so the method gives a result even when
		// called directly.
		if(!vc.hasGenotypes()) {
			return new CopyNumberClass(ngts, npass, mincn, maxcn, nAlleles, nNonRef, nVariant, category, distribution);			
		}
		
		// Sample order is taken once, on the first variant with genotypes, and rejected if a name
		// repeats.
		if(mSamples == null) {
			mSamples = mVariantFactory.getSamples(vc);
			if(containsDuplicates(mSamples)) {
				throw new ArgumentException("VCF file contains duplicate samples");
			}
		}
		
		// Each map counts samples per copy number: cnMapCombined holds every passing sample, while
		// the ploidy maps split them so that reference levels can differ by ploidy.
		Map<Integer, Integer> cnMapPloidy1 = new HashMap<Integer, Integer>();
		Map<Integer, Integer> cnMapPloidy2 = new HashMap<Integer, Integer>();
		Map<Integer, Integer> cnMapCombined = new HashMap<Integer, Integer>();
		GenotypedVariant variant = mVariantFactory.createVariant(vc, mSamples);
		VariantGenotypeModel gtModel = variant.getGenotypeModel();
		if(gtModel != null) {
			byte[] genotypes = variant.getGenotypes();
			for(int i = 0; i < genotypes.length; i++) {
	            ngts++;
	            int gt = genotypes[i];
                int cn = getCopyNumber(vc, gtModel, gt);
				// A negative copy number marks a missing call; it counts toward ngts but not
				// npass, which lowers the call rate.
				if(cn >= 0) {
	                npass++;
	                NumericMap.add(cnMapCombined, cn, 1);
	                if(mincn < 0 || cn < mincn) {
	                    mincn = cn;
	                }
	                if(maxcn < 0 || cn > maxcn) {
	                    maxcn = cn;
	                }
	                
	                int ploidy = getSamplePloidy(vc, mSamples[i]);
	                // An unknown (negative) ploidy is treated as diploid, and ploidy 0 is grouped
	                // with haploid samples; any other ploidy throws.
	                if(ploidy < 0 || ploidy == 2) {
	                    NumericMap.add(cnMapPloidy2, cn, 1);
	                }
	                else if(ploidy == 1 || ploidy == 0) {
	                    NumericMap.add(cnMapPloidy1, cn, 1);
	                }
	                else {
	                    throw new RuntimeException("Not implemented: support for non-diploid organisms");
	                }
	            }
	        }
		}

        // On this path mincn and maxcn stay -1, the distribution stays null and the category stays
        // NA.
        if(npass == 0) {
            // Return early if no genotypes passed.
            return new CopyNumberClass(ngts, npass, mincn, maxcn, nAlleles, nNonRef, nVariant, category, distribution);
        }
        // Populate the count map with zeroes.
        for(int cn = 0; cn <= maxcn; cn++) {
            // Filling every copy number from 0 to maxcn keeps the distribution contiguous and
            // stops the trimming loops from reading null. For example, counts {2:5, 4:1} gain 0:0,
            // 1:0 and 3:0.
            if(cnMapCombined.get(cn) == null) {
                cnMapCombined.put(cn, 0);
            }
        }
        // Example with a minimum of 3 and counts {1:1, 2:10, 3:2}: class 1 is zeroed and mincn
        // becomes 2, then class 3 is removed and maxcn becomes 2, giving the distribution 0,0,10.
        // Low classes are zeroed rather than removed so that indexes still equal copy numbers, and
        // ngts and npass are left unchanged.
        if(mClassifyMinimumObservations != null && mClassifyMinimumObservations > 1) {
            // Trim classes with fewer than mClassifyMinimumObservations members from both ends.
            while(mincn <= maxcn && cnMapCombined.get(mincn) < mClassifyMinimumObservations) {
                cnMapCombined.put(mincn, 0);
                cnMapPloidy1.remove(mincn);
                cnMapPloidy2.remove(mincn);
                mincn++;
            }
            while(mincn <= maxcn && cnMapCombined.get(maxcn) < mClassifyMinimumObservations) {
                cnMapCombined.remove(maxcn);
                cnMapPloidy1.remove(maxcn);
                cnMapPloidy2.remove(maxcn);
                maxcn--;
            }
        }
        // Generate the copy number distribution.
        List<Integer> distributionList = new ArrayList<Integer>();
        // Position i in the distribution is the count of samples with copy number i.
        for(int cn = 0; cn <= maxcn; cn++) {
            int count = cnMapCombined.get(cn);
            distributionList.add(count);
        }
        distribution = ArrayUtilities.toIntArray(distributionList);
		
        // The reference level is multiplicity for haploid samples and twice that for diploid
        // samples; with multiplicity 1, a diploid CN of 2 counts as reference.
        int multiplicity = VariantContextUtilities.getReferenceCopyNumber(vc);
        int nNonRefPloidy1 = countNonRefSamples(cnMapPloidy1, 1 * multiplicity);
        int nNonRefPloidy2 = countNonRefSamples(cnMapPloidy2, 2 * multiplicity);
        nNonRef = nNonRefPloidy1 + nNonRefPloidy2;
        
        // Samples outside the most common copy number of each ploidy group, e.g. {2:90, 1:8, 3:2}
        // gives 10.
        int nVariantPloidy1 = countVariantSamples(cnMapPloidy1);
        int nVariantPloidy2 = countVariantSamples(cnMapPloidy2);
        nVariant = nVariantPloidy1 + nVariantPloidy2;
        
        // Ex: Diploid region deleted to one copy on chrX in all males (ploidy 1), and CN=0 in one female.
        // Here, ploidy-1 copy numbers {0,1} and ploidy-2 copy numbers {0}. 
        int minAllele = 0;
        int maxAllele = 0;
        // Diploid copy numbers are turned into per-copy alleles by halving, rounding the minimum
        // down and the maximum up. For the chrX example, min(0, 0/2) = 0 and max(1, (0+1)/2) = 1,
        // so nAlleles = 2. An empty group returns -1 and is skipped, and if both groups are empty
        // nAlleles is 1.
        int minCNPloidy1 = getMinCopyNumber(cnMapPloidy1);
        int minCNPloidy2 = getMinCopyNumber(cnMapPloidy2);
        int maxCNPloidy1 = getMaxCopyNumber(cnMapPloidy1);
        int maxCNPloidy2 = getMaxCopyNumber(cnMapPloidy2);
        
        if(minCNPloidy1 >= 0 && minCNPloidy2 >= 0) {
            minAllele = StrictMath.min(minCNPloidy1, minCNPloidy2 / 2);
        }
        else if(minCNPloidy2 >= 0) {
            minAllele = minCNPloidy2 / 2;
        }
        else if(minCNPloidy1 >= 0) {
            minAllele = minCNPloidy1;
        }

        if(maxCNPloidy1 >= 0 && maxCNPloidy2 >= 0) {
            maxAllele = StrictMath.max(maxCNPloidy1, (maxCNPloidy2+1)/2);
        }
        else if(maxCNPloidy2 >= 0) {
            maxAllele = (maxCNPloidy2+1) / 2;
        }
        else if(maxCNPloidy1 >= 0) {
            maxAllele = maxCNPloidy1;
        }
        nAlleles = maxAllele - minAllele + 1;
        
        boolean hasDeleted = false;
        boolean hasDuplicated = false;
        // A group counts as deleted when its lowest copy number is below its reference, and as
        // duplicated when its highest is above it. An empty group's -1 never triggers duplication
        // for a non-negative multiplicity.
        if((minCNPloidy1 >= 0 && minCNPloidy1 < multiplicity) || 
           (minCNPloidy2 >= 0 && minCNPloidy2 < 2*multiplicity)) {
            hasDeleted = true;
        }
        if(maxCNPloidy1 > multiplicity || maxCNPloidy2 > 2*multiplicity) {
            hasDuplicated = true;
        }
        
        if(hasDeleted && hasDuplicated) {
            category = COPYNUMBER_CATEGORY.MIXED;
        }
        else if(hasDeleted) {
            category = COPYNUMBER_CATEGORY.DEL;
        }
        else if(hasDuplicated) {
            category = COPYNUMBER_CATEGORY.DUP;
        }
        
		return new CopyNumberClass(ngts, npass, mincn, maxcn, nAlleles, nNonRef, nVariant, category, distribution);
	}
	
	/**
	 * Returns the copy number for one encoded genotype, with a negative result meaning no call.
	 * Under CN the value is returned as is; under GT, 0, 1 and 2 map to 2, 1 and 0. Any other
	 * model throws.
	 */
	private int getCopyNumber(VariantContext vc, VariantGenotypeModel gtModel, int gt) {
	    int cn = -1;
	    if(gtModel == VariantGenotypeModel.CN) {
	        cn = gt;
        }
        else if(gtModel == VariantGenotypeModel.GT) {
            // Negative (unavailable) genotypes are passed through unchanged.
            cn = gt;
            if(gt >= 0 && gt <= 2) {
                // Diploid genotype.
                cn = 2 - gt;
            }
            else if(gt > 2) {
                // Multiallelic genotype.
                throw new RuntimeException("Invalid genotype: " + gt);
            }
        }
        else {
            throw new RuntimeException("Unknown genotype model for variant: " + vc.getID());
        }
	    return cn;
	}
	
	/* 
	 * Counts the samples whose copy number differs from the reference copy number.
	 * 
	 * @param cnMap
	 * @param refCN
	*/
	private int countNonRefSamples(Map<Integer, Integer> cnMap, int refCN) {
	    // Example: refCN 2 and {1:3, 2:50, 3:1} gives 4.
	    int count = 0;
	    for(Map.Entry<Integer, Integer> entry : cnMap.entrySet()) {
	        int cn = entry.getKey();
	        if(cn != refCN) {
	            count += entry.getValue();
	        }
	    }
	    return count;
	}
	
	/* 
	 * <pre>
	 * nSamples = sum(counts) - max(counts)
	 * </pre>
	 * 
	 * @param cnMap
	 */
	private int countVariantSamples(Map<Integer, Integer> cnMap) {
	    // On a tie for the largest count, only one class is treated as the top, and an empty map
	    // gives 0.
	    int topcn_count = 0;
	    int total_count = 0;
	    for(Map.Entry<Integer, Integer> entry : cnMap.entrySet()) {
	        int cn = entry.getKey();
	        int count = entry.getValue();
	        total_count += count;
            if(count > topcn_count) {
                topcn_count = count;
            }
	    }
	    return total_count - topcn_count;
	}
	
	/**
	 * Returns -1 for an empty map; keys are never negative, because only copy numbers of 0 or more
	 * are added.
	 */
	private int getMinCopyNumber(Map<Integer, Integer> cnMap) {
	    int result = -1;
	    for(Integer cn : cnMap.keySet()) {
	        if (result < 0 || cn < result) {
                result = cn;
	        }
	    }
	    return result;
	}
	
	/**
	 * Returns -1 for an empty map, the same sentinel that the category and allele logic test for.
	 */
	private int getMaxCopyNumber(Map<Integer, Integer> cnMap) {
	    int result = -1;
	    for(Integer cn : cnMap.keySet()) {
	        if (result < 0 || cn > result) {
                result = cn;
	        }
	    }
	    return result;
	}
	
	private int getSamplePloidy(VariantContext vc, String sample) {
        int ploidy = PloidyMap.DEFAULT_PLOIDY;
        // Without both a ploidy map and a gender map, every sample gets the default ploidy.
        if(getPloidyMap() != null && getGenderMap() != null) {
            GenomeInterval interval = getVariantInterval(vc);
            Gender gender = getGenderMap().getGender(sample);
            ploidy = getPloidyMap().getIntegerPloidy(interval, gender);
        }
        return ploidy;
	}
	
	/**
	 * Return true if the specified array contains duplicate entries.
	 * @param array
	 * @return
	 */
	private boolean containsDuplicates(String[] array) {
		// Duplicates collapse in the set, so a smaller set means a repeated name.
		Set<String> set = new HashSet<String>(Arrays.asList(array));
		return set.size() < array.length;
	}
	
	/**
	 * Holds the summary values for one variant as computed; the getters only read the stored
	 * fields.
	 */
	static class CopyNumberClass {
	    private int mGenotypeCount;
		private int mGenotypePassCount;
		private int mMinimumCopyNumber;
		private int mMaximumCopyNumber;
		private int mCopyNumberAlleleCount;
		private int mNonReferenceSampleCount;
		private int mVariantSampleCount;
		private COPYNUMBER_CATEGORY mCopyNumberCategory;
		private int[] mCopyNumberDistribution;
		private String mCopyNumberDistributionString;

		private CopyNumberClass(int nGenotypes, int nPass, int mincn, int maxcn, int nAlleles, int nNonReference, int nVariant, COPYNUMBER_CATEGORY copyNumberCategory, int[] distribution) {
		    mGenotypeCount = nGenotypes;
			mGenotypePassCount = nPass;
			mMinimumCopyNumber = mincn;
			mMaximumCopyNumber = maxcn;
			mCopyNumberAlleleCount = nAlleles;
			mNonReferenceSampleCount = nNonReference;
			mVariantSampleCount= nVariant;
			mCopyNumberCategory = copyNumberCategory;
			mCopyNumberDistribution = distribution;
		}
		
		public int getGenotypeCount() {
		    return mGenotypeCount;
		}
		
		public int getGenotypePassCount() {
			return mGenotypePassCount;
		}
		
		public int getMinimumCopyNumber() {
			return mMinimumCopyNumber;
		}
		
		public int getMaximumCopyNumber() {
			return mMaximumCopyNumber;
		}
		
		public int getCopyNumberAlleleCount() {
		    return mCopyNumberAlleleCount;
		}
		
		public int getNonReferenceSampleCount() {
		    return mNonReferenceSampleCount;
		}
		
		public int getVariantSampleCount() {
            return mVariantSampleCount;
        }
		
		public COPYNUMBER_CATEGORY getCopyNumberCategory() {
		    return mCopyNumberCategory;
		}
		
		public int[] getCopyNumberDistribution() {
		    return mCopyNumberDistribution;
		}
		
		/**
		 * The distribution is joined with commas, e.g. [0,0,10] becomes "0,0,10"; it is null when
		 * no genotype passed.
		 */
		public String getCopyNumberDistributionString() {
            if(mCopyNumberDistribution == null) {
                return null;
            }
		    StringBuilder builder = new StringBuilder();
		    for(int i = 0; i < mCopyNumberDistribution.length; i++) {
		        if(i > 0) {
                    builder.append(',');
		        }
		        builder.append(mCopyNumberDistribution[i]);
		    }
		    return builder.toString();
		}
		        		
		/**
		 * Passing calls over all genotypes, e.g. 95 of 100 gives 0.95; NaN when there are no
		 * genotypes, which avoids division by zero.
		 */
		public double getCallRate() {
	        if(mGenotypeCount == 0) {
	            return Double.NaN;
	        }
			return (double)mGenotypePassCount / mGenotypeCount; 
		}
	}
}
