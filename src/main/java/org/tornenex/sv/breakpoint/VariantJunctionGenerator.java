/*
 * Builds breakpoint junction sequences for variants by splicing each alternate allele between
 * reference flanks read from an indexed FASTA. computeJunctions canonicalizes the variant, skips
 * symbolic alleles and passes each remaining alternate to computeJunctionInternal. That method
 * trims bases shared with the reference allele, extends the event over micro-homology found by
 * getMicroHomology, and then reads flanks of mFlankLength bases. computeJunctionsChimp is a
 * simpler single-allele path that does no trimming or homology search. Set the flank length and
 * the logging flag before computing, since every call reads them.
 */
package org.tornenex.sv.breakpoint;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vc.VariantContextUtilities;

public class VariantJunctionGenerator {

	private static final Logger mLog = Logger.getLogger(VariantJunctionGenerator.class);

	private IndexedFastaFile mReferenceFile = null;
	/**
	 * Number of reference bases taken on each side of the event; at its default of 0 the flanks
	 * span no bases.
	 */
	private int mFlankLength = 0;
	private JunctionLogger mJunctionLogger = null;
	private boolean mIsLoggingEnabled = false;

	public VariantJunctionGenerator(IndexedFastaFile referenceFile) {
		mReferenceFile = referenceFile;
		// The junction logger reads the same reference and writes through this class's logger at
		// INFO.
		mJunctionLogger = new JunctionLogger(referenceFile);
		mJunctionLogger.setLogger(mLog);
		mJunctionLogger.setDefaultLogLevel(Level.INFO);
	}

	public void setFlankLength(int value) {
		mFlankLength = value;
	}

	public void setLogJunctions(boolean isLoggingEnabled) {
		mIsLoggingEnabled = isLoggingEnabled;
	}

	/**
	 * Handles only variants with exactly one non-symbolic alternate and returns null otherwise.
	 * The left flank ends at the variant start itself and the right flank begins just past the
	 * reference allele: with pos 100, a 3-base reference and flank 5, left is 96..100 and right is
	 * 104..108. These positions are not clamped to the contig.
	 */
	public List<JunctionRecord> computeJunctionsChimp(VariantContext vc) {

		vc = VariantContextUtilities.canonicalize(vc);
		Allele refAllele = vc.getReference();
		List<Allele> altAlleles = vc.getAlternateAlleles();
		if (refAllele == null || altAlleles.size() != 1) {
			return null;
		}
		Allele altAllele = altAlleles.get(0);

		if (refAllele.isSymbolic() || altAllele.isSymbolic()) {
			return null;
		}

		String refSequence = refAllele.getBaseString();
		String altSequence = altAllele.getBaseString();

		String cnpId = vc.getID();
		String chr = vc.getContig();
		int pos = vc.getStart();
		int refLength = refSequence.length();

		// Note start/end positions are 1-based inclusive.
		int leftStart = pos - mFlankLength + 1;
		int leftEnd = pos;
		int rightStart = pos + refLength + 1;
		int rightEnd = pos + refLength + mFlankLength;

		String leftFlank = getSequence(chr, leftStart, leftEnd);
		String rightFlank = getSequence(chr, rightStart, rightEnd);
		String junctionSequence = leftFlank + altSequence + rightFlank;

		JunctionRecord junction = new JunctionRecord(cnpId, junctionSequence,
				chr, leftStart, leftEnd, chr, rightStart, rightEnd);
		List<JunctionRecord> junctionList = new ArrayList<JunctionRecord>(1);
		junctionList.add(junction);
		return junctionList;
	}

	/**
	 * Returns null for a missing or symbolic reference allele; otherwise returns a list, which is
	 * empty when no alternate yields a junction.
	 */
	public List<JunctionRecord> computeJunctions(VariantContext vc) {

		vc = VariantContextUtilities.canonicalize(vc);
		Allele refAllele = vc.getReference();
		if (refAllele == null || refAllele.isSymbolic()) {
			return null;
		}
		List<JunctionRecord> junctionList = new ArrayList<JunctionRecord>();
		int alleleNumber = 0;
		for (Allele altAllele : vc.getAlternateAlleles()) {
			// Incremented before the symbolic check so each junction id keeps the allele's index
			// among all alternates, e.g. the second alternate gets suffix _2 even when the first
			// is skipped.
			alleleNumber++;
			if (altAllele.isSymbolic()) {
				continue;
			}

			JunctionRecord junction = computeJunctionInternal(vc, altAllele, alleleNumber);
			if (junction != null) {
				if (mIsLoggingEnabled) {
					mJunctionLogger.printBreakpoints(junction);
				}
				junctionList.add(junction);
			}
		}
		return junctionList;
	}

	private JunctionRecord computeJunctionInternal(VariantContext vc, Allele altAllele, int alleleNumber) {

		String variantId = vc.getID();
		if (variantId == null) {
			throw new RuntimeException("Cannot process breakpoint junctions for variants without IDs");
		}
		String junctionId = variantId + "_" + alleleNumber;

		Allele refAllele = vc.getReference();
		byte[] refBases = refAllele.getBases();
		byte[] altBases = altAllele.getBases();
		int refStart = 0;
		int refEnd = refBases.length-1;
		int altStart = 0;
		int altEnd = altBases.length-1;

		// Trim common trailing bases.
		// First trim bases from end to avoid changing refStart/altStart (base positions) if possible.
		while (refEnd >= refStart && altEnd >= altStart && refBases[refEnd] == altBases[altEnd]) {
			refEnd--;
			altEnd--;
		}
		// Trim common leading bases, e.g. (ACT,AT → CT,T).
		while (refEnd >= refStart && altEnd >= altStart && refBases[refStart] == altBases[altStart]) {
			refStart++;
			altStart++;
		}

		// Example: ref ACT, alt AT. Trailing T matches (refEnd 1, altEnd 0), then leading A
		// matches (refStart 1, altStart 1) and the loop stops because altEnd < altStart, leaving
		// refLength 1 (the C) and altLength 0, a deletion.
		int refLength = refEnd - refStart + 1;
		int altLength = altEnd - altStart + 1;

		// Warns only when more than one base was trimmed; one trimmed base is left out of the
		// reported counts, taken from the right side if any was trimmed there and otherwise from
		// the left.
		if (refBases.length - refLength > 1) {
			int trimRight = refBases.length - refEnd - 1;
			int trimLeft = refStart;
			if (trimRight > 0) {
				trimRight--;
			} else if (trimLeft > 0) {
				trimLeft--;
			}

			mLog.warn(String.format("%s: trimming %d/%d matching bases from junction",
					junctionId, trimLeft, trimRight));
		}

		String chr = vc.getContig();
		int vcPos = vc.getStart();
		
		String refSequence = new String(refBases, refStart, refLength);
		String altSequence = new String(altBases, altStart, altLength);
		
		// Reference position of the first base after the bases common to the alleles' starts
		int refPos = vcPos + refStart;

		int homLength = 0;

		// For a pure insertion or deletion the breakpoint can slide within repeated sequence. The
		// right search compares the indel bases forward from the first reference base after the
		// event, and the left search compares the remaining bases backward from the base before
		// refPos, so the two searches never claim the same allele bases.
		if (refLength == 0 || altLength == 0) {
			if (refLength == 0 && altLength == 0) {
				throw new RuntimeException("Malformed variant: " + variantId);
			}

			String leftHomology = null;
			String rightHomology = null;

			if (refLength == 0) {
				// Insertion; search for homology in the inserted sequence.
				rightHomology = getMicroHomology(altSequence, chr, refPos, true);
				// Omit homologous right part from the left micro-homology search.
				leftHomology = getMicroHomology(altSequence.substring(rightHomology.length()), chr, refPos - 1, false);
			} else {
				rightHomology = getMicroHomology(refSequence, chr, refPos + refLength, true);
				leftHomology = getMicroHomology(refSequence.substring(rightHomology.length()), chr, refPos - 1, false);
			}

			String homSeq = null;
			homLength = leftHomology.length() + rightHomology.length();
			if (homLength > refLength + altLength) {
				throw new RuntimeException("Internal error: " + junctionId +
						": detected micro-homology longer than allele");
			}

			if (leftHomology.length() > 0) {
				mLog.warn(String.format("%s: found left micro-homology of %d base%s: %s",
						junctionId,
						leftHomology.length(), plural(leftHomology.length(), "", "s"), leftHomology));
			}

			// Homology covering the whole indel means the event is a copy of adjacent sequence.
			if (homLength == refLength + altLength) {
				// VNTR (variable number tandem repeat) event.
				mLog.warn(String.format("%s: detected VNTR event of length %d: %s",
						junctionId,
						StrictMath.max(refLength, altLength),
						refLength > 0 ? refSequence : altSequence));
			}
			
			// Absorbs the homology into both alleles and moves refPos left, so the flanks read
			// below sit outside the ambiguous region.
			if (homLength > 0) {
				homSeq = leftHomology + rightHomology;
				refSequence = leftHomology + refSequence + rightHomology;
				altSequence = leftHomology + altSequence + rightHomology;
				refPos -= leftHomology.length();
				refLength += homLength;
				altLength += homLength;
			}
		}

		int chrLength = mReferenceFile.getSequenceLengthInt(chr);
		
		// Note start/end positions are 1-based inclusive.
		int leftStart = StrictMath.max(1, refPos - mFlankLength);
		int leftEnd = refPos - 1;
		int rightStart = refPos + refLength;
		int rightEnd = StrictMath.min(chrLength, rightStart+mFlankLength-1);

		String leftFlank = getSequence(chr, leftStart, leftEnd).toUpperCase();
		String rightFlank = getSequence(chr, rightStart, rightEnd).toUpperCase();
		String junctionSequence = leftFlank + altSequence + rightFlank;

		// The reported left end and right start are moved inward by the homology length, so each
		// breakpoint interval spans every position the ambiguous junction could take.
		return new JunctionRecord(junctionId, junctionSequence,
				chr, leftStart, leftEnd + homLength, chr, rightStart - homLength, rightEnd);
	}

	/**
	 * Returns the longest run of reference bases, at most the allele length, that match the allele
	 * read forward from its start at pos, or backward from its end at pos. A null reference fetch
	 * or the first mismatch ends the scan, and only the reference base is uppercased before
	 * comparing.
	 */
	private String getMicroHomology(String alleleSequence, String chr, int pos, boolean forward) {
		int maxLength = alleleSequence.length();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < maxLength; i++) {
			String refSequence = forward ?
					getSequence(chr, pos+i, pos+i) :
					getSequence(chr, pos-i, pos-i);
			if (refSequence == null) {
				break;
			}
			char referenceBase = Character.toUpperCase(refSequence.charAt(0));
			char alleleBase = forward ? alleleSequence.charAt(i) : alleleSequence.charAt(maxLength-i-1);
			if (referenceBase != alleleBase) {
				break;
			}
			builder.append(referenceBase);
		}
		// The backward scan collects bases right to left, so the result is reversed to read in
		// reference order.
		if (!forward) {
			builder.reverse();
		}
		return builder.toString();
	}

	private String getSequence(String chr, int start, int end) {
		return mReferenceFile.getSequence(chr, start, end);
	}

	private String plural(int count, String singular, String plural) {
		return count == 1 ? singular : plural;
	}
}
