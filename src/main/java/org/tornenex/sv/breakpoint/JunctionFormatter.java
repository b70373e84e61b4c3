package org.tornenex.sv.breakpoint;

import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Utility class for generating human-readable formatting of JunctionRecord instances.
 */
public class JunctionFormatter {

    /**
     * Only formatJunctionBases reads these widths; formatAlignment ignores them.
     */
    private int mDefaultFlankWidth = 8;
    private int mDefaultInteriorWidth = 8;

    private IndexedFastaFile mReferenceSequenceFile = null;


    public JunctionFormatter(IndexedFastaFile referenceSequenceFile) {
        mReferenceSequenceFile = referenceSequenceFile;
    }


    /**
     * Set the number of reference bases to output for each flank of the breakpoint junction for the breakpoint sequence
     * formatting methods.  The default value is 8bp.
     *
     * @param value flank width in bp
     */
    public void setDefaultFlankWidth(int value) {
        mDefaultFlankWidth = value;
    }

    /**
     * Set the number of reference bases to output for breakpoint context regions.  The default value is 8bp.
     *
     * @param value interior width in bp
     */
    public void setDefaultInteriorWidth(int value) {
        mDefaultInteriorWidth = value;
    }


    /**
     * Format breakpoint flank alignment in human-readable format.
     *
     * @param record The junction record
     * @return Array of formatted lines ready for human-readable display
     */
    public String[] formatAlignment(JunctionRecord record) {
        // Six lines: junction, left match bars, left reference, junction, right match bars, right
        // reference.
        String[] result = new String[6];

        String junctionId = record.getJunctionId();
        String junctionSequence = record.getJunctionSequence();

        // Get length of flanks
        int jsLength = junctionSequence.length();
        // Clamped to 0 when end precedes start, so no bars are drawn.
        int leftAlignmentLength = StrictMath.max(0, (record.getLeftEnd()-record.getLeftStart())+1);
        int rightAlignmentLength = StrictMath.max(0, (record.getRightEnd()-record.getRightStart())+1);

        // Left annotated junction flank
        result[0] = junctionId + " J " + junctionSequence;
        result[1] = junctionId + "   " + repeat('|', leftAlignmentLength);
        // Reads jsLength reference bases from the left start so they line up with the junction
        // column by column. This throws if that runs past the sequence end.
        result[2] = junctionId + " L " + getReferenceSequence(record.getLeftSequenceName(),
                                                              record.getLeftStart(),
                                                              record.getLeftStart()+jsLength-1);

        // Right annotated junction flank
        result[3] = junctionId + " J " + junctionSequence;
        // The padding makes the bars end under the last junction base. A right alignment longer
        // than the junction gives a negative count, which repeat turns into no padding.
        result[4] = junctionId + "   " + repeat(' ', jsLength-rightAlignmentLength) +
                                         repeat('|', rightAlignmentLength);
        result[5] = junctionId + " R " + getReferenceSequence(record.getRightSequenceName(),
                                                              record.getRightEnd()-jsLength+1,
                                                              record.getRightEnd());

        return result;
    }

    /**
     * Writes a formatted breakpoint flank alignment to standard output.
     *
     * @param record The junction record
     * @param prefix Prefix to prepend to every line
     */
    public void printAlignment(JunctionRecord record, String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        String[] lines = formatAlignment(record);
        for (int i = 0; i < lines.length; i++) {
            System.out.println(prefix + lines[i]);
        }
    }

    /**
     * Format breakpoint reference/alternate alignment in human-readable format, as follows:
     * Line 0: coordinates of interior reference content
     * Line 1: flanking bases and abbreviated internal bases of the reference variant
     * Line 2: flanking bases and abbreviated internal bases of the alternate variant
     * Line 3: coordinates of interior alternate content
     *
     * @param record The junction record
     * @return Array of formatted lines ready for human-readable display
     */
    public String[] formatJunctionBases(JunctionRecord record) {
        int flankWidth = mDefaultFlankWidth; // width of outer flanking sections
        int interiorWidth = mDefaultInteriorWidth; // maximum width of reference/alternate context inside flanking sections
        // Two inner runs plus the five-character centre spacer, so 21 with the default width of 8.
        int centerWidth = 2*interiorWidth + 5; // total width of inner section

        // Get sequences
        String junctionSequence = record.getJunctionSequence();
        int jsLength = junctionSequence.length();

        // Get length of reference flanks and homology in reference coords
        int leftLength = (record.getLeftEnd() - record.getLeftStart()) + 1;
        int rightLength = (record.getRightEnd() - record.getRightStart()) + 1;
        // Bases claimed by both flanks. Flanks of 10 and 10 on a 17bp junction share 3.
        int homLength = StrictMath.max(0, (leftLength+rightLength)-jsLength);

        // Get number of reference bases in each flank, exclusive of homology
        // (to leave space and avoid duplicate display of homologous content)
        int leftFlankLength = StrictMath.min(record.getRightStart()-record.getLeftStart(),
                                             StrictMath.min(leftLength, jsLength-rightLength));
        int rightFlankLength = StrictMath.min(record.getRightEnd()-record.getLeftEnd(),
                                              StrictMath.min(rightLength, jsLength-leftLength));

        // Context lengths
        int refLength = StrictMath.abs(record.getRightStart()-1-record.getLeftEnd()) + homLength;
        // Junction bases that belong to neither flank.
        int altLength = (jsLength - leftFlankLength - rightFlankLength);

        // Get coordinate values
        String refCoordText1 = Integer.toString(record.getLeftStart()+leftFlankLength);
        String refCoordText2 = Integer.toString(record.getRightEnd()-rightFlankLength);
        // These are 1-based positions within the junction sequence: the last left-flank base and
        // the first right-flank base.
        String altCoordText1 = Integer.toString(leftFlankLength);
        String altCoordText2 = Integer.toString(jsLength-rightFlankLength+1);

        // Get reference line components
        String refLeftOuter = getReferenceSequence(record.getLeftSequenceName(),
                                                   record.getLeftStart()+leftFlankLength-flankWidth,
                                                   record.getLeftStart()+leftFlankLength-1);
        String refLeftInner = getReferenceSequence(record.getLeftSequenceName(),
                                                   record.getLeftStart()+leftFlankLength,
                                                   record.getLeftStart()+leftFlankLength+StrictMath.min(refLength, interiorWidth)-1);
        String refRightInner = getReferenceSequence(record.getRightSequenceName(),
                                                    record.getRightEnd()-rightFlankLength-StrictMath.min(refLength, interiorWidth)+1,
                                                    record.getRightEnd()-rightFlankLength);
        String refRightOuter = getReferenceSequence(record.getRightSequenceName(),
                                                    record.getRightEnd()-rightFlankLength+1,
                                                    record.getRightEnd()-rightFlankLength+flankWidth);

        // Get alternate line components
        String altLeftOuter = spaces(flankWidth-leftFlankLength) + junctionSequence.substring(StrictMath.max(0, leftFlankLength-flankWidth), leftFlankLength);
        String altLeftInner = junctionSequence.substring(leftFlankLength, leftFlankLength+StrictMath.min(altLength, interiorWidth));
        String altRightInner = junctionSequence.substring(jsLength-rightFlankLength-StrictMath.min(altLength, interiorWidth), jsLength-rightFlankLength);
        String altRightOuter = junctionSequence.substring(jsLength-rightFlankLength, jsLength-rightFlankLength+StrictMath.min(rightFlankLength, flankWidth));

        // " ... " marks interior content longer than interiorWidth. Either spacer is five
        // characters wide, so the columns stay aligned.
        String refCenterSpacer = refLength <= interiorWidth ? "     " : " ... ";
        String altCenterSpacer = altLength <= interiorWidth ? "     " : " ... ";

        String[] lines = new String[4];
        int spacerLength;

        // Reference coordinate line
        lines[0] = spaces(flankWidth+3) + refCoordText1 +
                   spaces(spacerLength=(centerWidth-refCoordText1.length()-refCoordText2.length())) + refCoordText2;

        // Reference content line
        lines[1] = refLeftOuter + " | " + refLeftInner + spaces(spacerLength = (centerWidth-refLeftInner.length()-refRightInner.length()-5)/2) + refCenterSpacer + spaces(spacerLength) +
                   refRightInner + " | " + refRightOuter;

        // Alternate content line
        lines[2] = altLeftOuter + " | " + altLeftInner + spaces(spacerLength = (centerWidth-altLeftInner.length()-altRightInner.length()-5)/2) + altCenterSpacer + spaces(spacerLength) +
                   altRightInner + " | " + altRightOuter;

        // Alternate coordinate line
        spacerLength = centerWidth-altCoordText1.length()-altCoordText2.length();
        // centerWidth + 6 covers both " | " separators, so the right coordinate starts where the
        // right flank begins.
        lines[3] = spaces(flankWidth-altCoordText1.length()) + altCoordText1 +
                   spaces(centerWidth+6) + altCoordText2;

        return lines;
    }

    /**
     * Writes formatted breakpoint reference/alternate alignment to standard output, as follows:
     * Line 0: coordinates of interior reference content
     * Line 1: flanking bases and abbreviated internal bases of the reference variant
     * Line 2: flanking bases and abbreviated internal bases of the alternate variant
     * Line 3: coordinates of interior alternate content
     *
     * @param record The junction record
     * @param prefix Prefix to prepend to every line
     */
    public void printJunctionBases(JunctionRecord record, String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        String[] lines = formatJunctionBases(record);
        for (int i = 0; i < lines.length; i++) {
            System.out.println(prefix + lines[i]);
        }
    }


    private String getReferenceSequence(String seqName, int start, int end) {

        if (mReferenceSequenceFile == null) {
            // Without a reference file this returns null, and string concatenation then prints
            // "null".
            return null;
        }

        long sequenceLength = mReferenceSequenceFile.getSequenceLength(seqName);
        // Coordinates are 1-based and inclusive. end == start - 1 is accepted as an empty range,
        // and anything outside the sequence throws.
        if (start < 1 || end < 1 || start > sequenceLength || end > sequenceLength || end < start-1) {
            throw new IllegalArgumentException("Invalid coordinates " + seqName + ":" + start + "-" + end);
        }

        return mReferenceSequenceFile.getSequence(seqName, start, end);
    }

    private String spaces(int n) {
        return repeat(' ', n);
    }

    /**
     * A count of zero or less yields an empty string.
     */
    private String repeat(char ch, int n) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < n; i++) {
            builder.append(ch);
        }
        return builder.toString();
    }

}
