package org.tornenex.sv.metadata.arrays;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.tornenex.sv.util.ArrayUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * A class for accessing tabular files with intensity data.
 *
 * The tabular file should be a text or compressed (must be named *.gz) file with a header line with column names.
 * The first three columns hold the probe name, the chromosome and the chromosomal coordinate in base pairs.
 * Intensity columns start at the first column whose name begins with prefix "NA"; all following columns are
 * taken as samples. Rows with larger chromosomal coordinates should come later in the file, so that the index
 * can be searched by bisection. A subset of samples can be requested by name.
 *
 * An index of the tabular file holds rows with the entries (separated by tab):
 * <ol>
 * <li>chromosome name</li>
 * <li>chromosomal coordinate (base pairs)</li>
 * <li>file offset in bytes</li>
 * </ol>
 * The index file must exist a priori; it can be created by method writeFileIndex(). Within the indexed interval
 * the coordinates must be in ascending order.
 */
public class ArrayIntensityAccessor {

    private boolean mDebug = false;
    private GenomeInterval mIndexInterval = null;
    private FileIndex mFileIndex = null;

    public boolean getDebug() {
        return mDebug;
    }

    public void setDebug(boolean value) {
        mDebug = value;
    }

    public void setIndexInterval(GenomeInterval interval) {
        mIndexInterval = interval;
    }

    /**
     * setIndexInterval must be called first. Only index rows inside that interval are loaded, so
     * later queries see nothing outside it.
     */
    public void initIntensityFile(File intensityFile, File indexFile) throws IOException {
        if (mIndexInterval == null) throw new IllegalStateException("Index interval not initialized");
        mFileIndex = readFileIndex(intensityFile, indexFile, mIndexInterval);
    }

    public List<ArrayIntensities> getIntensities(GenomeInterval interval, List<String> samples) {
        if (mFileIndex == null) throw new IllegalStateException("Intensity file not initialized");

        List<ArrayIntensities> resultList = new ArrayList<ArrayIntensities>();
        FileIndex fileIndex = mFileIndex;

        if (!isSameSequence(fileIndex.getChromosome(), interval.getSequenceName())) {
            return resultList;
        }
        int rowIndex = fileIndex.getRowIndex(interval.getStart());
        if (rowIndex < 0) {
            return resultList;
        }

        // Build the array of requested samples and, for a subset, a map from sample name to output position.
        String[] sampleArray = null;
        Map<String, Integer> sampleIndexMap = null;
        // With no subset, output positions equal file sample positions, and sampleIndexMap stays
        // null.
        if (samples == null) { // all samples from the fileIndex
            sampleArray = fileIndex.getSamples();
        } else { // samples from an argument
            sampleArray = samples.toArray(new String[samples.size()]);
            // A duplicated requested name maps to its last position; earlier copies keep NaN.
            sampleIndexMap = createSampleIndexMap(sampleArray);

            // Return empty intensities if the file index does not contain any of the requested samples
            if (!fileContainsSomeSamples(fileIndex, sampleIndexMap.keySet())) {
                return resultList;
            }
        }

        try {
            File dataFile = fileIndex.getDataFile();
            long fileOffset = fileIndex.getFileOffsets()[rowIndex];

            InputStream inputStream = new FileInputStream(dataFile);
            if (dataFile.getName().endsWith(".gz")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            seekToOffset(inputStream, fileOffset);

            LineNumberReader reader = new LineNumberReader(new InputStreamReader(inputStream));
            while (true) {
                String line = reader.readLine();
                if (line == null) break;

                String text = line.trim();
                if (text.length() == 0) continue;
                if (text.startsWith("#")) continue;

                // Splitting the trimmed text keeps leading whitespace from producing an empty
                // first field.
                String[] fields = text.split("\\s+");
                String id = fields[0];
                String chromosome = fields[1];
                int coordinate = Integer.parseInt(fields[2]);

                // The seek lands on a row of the indexed chromosome, so the first row read must
                // match. After rows have been collected, a new chromosome ends the scan.
                if (!chromosome.equals(fileIndex.getChromosome())) {
                    if (resultList.isEmpty()) {
                        throw new RuntimeException("Internal error: chromosome mismatch: " + dataFile);
                    } else {
                        break;
                    }
                }
                // getRowIndex returned the first indexed row at or after the start, so a smaller
                // coordinate means the data file and index disagree.
                if (coordinate < interval.getStart()) {
                    throw new RuntimeException("Internal error: coordinate mismatch: " + dataFile);
                }
                // An end of 0 or less means the interval is open to the right.
                if (interval.getEnd() > 0 && coordinate > interval.getEnd()) {
                    break;
                }

                int sampleOffset = fileIndex.getSampleOffset();
                String[] fileSamples = fileIndex.getSamples();
                double[] values = new double[sampleArray.length];
                // Requested samples absent from the file stay NaN.
                Arrays.fill(values, Double.NaN);

                for (int i = 0; i < fileSamples.length; i++) {
                    int sampleIndex = i;
                    if (sampleIndexMap != null) {
                        String sample = fileSamples[i];
                        Integer computedSampleIndex = sampleIndexMap.get(sample);
                        // Skip this sample if it does not match requested samples
                        if (computedSampleIndex == null) {
                            continue;
                        } else {
                            sampleIndex = computedSampleIndex;
                        }
                    }
                    // Header and data rows are split the same way, so column sampleOffset + i
                    // holds file sample i.
                    double value = Double.parseDouble(fields[sampleOffset + i]);
                    values[sampleIndex] = value;
                }
                resultList.add(new ArrayIntensities(id, interval.getSequenceName(), coordinate, sampleArray, values));
            }
            reader.close();
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }

        return resultList;
    }

    private boolean isSameSequence(String seqName1, String seqName2) {
        if (seqName1.equals(seqName2)) return true;

        // Ignore the prefix "chr" in sequence names
        if (seqName1.startsWith("chr") && seqName1.length() > 3) {
            seqName1 = seqName1.substring(3);
        }
        if (seqName2.startsWith("chr") && seqName2.length() > 3) {
            seqName2 = seqName2.substring(3);
        }

        if (seqName1.equals(seqName2)) return true;

        // Sequence names 23 and 24 are alternatives for X and Y
        if ((seqName1.equals("X") && seqName2.equals("23")) || (seqName1.equals("23") && seqName2.equals("X")) ||
                (seqName1.equals("Y") && seqName2.equals("24")) || (seqName1.equals("24") && seqName2.equals("Y"))) {
            return true;
        }

        return false;
    }

    /**
     * GZIP streams cannot seek, so this reads and discards bytes from the start of the
     * decompressed data. Offsets written by writeFileIndex count decompressed bytes, so they match
     * here. skip() may return fewer bytes than asked, hence the loop.
     */
    private void seekToOffset(InputStream stream, long fileOffset) throws IOException {
        long count = fileOffset;
        while (count > 0) {
            long skippedBytes = stream.skip(count);
            if (skippedBytes <= 0) {
                throw new EOFException("File offset " + fileOffset + " is past the end of the file");
            }
            count -= skippedBytes;
        }
    }

    private Map<String, Integer> createSampleIndexMap(String[] samples) {
        Map<String, Integer> map = new HashMap<String, Integer>(samples.length);
        for (int i = 0; i < samples.length; i++) {
            String sample = samples[i];
            map.put(sample, i);
        }
        return map;
    }

    private boolean fileContainsSomeSamples(FileIndex fileIndex, Set<String> sampleSet) {
        for (String sample : fileIndex.getSamples()) {
            if (sampleSet.contains(sample)) return true;
        }
        return false;
    }

    private FileIndex readFileIndex(File intensityFile, File indexFile, GenomeInterval interval) throws IOException {
        // Read the list of sample names in the intensity file (first line) to create FileIndex metadata
        InputStream inputStream = new FileInputStream(intensityFile);
        if (intensityFile.getName().endsWith(".gz")) {
            inputStream = new GZIPInputStream(inputStream);
        }
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(inputStream));
        String[] fileHeader = reader.readLine().split("\\s+");
        reader.close();

        int fileSampleOffset = 0;
        // Sample columns start at the first header field beginning with "NA". If none does, the
        // offset reaches the header length and the count is 0.
        while (fileSampleOffset < fileHeader.length && !fileHeader[fileSampleOffset].startsWith("NA")) {
            fileSampleOffset++;
        }
        int sampleCount = fileHeader.length - fileSampleOffset;
        if (sampleCount <= 0) {
            throw new RuntimeException("Error parsing file header: " + intensityFile);
        }
        String[] fileSamples = new String[sampleCount];
        System.arraycopy(fileHeader, fileSampleOffset, fileSamples, 0, sampleCount);

        // Read the fileIndex file
        int lastCoordinate = 0;
        List<Integer> fileCoordinates = new ArrayList<Integer>();
        List<Long> fileOffsets = new ArrayList<Long>();
        reader = new LineNumberReader(new FileReader(indexFile));
        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            String[] fields = line.split("\t");
            if (fields.length != 3) throw new RuntimeException("Invalid index file: " + indexFile);
            String chr = fields[0];
            int coordinate = Integer.parseInt(fields[1]);
            long fileOffset = Long.parseLong(fields[2]);
            // only keep the records within the genomic interval
            if (chr.equals(interval.getSequenceName()) && (coordinate >= interval.getStart()) &&
                    (interval.getEnd() <= 0 || coordinate <= interval.getEnd())) {
                // check if index file rows are ordered by coordinates
                if (coordinate < lastCoordinate) {
                    throw new RuntimeException("Index file " + indexFile + " not sorted: " + coordinate);
                }
                lastCoordinate = coordinate;
                // the data file is not checked if it is sorted!
                fileCoordinates.add(coordinate);
                fileOffsets.add(fileOffset);
            }
        }
        reader.close();
        int[] coordinates = ArrayUtilities.toIntArray(fileCoordinates);
        long[] offsets = ArrayUtilities.toLongArray(fileOffsets);

        return new FileIndex(
                intensityFile, interval.getSequenceName(), fileSamples, fileSampleOffset, coordinates, offsets);
    }

    /**
     * Makes a text file index indicating lines of an input file and binary file offsets to seek to when reading the
     * file. Within each chromosome the input file must be sorted by coordinate.
     *
     * @param intensityFile  text input file
     * @param indexFile  output index file to create
     */
    public void writeFileIndex(File intensityFile, File indexFile) throws IOException {
        InputStream inputStream = new FileInputStream(intensityFile);
        if (intensityFile.getName().endsWith(".gz")) {
            inputStream = new GZIPInputStream(inputStream);
        }
        ErrorCheckingPrintWriter writer = new ErrorCheckingPrintWriter(new FileWriter(indexFile));
        InputStream reader = new BufferedInputStream(inputStream);
        int lineNumber = 0;
        long fileOffset = 0;
        String[] fileHeader = null;
        String fileChromosome = null;
        int fileCoordinate = 0;
        while (true) {
            byte[] lineData = readLineBytes(reader);
            if (lineData == null) break;
            lineNumber++;
            String line = new String(lineData);
            // The offset is captured before this line's length is added, so it points at the
            // line's first byte. A 20-byte header and a 30-byte first data row give offsets 20 and
            // 50 for the first two data rows.
            long currentOffset = fileOffset;
            // count the bytes of the line and its terminator as stored in the file
            int lineBytes = lineData.length;
            fileOffset += lineBytes;

            String[] fields = line.split("\\s+");
            // The first line is the header; it only fixes the expected column count and gets no
            // index row.
            if (fileHeader == null) {
                if (fields.length < 3) {
                    reportSyntaxError(intensityFile, lineNumber - 1, "Invalid header");
                }
                fileHeader = fields;
                continue;
            }

            if (fields.length != fileHeader.length) {
                reportSyntaxError(intensityFile, lineNumber - 1, "Invalid input line");
            }
            String id = fields[0];
            String chr = fields[1];
            int coordinate = Integer.parseInt(fields[2]);

            // The sort check only compares rows on the same chromosome. A change of chromosome
            // restarts it at that row's coordinate.
            if (fileChromosome != null && fileChromosome.equals(chr)) {
                if (coordinate < fileCoordinate) {
                    reportSyntaxError(intensityFile, lineNumber - 1, "File not sorted");
                } else {
                    fileCoordinate = coordinate;
                }
            } else {
                fileChromosome = chr;
                fileCoordinate = coordinate;
            }
            writer.println(chr + "\t" + coordinate + "\t" + currentOffset);
        }
        writer.close();
        reader.close();
    }

    /**
     * Reads one line with its terminator (\n, \r\n or \r) as bytes; returns null at the end of the stream.
     */
    private byte[] readLineBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int ch;
        while ((ch = stream.read()) >= 0) {
            buffer.write(ch);
            if (ch == '\n') break;
            if (ch == '\r') {
                // mark(1) needs a stream that supports mark and reset; writeFileIndex passes a
                // BufferedInputStream. A lone '\r' followed by another byte resets, so the next
                // line keeps its first byte.
                stream.mark(1);
                if (stream.read() == '\n') {
                    buffer.write('\n');
                } else {
                    stream.reset();
                }
                break;
            }
        }
        // An empty buffer only happens at end of stream, because every line read holds at least
        // its terminator or one data byte.
        return (buffer.size() == 0) ? null : buffer.toByteArray();
    }

    private void reportSyntaxError(File inputFile, int line, String message) {
        throw new RuntimeException("Error: " + inputFile.toString() + ", " + line + ": " + message);
    }

    private static class FileIndex {

        private File mDataFile;
        private String mChromosome;
        private String[] mSamples;
        private int mSampleOffset;
        private int[] mCoordinates;
        private long[] mFileOffsets;

        FileIndex(File dataFile, String chromosome, String[] samples, int sampleOffset,
                int[] coordinates, long[] fileOffsets) {
            mDataFile = dataFile;
            mChromosome = chromosome;
            mSamples = samples;
            mSampleOffset = sampleOffset;
            mCoordinates = coordinates;
            mFileOffsets = fileOffsets;
        }

        public File getDataFile() {
            return mDataFile;
        }

        public String getChromosome() {
            return mChromosome;
        }

        public String[] getSamples() {
            return mSamples;
        }

        public int getSampleOffset() {
            return mSampleOffset;
        }

        public int[] getCoordinates() {
            return mCoordinates;
        }

        public long[] getFileOffsets() {
            return mFileOffsets;
        }

        /**
         * Returns the index of the first indexed row whose coordinate is at or after a genomic coordinate.
         * Uses bisection search.
         *
         * @param coordinate  genomic coordinate (position)
         * @return  row index, or -1 if all indexed coordinates are smaller
         */
        public int getRowIndex(int coordinate) {
            // binarySearch returns -(insertionPoint + 1) when the coordinate is absent. For
            // coordinates [100, 200, 200, 300], a query of 250 gives -4, so index 3. A query of
            // 400 gives index 4, which is the array length.
            int index = Arrays.binarySearch(mCoordinates, coordinate);
            if (index < 0) {
                index = -(index + 1);
            }
            // step back to the first of several rows at the same coordinate
            while (index > 0 && mCoordinates[index - 1] == coordinate) {
                index--;
            }
            // This also covers an empty index, where every query maps to 0.
            if (index >= mCoordinates.length) { // right of the last indexed coordinate
                return -1;
            }
            return index;
        }
    }
}
