package org.tornenex.sv.apps;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.common.GenomeSizes;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.FastaIndexEntry;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Compute genome sizes from a reference file, optional genome mask files and an optional ploidy map file.
 * Outputs 4 ploidy-adjusted genome size values: the masked size for male and female (segment length minus
 * masked bases), and the non-gap size for male and female (bases that are not N).
 */
public class ComputeGenomeSizes extends CommandLineProgram {

	@Input(fullName="referenceFile", shortName="R", doc="Reference fasta file", required=true)
	private File mReferenceFileArg = null;
	private IndexedFastaFile mReferenceFile = null;
	
	@Argument(fullName="ploidyMapFile", shortName="ploidyMapFile", doc="File containing ploidy map for the reference sequence", required=false)
	private File mPloidyMapFile = null;
	
	@Argument(fullName="genomeMaskFile", shortName="genomeMaskFile", doc="Genome mask file(s) for reference sequence", required=false)
	private List<File> mGenomeMaskFileList = null;
	
	@Argument(fullName="genomeInterval", shortName="genomeInterval", doc="A list of genome intervals for which the genome sizes are to be computed", required=false)
	private List<String> mIntervalList = null;
	
	@Output(fullName="outputFile", shortName="O", doc="Output file", required=true)
	private File mOutputFile = null;
	
	private static Logger mLog = Logger.getLogger(ComputeGenomeSizes.class);
	
	/** Main method. */
	public static void main(String[] args) throws Exception {
		run(new ComputeGenomeSizes(), args);
	}

	/** Main program. */
	protected int run() {
		// The indexed reference must be open before the ploidy map and the interval list are
		// built, because both read from it.
		mReferenceFile = IndexedFastaFile.open(mReferenceFileArg);
		
		PloidyMap ploidyMap = null;
		GenomeMask genomeMask = null;
		if (mPloidyMapFile != null) {
			ploidyMap = PloidyMap.open(mPloidyMapFile, mReferenceFile);
		} else {
			// Without a ploidy map file, a uniform map at PloidyMap.DEFAULT_PLOIDY is built over
			// the reference.
			ploidyMap = PloidyMap.createUniformMap(mReferenceFile, PloidyMap.DEFAULT_PLOIDY);
		}
		// An empty mask list is treated like no mask, so maskLength stays 0 for every segment.
		if (mGenomeMaskFileList != null && !mGenomeMaskFileList.isEmpty()) {
			genomeMask = GenomeMask.open(mGenomeMaskFileList);
		}

    	long maskedSizeMale = 0;
    	long maskedSizeFemale = 0;
    	long nonGapSizeMale = 0;
    	long nonGapSizeFemale = 0;

    	List<GenomeInterval> intervalList = createIntervalList();
    	for (GenomeInterval interval : intervalList) {
    		mLog.info("Processing interval " + interval + " ...");
    		// Each interval is split into segments of uniform ploidy, so a single getPloidy call
    		// per gender covers a whole segment.
    		List<GenomeInterval> segmentList = ploidyMap.getUniformPloidySegments(interval);
    		for (GenomeInterval segment : segmentList) {
    			int maskLength = 0;
        		if (genomeMask != null) {
        			BitSet mask = genomeMask.getBitMask(segment);
            		// A segment with no mask bits is an error, not zero masked bases.
            		if (mask == null) {
            			throw new ArgumentException("Mismatch found between genome mask and reference sequence:  Interval " + interval + " not found in genome mask");
            		}
            		maskLength = mask.cardinality();
            	}
        		
        		// Set bits in the mask are the masked bases. For example, a 1000-base segment with
        		// 100 set bits gives 900.
        		int maskedSegmentLength = segment.getLength() - maskLength;
	    		mLog.debug("segmentLength=" + segment.getLength() + "; maskLength=" + maskLength + "; maskedSegmentLength=" + maskedSegmentLength);
	    		
	    		double segmentPloidyMale = ploidyMap.getPloidy(segment, Gender.MALE);
	    		double segmentPloidyFemale = ploidyMap.getPloidy(segment, Gender.FEMALE);
	    		mLog.debug("segmentPloidyMale=" + segmentPloidyMale + "; segmentPloidyFemale=" + segmentPloidyFemale);
	    		
	    		// The compound assignment converts the double product back to long. For example,
	    		// 900 bases at male ploidy 1 and female ploidy 2 add 900 and 1800.
	    		maskedSizeMale += maskedSegmentLength * segmentPloidyMale;
	    		maskedSizeFemale += maskedSegmentLength * segmentPloidyFemale;
	    		// The bounds are inclusive, and one base is fetched per position. The interval
	    		// bounds were clamped to the sequence length earlier, so every position here
	    		// exists.
	    		for (int pos = segment.getStart(); pos <= segment.getEnd(); pos++) {
	    			char base = mReferenceFile.getSequence(segment.getSequenceName(), pos, pos).charAt(0);
	    			if (!isGapCharacter(base)) {
	    				nonGapSizeMale += segmentPloidyMale;
	    				nonGapSizeFemale += segmentPloidyFemale;
	    			}
	    		}
    		}
    	}

    	mLog.info("maskedSizeMale=" + maskedSizeMale + "; maskedSizeFemale=" + maskedSizeFemale);
    	mLog.info("nonGapSizeMale=" + nonGapSizeMale + "; nonGapSizeFemale=" + nonGapSizeFemale);
    	
    	GenomeSizes.writeGenomeSizes(maskedSizeMale, maskedSizeFemale, nonGapSizeMale, nonGapSizeFemale, mOutputFile);
    	
		return 0;
	}

	/** Creates the list of genome intervals to process, either as input by the user, or the entire reference sequence. */
	private List<GenomeInterval> createIntervalList() {
		List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        if (mIntervalList != null) {
    		intervalList.addAll(makeConcreteIntervals(CommandLineParser.parseGenomeIntervalList(mIntervalList)));
        } else {
        	for (FastaIndexEntry entry : mReferenceFile.getFastaIndex()) {
        		String seqName = entry.getSequenceName();
        		// Whole sequences also pass through makeConcreteInterval, so the per-base loop
        		// gets real start and end values.
        		intervalList.add(makeConcreteInterval(new GenomeInterval(seqName)));
        	}
        }
		return intervalList;
	}
	
	/** Adjusts intervals in the list to be properly bounded based on the sequence length */
	private List<GenomeInterval> makeConcreteIntervals(List<GenomeInterval> intervalList) {
		List<GenomeInterval> concreteIntervalList = new ArrayList<GenomeInterval>();
		for (GenomeInterval interval : intervalList) {
			concreteIntervalList.add(makeConcreteInterval(interval));
		}
		return concreteIntervalList;
	}
	
	/** Ensures that a single interval is within the bounds of its sequence.  Throws an error if an unrecognized
	 * sequence name is encountered. */
	private GenomeInterval makeConcreteInterval(GenomeInterval interval) {
		int seqLength = mReferenceFile.getSequenceLengthInt(interval.getSequenceName());
		// A length of zero or less is treated as an unknown sequence name.
		if (seqLength <= 0) {
			throw new ArgumentException("Unrecognized sequence name: " + interval.getSequenceName());
		}
		// Starts below 1 are raised to 1.
		int start = StrictMath.max(interval.getStart(), 1);
		// An end of 0 means the interval extends to the end of the sequence
		int end = (interval.getEnd() == 0 ? seqLength : StrictMath.min(interval.getEnd(), seqLength));
		return new GenomeInterval(interval.getSequenceName(), start, end);
	}
	
	/** Returns true if base is a gap character ('N') */
	private boolean isGapCharacter(char base) {
		// Both cases count as gaps, because reference bases may be lowercase.
		return (base == 'N' || base == 'n');
	}
}
