package org.tornenex.sv.annotation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a tab-delimited genotyping aux file (a header line, then one line per variant ID),
 * looking lines up by ID; lookups in file order read the file once.
 */
public class AuxFileReader {

    private File mFile = null;
    private BufferedReader mReader = null;
    private String[] mFileHeader = null;

    public AuxFileReader(String auxFilePrefix, String suffix) {
        this(getAuxFile(auxFilePrefix, suffix));
    }

    public AuxFileReader(File file) {
        mFile = file;
        open();
    }

    /**
     * @return the aux file named by prefix and suffix
     */
    public static File getAuxFile(String auxFilePrefix, String suffix) {
        return new File(auxFilePrefix + suffix);
    }

    /**
     * @return the fields of the header line
     */
    public String[] getFileHeader() {
        return mFileHeader;
    }

    /**
     * @return the fields of the line for the ID, or null if there is none
     */
    public String[] getInputLine(String id) {
        // Scans on from the current line, so IDs looked up in file order are all found in one pass
        // through the file.
        String[] fields = scan(id);
        if (fields == null) {
            // Not after the current line: search once more from the top
            close();
            open();
            fields = scan(id);
        }
        return fields;
    }

    public void close() {
        try {
            if (mReader != null) {
                mReader.close();
                mReader = null;
            }
        } catch (IOException exc) {
            throw new RuntimeException("Error closing " + mFile + ": " + exc.getMessage(), exc);
        }
    }

    private void open() {
        try {
            mReader = new BufferedReader(new FileReader(mFile));
            String header = mReader.readLine();
            if (header == null) {
                // Release the file before throwing, since no reader will be kept.
                close();
                throw new RuntimeException("Empty aux file: " + mFile);
            }
            // The -1 limit keeps trailing empty fields, so every line splits into as many columns
            // as its tabs imply.
            mFileHeader = header.split("\t", -1);
        } catch (IOException exc) {
            throw new RuntimeException("Error reading " + mFile + ": " + exc.getMessage(), exc);
        }
    }

    private String[] scan(String id) {
        try {
            for (String line = mReader.readLine(); line != null; line = mReader.readLine()) {
                String[] fields = line.split("\t", -1);
                // An empty line still splits to one empty field, so fields[0] always exists.
                if (fields[0].equals(id)) {
                    return fields;
                }
            }
            return null;
        } catch (IOException exc) {
            throw new RuntimeException("Error reading " + mFile + ": " + exc.getMessage(), exc);
        }
    }
}
