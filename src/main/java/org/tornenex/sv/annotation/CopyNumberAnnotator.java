package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Computes the normalized copy number for each sample.
 */
public class CopyNumberAnnotator extends SVAnnotator {
	/**
	 * Column names of the count file header; the first column is skipped when samples are taken
	 * from it.
	 */
	private String[] mAuxFileHeader = null;
	private AuxFileReader mGMMReader = null;
	private AuxFileReader mCountReader = null;
	private AuxFileReader mExpectedReader = null;
	private List<String> mSampleList = null;
	private Map<String, Integer> mSampleIndexMap = null;
	
	/**
	 * Open the input count and fit files and write the report header.
	 */
	@Override
	public void initialize() {
		super.initialize();
		String auxFilePrefix = getArguments().getAuxFilePrefix();
		if(auxFilePrefix == null) {
			throw new ArgumentException("Required argument -auxFilePrefix not found.");
		}
		mGMMReader = new AuxFileReader(auxFilePrefix, ".gmm.dat");
		mCountReader = new AuxFileReader(auxFilePrefix, ".counts.dat");
		mExpectedReader = new AuxFileReader(auxFilePrefix, ".expected.dat");
		mSampleList = getArguments().getSampleList();

		// Determine the sample list.
		if(mSampleList == null) {
			// With no sample list argument, samples are reported in count-file column order.
			mSampleList = getSampleList(mCountReader);
		}
		// The map is always built from the count file header, even when the sample list comes from
		// the arguments, because coverage values follow that file's column order.
		mSampleIndexMap = computeSampleIndexMap(mCountReader);
		
		if(getWriteReport()) {
			writeReportHeader();
		}
	}
	
	/**
	 * Close the input and output files.
	 */
	@Override
	public void close() {
		closeAuxFileReader(mGMMReader);
		closeAuxFileReader(mCountReader);
		closeAuxFileReader(mExpectedReader);
		super.close();
	}
	
	@Override
	public Map<String, Object> annotate(VariantContext vc) {
		if(!vc.hasGenotypes()) {
			// Events without genotypes get no report line.
			return null;
		}
		CopyNumberStats stats = computeCopyNumberStats(vc, mSampleList);

		if(getWriteReport()) {
			writeReportLine(vc, stats);
		}
		// No VCF attributes are added; results go only to the report.
		return null;
	}
	
	@Override
	public List<VCFHeaderLine> getDescriptions() {
		return null;
	}
	
	/**
	 * Writes the report file header.
	 */
	public void writeReportHeader() {
		StringBuilder builder = new StringBuilder();
		addField(builder, "ID");
		addField(builder, "CHROM");
		addField(builder, "POS");
		addField(builder, "END");
		addField(builder, "GSM1");

		for(String sample : mSampleList) {
			addField(builder, sample);
		}
		getReportWriter().println(builder.toString());
	}
	
	/**
	 * Writes a new report line.
	 * 
	 * @param vc
	 */
	public void writeReportLine(VariantContext vc, CopyNumberStats stats) {
		// Each report line has four interval fields, M1, then one value per sample, in the same
		// order as the header.
		GenomeInterval interval = VariantContextUtilities.getInterval(vc);
		StringBuilder builder = new StringBuilder();
		addField(builder, vc.getID());
		addField(builder, interval.getSequenceName());
		addField(builder, interval.getStart());
		addField(builder, interval.getEnd());

		if(stats == null) {
			addField(builder, "NA");
			for(String sample : mSampleList) {
				addField(builder, "NA");
			}
		}
		else {
			addField(builder, stats.getM1());
			int index = 0;
			for(String sample : mSampleList) {
				addField(builder, formatDouble("%1.3f", stats.getCopyNumber(index++)));			
			}
		}
		
		getReportWriter().println(builder.toString());
	}
	
	/**
	 * Computes the M1 value and the normalized coverage for the event and returns 
	 * the results as a CopyNumberStats object.
	 * 
	 * @param vc
	 * @param sampleList
	 * @return
	 */
	private CopyNumberStats computeCopyNumberStats(VariantContext vc, List<String> sampleList) {
		String id = vc.getID();

		// Get lines from GMM, count and expected files matching the event. 
		String[] gmmFields = mGMMReader.getInputLine(id);
		String[] countFields = mCountReader.getInputLine(id);
		String[] expectedFields = mExpectedReader.getInputLine(id);
		
		// Every event must be present in all three aux files, or the whole run stops.
		if(gmmFields == null || countFields == null || expectedFields == null) {
			throw new RuntimeException("Missing data found for event " + id + " in aux data files");
		}
		
		double m1 = getM1(gmmFields);
		double[] coverage = AuxFileUtilities.computeCoverage(countFields, expectedFields);
		// Reorders the coverage to mSampleList order. Samples absent from the count file get NaN.
		coverage = subsetCoverage(coverage, mSampleList);
		
		// Avoid division by zero or negative M1 values: the copy numbers are then unknown.
		if(!Double.isNaN(m1) && m1 > 0) {
			for(int i = 0; i < coverage.length; i++) {
				coverage[i] /= m1;
			}
		}
		else {
			Arrays.fill(coverage, Double.NaN);
		}
		return new CopyNumberStats(m1, coverage);
	}
	
	private List<String> getSampleList(AuxFileReader reader) {
		String[] header = reader.getFileHeader();
		List<String> sampleList = new ArrayList<String>(header.length);

		for(int i = 1; i < header.length; i++) {
			sampleList.add(header[i]);
		}
		return sampleList;
	}
	
	private double[] subsetCoverage(double[] coverage, List<String> subsetSampleList) {
		int n = subsetSampleList.size();
		double[] result = new double[n];

		for(int i = 0; i < n; i++) {
			String sample = subsetSampleList.get(i);
			// If the sample is not found, then return NA for its coverage.
			Integer index = mSampleIndexMap.get(sample);
			if(index == null) {
				result[i] = Double.NaN;
			}
			else {
				// A sample's coverage index is its header position minus one.
				result[i] = coverage[index];
			}
		}
		return result;
	}
	
	private Map<String, Integer> computeSampleIndexMap(AuxFileReader reader) {
		String[] header = reader.getFileHeader();
		Map<String, Integer> sampleIndexMap = new LinkedHashMap<String, Integer>(header.length);

		for(int i = 1; i < header.length; i++) {
			// Example: header {ID, S1, S2} maps S1 to 0 and S2 to 1.
			sampleIndexMap.put(header[i], i-1);
		}
		return sampleIndexMap;		
	}
	
	private double getM1(String[] fields) {
		// Takes the sixth field. Its second comma-separated value is used, so "0.1,0.92" yields
		// 0.92, and "NA" yields NaN.
		return getSecondParameterValue(fields[5]);		
	}
	
	private double getSecondParameterValue(String text) {
		if(text.equals("NA")) {
			return Double.NaN;
		}
		// Else, retrieve the value of the second parameter from the comma-separated list.
		String[] values = text.split(",");
		return Double.parseDouble(values[1]);
	}
	
	/**
	 * Copy numbers are indexed in mSampleList order.
	 */
	private static class CopyNumberStats {
		private double mM1;
		private double[] mCopyNumbers;

		CopyNumberStats(double m1, double[] copyNumbers) {
			mM1 = m1;
			mCopyNumbers = copyNumbers;
		}

		public double getM1() {
			return mM1;
		}
		
		public double getCopyNumber(int index) {
			return mCopyNumbers[index];
		}
	}
}
