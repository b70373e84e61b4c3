/*
 * Wraps a PrintStream so that each println overload shown here checks the stream's error flag
 * after writing and throws a RuntimeException on failure; other print and write methods keep
 * PrintStream's silent flag.
 */
package org.tornenex.sv.util.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that fails loudly on a write error instead of setting a flag.
 */
public class ErrorCheckingPrintStream extends PrintStream {

    public ErrorCheckingPrintStream(File file) throws IOException {
        super(ErrorCheckingPrintWriter.openFile(file));
    }

    public ErrorCheckingPrintStream(OutputStream stream) {
        super(stream);
    }

    @Override
    public void println() {
        super.println();
        check();
    }

    @Override
    public void println(String x) {
        super.println(x);
        check();
    }

    @Override
    public void println(Object x) {
        super.println(x);
        check();
    }

    private void check() {
        // checkError flushes the stream before reporting the flag, so each checked println also
        // flushes pending output.
        if (checkError()) {
            throw new RuntimeException("Error writing output");
        }
    }
}
