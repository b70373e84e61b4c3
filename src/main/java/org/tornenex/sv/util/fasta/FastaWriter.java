package org.tornenex.sv.util.fasta;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * Writes FASTA records: a header line, then the sequence in lines of 50 bases.
 */
public class FastaWriter {

    private static final int LINE_LENGTH = 50;

    private PrintWriter mWriter = null;

    public FastaWriter(Writer writer) {
        mWriter = new ErrorCheckingPrintWriter(writer);
    }

    public FastaWriter(OutputStream stream) {
        mWriter = new ErrorCheckingPrintWriter(stream);
    }

    /** Writes a header line; the leading '>' is added. */
    public void writeHeader(String header) {
        mWriter.println(">" + header);
    }

    public void writeSequence(String sequence) {
        for (int start = 0; start < sequence.length(); start += LINE_LENGTH) {
            mWriter.println(sequence.substring(start, StrictMath.min(sequence.length(), start + LINE_LENGTH)));
        }
    }

    public void flush() {
        mWriter.flush();
    }

    public void close() {
        mWriter.close();
    }
}
