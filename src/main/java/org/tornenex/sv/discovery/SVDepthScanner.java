/*
 * Command-line program that cuts the reference into tiling windows and writes one VCF record per
 * window produced by ReadDepthScannerAlgorithm. run() opens the reference and optional genome
 * mask, builds a sorted interval list (from -L or one interval per reference sequence), and
 * optionally splits those intervals at long runs of N bases. Each interval is then handed in order
 * to the algorithm, and every record from its iterator goes to a single VCFWriter. mReferenceFile
 * is shared state: run() must open it before computeIntervalList and createVCFWriter read it.
 */
package org.tornenex.sv.discovery;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.common.VCFFormatter;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.GenomeIntervalComparator;
import org.tornenex.sv.util.GenomeIntervalUtilities;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vcf.VCFWriter;

/**
 * Scan the reference sequence to generate fixed-size tiling windows.
 * 
 * These windows are stored as records in a VCF file.
 */
public class SVDepthScanner extends CommandLineProgram {

    @Input(fullName="referenceFile", shortName="R", required=true, doc="Reference fasta file")
    private File mReferenceFileArg = null;
    /**
     * Opened from mReferenceFileArg inside run(); stays null until then, so helpers that read it
     * must only be called after initReferenceFile.
     */
    private IndexedFastaFile mReferenceFile = null;
    
    @Input(fullName="genomeMaskFile", shortName="genomeMaskFile", required=false, doc="Genome mask file(s) used for tiling")
    private List<File> mGenomeMaskFileList = null;
    
    @Argument(fullName="interval", shortName="L", required=false, doc="Interval or list of intervals to process or .list file")
    private List<String> mIntervalArg = null;
    
    @Argument(fullName="configFile", shortName="configFile", required=false, doc="Configuration parameter file(s)")
    private List<File> mConfigFileList = null;
    
    @Argument(fullName="parameter", shortName="P", required=false, doc="Override individual parameters from the configuration parameter file")
    private List<String> mParameterList;
    
    @Argument(fullName="outputFile", shortName="O", required=true, doc="Output VCF file with records corresponding to the processed regions")
    private File mOutputFile = null;
    
    @Argument(fullName="tilingWindowSize", shortName="tilingWindowSize", required=true, doc="Size of each tiling window (in unmasked bases)")
    private Integer mTilingWindowSize = null;
    
    @Argument(fullName="tilingWindowOverlap", shortName="tilingWindowOverlap", required=false, doc="Overlap (in unmasked bases) between successive windows (default 0)")
    private Integer mTilingWindowOverlap = 0;

    /**
     * Checked only after a record has been written, so a value of zero or less still lets one
     * record through before stopping.
     */
    @Argument(fullName="testMaximumWindowCount", shortName="testMaximumWindowCount", required=false, doc="For testing,max number of windows to generate")
    private Integer mTestMaximumWindowCount = null;
    
	/**
	 * Null disables gap splitting entirely; negative values are rejected in run().
	 */
	@Argument(fullName="maximumReferenceGapLength", shortName="maximumReferenceGapLength",
			doc="Do not generate windows containing gaps larger than this", required=false)
	private Integer mMaximumReferenceGapLength;
	
	private static Logger mLog = Logger.getLogger(SVDepthScanner.class);
    
	/**
	 * Main entry point to the depth-tiling program.
	 * @param args command-line arguments
	 */
	public static void main(String[] args) throws Exception {
    	CommandLineProgram.run(new SVDepthScanner(), args);
	}

    @Override
    protected int run() {
    	ParameterBundle parameters = CommandLineParser.parseConfigurationParameters(mConfigFileList, mParameterList);
    	
    	if((mMaximumReferenceGapLength != null) && (mMaximumReferenceGapLength < 0)) {
    		throw new ArgumentException("Invalid value for maximumReferenceGapLength: " + mMaximumReferenceGapLength);
    	}
    	
    	// Must precede computeIntervalList, which sorts by reference order and reads sequence
    	// names and lengths from this file.
    	mReferenceFile = initReferenceFile();
    	GenomeMask genomeMask = initGenomeMask();
    	List<GenomeInterval> intervalList = computeIntervalList();
        
        ReadDepthScannerAlgorithm algorithm = new ReadDepthScannerAlgorithm();
        algorithm.setParameters(parameters);
        algorithm.setReferenceFile(mReferenceFile);
        algorithm.setGenomeMask(genomeMask);
        algorithm.setWindowSize(mTilingWindowSize);
        algorithm.setWindowOverlap(mTilingWindowOverlap);
        algorithm.initialize();
        
        int recordCount = 0;
        // Header is built from the already-open reference, so this also depends on mReferenceFile
        // being set.
        VCFWriter vcfWriter = createVCFWriter(mOutputFile);
        for(GenomeInterval interval : intervalList) {
        	CloseableIterator<VariantContext> iterator = algorithm.createIntervalIterator(interval);
        	while(iterator.hasNext()) {
        		VariantContext vcfRecord = iterator.next();
        		vcfWriter.add(vcfRecord);
        		++recordCount;
        		// This break only leaves the while loop; the matching check after close() is what
        		// stops the remaining intervals.
        		if(mTestMaximumWindowCount != null && recordCount >= mTestMaximumWindowCount) {
        			break;
        		}
        	}
        	// Closed for every interval, including one cut short by the test limit, before moving
        	// on.
        	iterator.close();
        	if(mTestMaximumWindowCount != null && recordCount >= mTestMaximumWindowCount) {
        		break;
        	}
        }

        vcfWriter.close();

        // For example, 1 yields "Generated 1 record." and 0 or 2 yield "records".
        mLog.info("Generated " + recordCount + " record" + plural(recordCount, "s", "") + ".");

        return 0;
    }

	/**
	 * Explicit intervals are sorted into reference order and must not overlap; without -L each
	 * sequence becomes one interval 1..length.
	 */
	private List<GenomeInterval> computeIntervalList() {
		List<GenomeInterval> intervalList = CommandLineParser.parseGenomeIntervalList(mIntervalArg);
        if(intervalList != null) {
            Collections.sort(intervalList, new GenomeIntervalComparator(mReferenceFile));
            GenomeIntervalUtilities.checkNonOverlapping(intervalList);
        }
        else {
        	intervalList = new ArrayList<GenomeInterval>();
        	for(String seqName : mReferenceFile.getSequenceNames()) {
        		int seqLength = mReferenceFile.getSequenceLengthInt(seqName);
        		intervalList.add(new GenomeInterval(seqName, 1, seqLength));
        	}
        }
        
		if(mMaximumReferenceGapLength != null) {
			intervalList = removeReferenceGaps(intervalList);
		}
		return intervalList;
	}
	
	/**
	 * Concatenates the pieces of each input interval, so output stays in input order.
	 */
	private List<GenomeInterval> removeReferenceGaps(List<GenomeInterval> inputIntervalList) {
		List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
		for(GenomeInterval interval : inputIntervalList) {
			intervalList.addAll(removeReferenceGaps(interval));
		}
		return intervalList;
	}
	
	/**
	 * Splits the interval at reference gaps longer than the maximum gap length.
	 * Leading and trailing gaps are excluded from the resulting intervals.
	 */
	private List<GenomeInterval> removeReferenceGaps(GenomeInterval interval) {
		final List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
		// Unboxing here is safe only because the caller invokes this solely when the value is
		// non-null.
		final int maxGapLength = mMaximumReferenceGapLength;
		final String seqName = interval.getSequenceName();
		int start = interval.getStart();
		int end = interval.getEnd();
		final int seqLength = mReferenceFile.getSequenceLengthInt(seqName);
		// Clamps to the sequence: an end of 0 or less means "to sequence end", e.g. 0..0 on a
		// 1000-base sequence becomes 1..1000.
		start = StrictMath.max(1, start);
		end = (end <= 0) ? seqLength : StrictMath.min(end, seqLength);
	    // Positions are 1-based, so 0 serves as "not set" for all three trackers.
	    int gapStart = 0;
	    int currentIntervalStart = 0;
	    int currentIntervalEnd = 0;
	    for(int pos = start;pos <= end;++pos) {
    		// Fetches one base per position, so cost grows linearly with interval length.
    		final char base = mReferenceFile.getSequence(seqName, pos, pos).charAt(0);
    		if(isGapCharacter(base)) {
    			if(gapStart == 0) {
    				gapStart = pos;
    			}
    		}
    		else {
    			if(gapStart > 0) {
    				// Length counts only the N bases: a gap at 101..150 seen from pos 151 gives
    				// 151 - 101 = 50. A gap of exactly maxGapLength does not split.
    				final int gapLength = pos - gapStart;
    				if(gapLength > maxGapLength) {
    					// The open piece ends at the last non-gap base before the gap; the next
    					// piece begins at pos below.
    					if(currentIntervalStart > 0 && currentIntervalEnd > 0) {
    						intervalList.add(new GenomeInterval(seqName, currentIntervalStart, currentIntervalEnd));
    						currentIntervalStart = 0;
    						currentIntervalEnd = 0;
    					}
    				}
    			}
        		// Short gaps are absorbed because currentIntervalEnd simply jumps past them to
        		// pos.
        		gapStart = 0;
        		if(currentIntervalStart == 0) {
        			currentIntervalStart = pos;
        		}
        		currentIntervalEnd = pos;
    		}
	    }
		// currentIntervalEnd only advances on non-gap bases, so trailing Ns are dropped; an
		// interval of all Ns yields no pieces.
		if(currentIntervalStart > 0 && currentIntervalEnd > 0) {
			intervalList.add(new GenomeInterval(seqName, currentIntervalStart, currentIntervalEnd));
		}
		return intervalList;
	}
	
	private boolean isGapCharacter(char base) {
		// Only N and n count as gaps; other ambiguity codes are treated as ordinary bases.
		return (base == 'N' || base == 'n');
	}
	
	private VCFWriter createVCFWriter(File outputFile) {
		List<VCFHeaderLine> headerLines = new ArrayList<VCFHeaderLine>();
		// Declares the CNV symbolic allele on top of the standard discovery header lines.
		headerLines.add(new VCFHeaderLine("ALT", "<ID=CNV,Description=\"Copy number polymorphism\">"));
		VCFFormatter vcfFormatter = new VCFFormatter();
		vcfFormatter.setReferenceSequenceFile(mReferenceFile);
		VCFWriter vcfWriter = vcfFormatter.createVCFWriter(outputFile);
        vcfWriter.writeHeader(vcfFormatter.createDiscoveryVCFHeader(headerLines));
        return vcfWriter;
	}
	
    private IndexedFastaFile initReferenceFile() {
    	mLog.info("Opening reference sequence ...");
    	IndexedFastaFile referenceFile = IndexedFastaFile.open(mReferenceFileArg);
    	mLog.info("Opened reference sequence.");
    	return referenceFile;
    }
    
    private GenomeMask initGenomeMask() {
    	// With no mask files this returns null, and the algorithm receives that null.
    	if(mGenomeMaskFileList != null && !mGenomeMaskFileList.isEmpty()) {
	    	mLog.info("Opening genome mask ...");
	    	GenomeMask mask = GenomeMask.open(mGenomeMaskFileList);
	    	mLog.info("Opened genome mask.");
	    	return mask;
    	}
    	return null;
    }
    
    private String plural(int count, String suffix1, String suffix2) {
    	// suffix1 is used for every count except exactly 1.
    	return (count == 1) ? suffix2 : suffix1;
    }
}
