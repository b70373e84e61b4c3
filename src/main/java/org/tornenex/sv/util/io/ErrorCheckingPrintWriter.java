/*
 * Turns write failures, which PrintWriter would only record in its error flag, into a
 * RuntimeException raised after each println() and before close. The File constructor opens its
 * stream through openFile, so a file that cannot be opened fails at construction with an
 * ArgumentException. setPath only adds a path to the error message.
 */
package org.tornenex.sv.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import org.tornenex.sv.commandline.ArgumentException;

/**
 * A PrintWriter that fails loudly on a write error instead of setting a flag.
 */
public class ErrorCheckingPrintWriter extends PrintWriter {

    /**
     * Stays null until setPath is called; the error message then leaves out the " to ..." part.
     */
    private String mPath = null;

    public ErrorCheckingPrintWriter(File file) {
        super(openFile(file));
    }

    public ErrorCheckingPrintWriter(Writer writer) {
        super(writer);
    }

    public ErrorCheckingPrintWriter(OutputStream stream) {
        super(stream);
    }

    static OutputStream openFile(File file) {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException exc) {
            // FileOutputStream reports a missing directory or a file it may not write as
            // FileNotFoundException, so that case becomes a command-line argument error.
            throw new ArgumentException("Cannot open output file " + file + ": " + exc.getMessage(), exc);
        }
    }

    /** Sets the path named in write error messages. */
    public void setPath(String path) {
        mPath = path;
    }

    @Override
    public void println() {
        super.println();
        check();
    }

    @Override
    public void close() {
        // Runs before super.close() so that any error recorded while writing is raised before the
        // stream is released.
        check();
        super.close();
    }

    private void check() {
        // checkError() flushes the stream first, so every checked println also pushes its output
        // through.
        if (checkError()) {
            throw new RuntimeException("Error writing output" + (mPath == null ? "" : " to " + mPath));
        }
    }
}
