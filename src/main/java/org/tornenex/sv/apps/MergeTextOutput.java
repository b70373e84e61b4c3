package org.tornenex.sv.apps;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Input;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * This app concatenates multiple text files together.
 */
public class MergeTextOutput extends CommandLineProgram {

    @Input(fullName = "inputFile", shortName = "I", required = true, doc = "Input file(s) or .list file of input files to merge")
    private List<String> mInputFilesArg = null;
    private List<File> mInputFiles = null;

    @Output(fullName = "outputFile", shortName = "O", required = true, doc = "Output file")
    private File mOutputFile = null;

    @Argument(fullName = "headerLines", shortName = "headerLines", required = false, doc = "Number of header lines in each input file")
    private Integer mHeaderLines = 1;


    public static void main(String[] args) throws Exception {
        run(new MergeTextOutput(), args);
    }

    @Override
    protected int run() {
        mInputFiles = CommandLineParser.parseFileList(mInputFilesArg);
        List<String> header = null;

        ErrorCheckingPrintWriter writer = new ErrorCheckingPrintWriter(mOutputFile);

        for (File inputFile : mInputFiles) {
            try {
                LineNumberReader reader = new LineNumberReader(new FileReader(inputFile));

                // A null or non-positive header count turns off header handling, so every line of
                // every file is copied.
                if (mHeaderLines != null && mHeaderLines > 0) {
                    // A first file that is empty yields a null header, so this branch runs again
                    // for the next file. The output header is taken from the first non-empty file.
                    if (header == null) {
                        // read header from first file and output the header once
                        header = readFileHeader(reader, mHeaderLines, inputFile);

                        if (header != null) {
                            for (String line : header) {
                                writer.println(line);
                            }
                        }
                    } else {
                        // read a header from each subsequent file and validate the header matches the previous file's
                        if (!fileHeaderMatches(header, readFileHeader(reader, mHeaderLines, inputFile))) {
                            // Both streams are closed before throwing, because the exception
                            // leaves run(). The output keeps whatever lines were already written.
                            reader.close();
                            writer.close();
                            throw new ArgumentException("Mismatched file header found in input file: " + inputFile);
                        }
                    }
                }

                String line;
                // readLine strips line terminators and println writes the platform separator.
                // Output line endings may therefore differ from the input, and the last line
                // always ends with one.
                while ((line = reader.readLine()) != null) {
                    writer.println(line);
                }

                reader.close();
            } catch (IOException exc) {
                throw new ArgumentException("Error merging input file " + inputFile + ": " + exc.getMessage(), exc);
            }
        }

        writer.close();

        return 0;
    }

    private boolean fileHeaderMatches(List<String> header1, List<String> header2) {
        // An empty file has a null header and matches any header, so it adds nothing and still
        // passes the check.
        if (header1 == null || header2 == null) {
            // headers match if one of the files has no header
            return true;
        } else {
            // Lines must match exactly and in the same order.
            return header1.equals(header2);
        }
    }

    /**
     * Reads and returns the file header (typically one line) from the given file. The reader object is left pointing to
     * the data line directly following the header. If the given file ends while still reading the header, an exception
     * is thrown. If the file is already at the end, null is returned.
     * @param reader reader to read from
     * @param lineCount number of lines to read (size of the file header)
     * @param inputFile input file being read from
     * @return file header, or null if there is no header
     */
    private List<String> readFileHeader(LineNumberReader reader, int lineCount, File inputFile) {
        List<String> header = new ArrayList<String>();

        try {
            for (int i = 0; i < lineCount; i++) {
                String line = reader.readLine();

                if (line == null) {
                    if (i == 0) {
                        // if we are still at the top of the file, then there is no header
                        return null;
                    } else {
                        // we have already read some, but not all lines of a header, so consider it an error
                        throw new ArgumentException("Input file " + inputFile + " has less than " + lineCount + " input lines");
                    }
                }

                header.add(line);
            }
        } catch (IOException exc) {
            throw new ArgumentException("Error reading input file " + inputFile + ": " + exc.getMessage(), exc);
        }

        return header;
    }
}
