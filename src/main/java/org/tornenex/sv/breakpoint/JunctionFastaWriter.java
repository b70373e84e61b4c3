/*
 * Writes junction records as FASTA entries through a FastaWriter: a header line built from the
 * record's flank coordinates, followed by the junction sequence. Callers pass records to
 * writeJunction, then call flush and close, which delegate to the same FastaWriter.
 */
package org.tornenex.sv.breakpoint;

import java.io.PrintStream;
import java.io.Writer;

import org.tornenex.sv.util.fasta.FastaWriter;

/**
 * Supports writing of junction fasta files.
 */
public class JunctionFastaWriter {

    private FastaWriter mFastaWriter = null;


    public JunctionFastaWriter(Writer writer) {
        mFastaWriter = new FastaWriter(writer);
    }

    public JunctionFastaWriter(PrintStream stream) {
        mFastaWriter = new FastaWriter(stream);
    }


    public void writeJunction(JunctionRecord junction) {
        mFastaWriter.writeHeader(formatFastaHeader(junction));
        mFastaWriter.writeSequence(junction.getJunctionSequence());
    }

    public void flush() {
        mFastaWriter.flush();
    }

    public void close() {
        mFastaWriter.close();
    }


    /**
     * Produces "id L:name:start-end:a-b|R:name:start-end:c-d|LENGTH:n", where a-b and c-d are the
     * positions each flank occupies within the junction sequence.
     */
    private String formatFastaHeader(JunctionRecord junction) {
        StringBuilder builder = new StringBuilder();

        String junctionId = junction.getJunctionId();
        builder.append(junctionId).append(' ');

        // left sequence info
        builder.append("L:");
        // A missing left name writes "L:null" and omits both the coordinates and the range.
        if (junction.getLeftSequenceName() == null) {
            builder.append("null");
        } else {
            // The left flank sits at the start of the junction sequence: left 100-149 gives length
            // 50, so the range is 1-50.
            int leftFlankLength = (junction.getLeftEnd()-junction.getLeftStart()) + 1;
            builder.append(junction.getLeftSequenceName()).append(':');
            builder.append(junction.getLeftStart()).append('-').append(junction.getLeftEnd()).append(':');
            builder.append('1').append('-').append(leftFlankLength);
        }

        // right sequence info
        builder.append('|');
        builder.append("R:");
        if (junction.getRightSequenceName() == null) {
            builder.append("null");
        } else {
            int junctionLength = junction.getJunctionSequence().length();
            int rightFlankLength = (junction.getRightEnd()-junction.getRightStart()) + 1;
            builder.append(junction.getRightSequenceName()).append(':');
            builder.append(junction.getRightStart()).append('-').append(junction.getRightEnd()).append(':');
            // The right flank ends at the last base of the junction sequence: for a junction
            // length of 120 and right 300-339 (length 40), the range is 81-120.
            builder.append(junctionLength-rightFlankLength+1).append('-').append(junctionLength);
        }

        // junction length
        builder.append('|');
        builder.append("LENGTH:").append(junction.getJunctionSequence().length());

        return builder.toString();
    }

}
