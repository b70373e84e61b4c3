/*
 * Stores and reloads per-read-group GC profiles as a ZIP archive, with one text entry per
 * ReadGroupPath. The static write methods build the archive. Each entry name escapes the sample,
 * library and read-group IDs into a slash-separated path ending in gcprofile.txt. Each entry holds
 * a header line followed by one tab-separated line per bin. An instance holds only the archive
 * location; getProfileDataMap reopens it on each call, turns entry names back into ReadGroupPath
 * keys and parses each entry's text into GCProfileData. Name encoding and decoding must stay in
 * step, since any name that does not decode stops the whole load.
 */
package org.tornenex.sv.metadata.gc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Manages the caching and loading of a collection of GC profiles.
 * GC profiles are cached in a ZIP archive.
 */
public class GCProfileZipFile {

    /**
     * Location of the archive; set once by the constructor and read again on every call to
     * getProfileDataMap.
     */
    private FileLocation mInputFile;

    /** 
     * Opens the GC Profile file for the given input.
     * Should normally not be used directly;
     * use GCProfileMapLoader to transparently load GC Profile maps.
     */
    public static GCProfileZipFile open(FileLocation zipFile) {
        return new GCProfileZipFile(zipFile);
    }

    /**
     * Saves a collection of GC profiles in an output file.
     *
     * @param outputFile the output file
     *
     * @param profileDataMap the Map of GC profiles indexed by ReadGroupPath
     *
     * @return the GCProfileZipFile for the given output file
     */
    public static GCProfileZipFile write(
            File outputFile, Map<ReadGroupPath,GCProfileData> profileDataMap) {

        try {
            // Entries are written in the map's iteration order. An IOException from any entry is
            // rethrown unchecked with the file name, and then no GCProfileZipFile is returned.
            ZipOutputStream zipStream = new ZipOutputStream(
                new FileOutputStream(outputFile));
            for (Map.Entry<ReadGroupPath,GCProfileData> entry : 
                     profileDataMap.entrySet()) {
                ReadGroupPath libPath = entry.getKey();
                ZipEntry zipEntry = new ZipEntry(
                    encodeReadGroupPath(libPath));
                zipStream.putNextEntry(zipEntry);
                // writeGCProfile flushes its text but leaves the zip stream open, so later entries
                // can still be added to the same archive.
                writeGCProfile(zipStream, entry.getValue());
                zipStream.closeEntry();
            }
            zipStream.close();
        }
        catch (IOException exc) {
            throw new RuntimeException("Error writing GC profile archive "+
                                       outputFile+": "+ exc.getMessage(), exc);
        }
        return new GCProfileZipFile(new FileLocation(outputFile));
    }

    // Writes a reference GC profile to a new output file.
    public static GCProfileZipFile writeReferenceProfile(
            File outputFile, String entryName, GCProfileData gcProfile) {

        try {
            ZipOutputStream zipStream = new ZipOutputStream(
                new FileOutputStream(outputFile));
            // The entry name is used as given, without escaping. For getProfileDataMap to read it
            // back, it must decode as a ReadGroupPath, for example sample/gcprofile.txt.
            ZipEntry zipEntry = new ZipEntry(entryName);
            zipStream.putNextEntry(zipEntry);
            writeGCProfile(zipStream, gcProfile);
            zipStream.closeEntry();
            zipStream.close();
        }
        catch (IOException exc) {
            throw new RuntimeException("Error writing reference GC profile "+
                                       outputFile+": " + exc.getMessage(), exc);
        }
        return new GCProfileZipFile(new FileLocation(outputFile));
    }

    public GCProfileZipFile(FileLocation zipFile) {
        mInputFile = zipFile;
    }

    public void close() {
    }

    public Map<ReadGroupPath,GCProfileData> getProfileDataMap() {
        try {
            // LinkedHashMap keeps the profiles in the order their entries appear in the archive.
            Map<ReadGroupPath,GCProfileData> map = 
                new LinkedHashMap<ReadGroupPath,GCProfileData>();
            ZipInputStream zipStream = new ZipInputStream(
                mInputFile.newInputStream());
            try {
                ZipEntry entry = zipStream.getNextEntry();
                while(entry != null) {
                    ReadGroupPath libPath = parseEntry(entry);
                    if (libPath != null) {
                        // A second entry that decodes to the same ReadGroupPath aborts the load
                        // rather than replacing the first.
                        if (map.get(libPath) != null) throw new RuntimeException(
                            "Duplicate entries in GC profile file: " + mInputFile);
                        // The reader wraps the zip stream itself, so it sees only the current
                        // entry's bytes. It is never closed, because closing an InputStreamReader
                        // closes the zip stream underneath it.
                        LineNumberReader reader = new LineNumberReader(
                            new InputStreamReader(zipStream));
                        GCProfileData profileData = parseProfileData(
                            entry.getName(), reader);
                        map.put(libPath, profileData);
                        zipStream.closeEntry();
                    }
                    entry = zipStream.getNextEntry();
                }
            } finally {
                zipStream.close();
            }
            return map;
        }
        catch (IOException exc) {
            // I/O failures are reported as ArgumentException naming the input file, while format
            // errors raised during parsing stay RuntimeException.
            throw new ArgumentException("Error reading input file "+
                                        mInputFile + ": " + exc.getMessage(),
                                        exc);
        }
    }

    private ReadGroupPath parseEntry(ZipEntry entry) {
        // Directories and META-INF/ entries are skipped by returning null; any other name must
        // decode or the load fails.
        if (entry.isDirectory()) return null;
        if (entry.getName().startsWith("META-INF/")) return null;
        ReadGroupPath libPath = decodeReadGroupPath(entry.getName());
        if (libPath == null) throw new RuntimeException(
            "Cannot parse GC profile entry: " + entry.getName());
        return libPath;
    }

    private GCProfileData parseProfileData(String fileName,
                                           LineNumberReader reader)
        throws IOException {

        // windowHalfWidth doubles as the header flag: it is 0 until the first line is read, and
        // the header rejects values of 0 or less, so only the first line is taken as the header.
        // binSize stays 1 when the header has a single column.
        int windowHalfWidth = 0;
        int binSize = 1;
        int numEntries = 0;
        int entry = 0;
        double[] readCounts = null;
        double[] baseCounts = null;
        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            String[] parts = line.split("\\s+");
            if (windowHalfWidth == 0) {
                windowHalfWidth = Integer.parseInt(parts[0]);
                if (windowHalfWidth <= 0) throw new RuntimeException(
                    "Invalid GC profile window size ("+fileName+"): " +
                    windowHalfWidth);
                if (parts.length == 2) binSize = Integer.parseInt(parts[1]);
                // The full window covers the center plus the half width on each side, e.g. half
                // width 50 gives 101. GCProfileAlgorithm.getEntryCount then fixes how many data
                // lines must follow.
                int windowSize = 2 * windowHalfWidth + 1;
                numEntries = GCProfileAlgorithm.getEntryCount(
                    windowSize, binSize);
                readCounts = new double[numEntries];
                baseCounts = new double[numEntries];
            }
            else {
                // Data lines need three columns. The first, the position fraction written by
                // writeGCProfile, is ignored, and bins are filled in line order.
                if (parts.length != 3) throw new RuntimeException(
                    "Invalid GC profile line ("+fileName+"): "+line);
                double readCount = Double.parseDouble(parts[1]);
                double baseCount = Double.parseDouble(parts[2]);
                if (readCount < 0) throw new RuntimeException(
                    "Invalid GC profile read count ("+fileName+"): "+readCount);
                if (baseCount < 0) throw new RuntimeException(
                    "Invalid GC profile base count ("+fileName+"): "+baseCount);
                readCounts[entry] = readCount;
                baseCounts[entry] = baseCount;
                entry++;
            }
        }
        // Fewer data lines than the header implies is rejected as truncated. An empty entry never
        // reads a header, so numEntries and entry both stay 0, the check passes and the profile
        // gets null count arrays.
        if (entry != numEntries) throw new RuntimeException(
            "Invalid truncated GC profile: " + fileName);
        return new GCProfileData(windowHalfWidth, binSize, 
                                 readCounts, baseCounts);
    }

    private int getNumEntries(int windowSize, int binSize) {
        return (int)StrictMath.ceil((windowSize + 1.0) / binSize);
    }

    private static void writeGCProfile(OutputStream stream,
                                       GCProfileData gcProfile) {
        ErrorCheckingPrintWriter writer = new ErrorCheckingPrintWriter(stream);
        int windowHalfWidth = gcProfile.getWindowHalfWidth();
        int binSize = gcProfile.getBinSize();
        // Header line: half width and bin size, tab-separated, as parseProfileData expects in its
        // first line.
        writer.println(windowHalfWidth + "\t" + binSize);
        double[] readCounts = gcProfile.getReadCounts();
        double[] baseCounts = gcProfile.getBaseCounts();
        int numEntries = readCounts.length;
        for (int i=0; i<numEntries; i++) {
            // The first column spreads bins evenly from 0 to 1; e.g. 5 bins give 0.000000,
            // 0.250000, 0.500000, 0.750000 and 1.000000. Counts are printed with two decimals, so
            // a reload recovers them only to 0.01.
            String line = String.format(
                "%1.6f\t%5.2f\t%5.2f", 
                i / (numEntries-1.0),
                readCounts[i],
                baseCounts[i]
                );
            writer.println(line);
        }
        // Pushes buffered text into the current zip entry before the caller closes that entry.
        writer.flush();
    }

    private static String encodeReadGroupPath(ReadGroupPath libPath) {
        // Builds sample[/library][/readGroup]/gcprofile.txt with each ID escaped; e.g. sample S1,
        // library L/2 and no read group give S1/L\/2/gcprofile.txt. A null sample ID is rejected
        // because there would be no first field.
        String entry = escapeField(libPath.getSampleId());
        if (entry == null) throw new IllegalArgumentException(
            "Invalid library path: " + libPath);
        if (libPath.getLibraryId() != null)
            entry += "/" + escapeField(libPath.getLibraryId());
        if (libPath.getReadGroupId() != null)
            entry += "/" + escapeField(libPath.getReadGroupId());
        entry += "/gcprofile.txt";
        return entry;
    }

    private static ReadGroupPath decodeReadGroupPath(String text) {
        // Reverses encodeReadGroupPath: 2 to 4 fields ending in gcprofile.txt, taken in order as
        // sample, library and read group; e.g. [S1, L/2, gcprofile.txt] gives sample S1, library
        // L/2 and no read group.
        String[] fields = parseEntryFields(text);
        if (fields.length<2 || fields.length>4 ||
            !fields[fields.length-1].equals("gcprofile.txt")) {
            throw new RuntimeException("Cannot parse GC profile entry: " + text);
        }
        String sample = fields.length>1 ? fields[0] : null;
        String library = fields.length>2 ? fields[1] : null;
        String readGroup = fields.length>3 ? fields[2] : null;
        return new ReadGroupPath(sample, library, readGroup);
    }

    static String escapeField(String field) {
        if (field == null) return field;
        // Only '/' and '\' are escaped, each by a preceding backslash, e.g. a/b becomes a\/b. A
        // field with neither character is returned unchanged, and null passes through.
        if (field.indexOf('/') < 0 && field.indexOf('\\') < 0) return field;
        int length = field.length();
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<length; i++) {
            char ch = field.charAt(i);
            if (ch == '/' || ch == '\\') builder.append('\\');            
            builder.append(ch);
        }
        return builder.toString();
    }

    private static String[] parseEntryFields(String entry) {
        int length = entry.length();
        List<String> fieldList = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        // Splits on unescaped '/' and keeps the character after each backslash literally, e.g.
        // S1/L\/2/gcprofile.txt gives [S1, L/2, gcprofile.txt].
        for (int i=0; i<length; i++) {
            char ch = entry.charAt(i);
            if (ch == '\\') {
                // found escape symbol; next char should be included
                if (i+1 == length) throw new RuntimeException(
                    "Found illegal encoding: " + entry);
                builder.append(entry.charAt(++i));
            }
            else if (ch == '/') {
                // found field delimiter; append field value to list
                fieldList.add(builder.toString());
                builder.setLength(0);
            }
            else {
                builder.append(ch);
            }
        }
        // append the final field
        if (length > 0) fieldList.add(builder.toString());
        // An empty name yields no fields, and a trailing '/' yields a final empty field, e.g. a/
        // gives [a, ].
        return fieldList.toArray(new String[fieldList.size()]);
    }

}
