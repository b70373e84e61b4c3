package org.tornenex.sv.annotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsing of the genotyping aux files: depth files (ID, then one value per sample) and
 * likelihood (prob) files (six fixed fields, then comma-separated values per sample).
 */
public class AuxFileUtilities {

    private static final int PROB_FILE_FIXED_FIELD_COUNT = 6;

    private AuxFileUtilities() {
    }

    /**
     * @return the samples of a depth file (counts, expected)
     */
    public static List<String> getDepthFileSampleList(AuxFileReader reader) {
        return getSampleList(reader, 1);
    }

    /**
     * @return the samples of a likelihood file
     */
    public static List<String> getProbFileSampleList(AuxFileReader reader) {
        return getSampleList(reader, PROB_FILE_FIXED_FIELD_COUNT);
    }

    /**
     * @return the values of each sample in a line of a likelihood file
     */
    public static Map<String, double[]> parseProbFileLine(AuxFileReader reader, String[] fields) {
        String[] header = reader.getFileHeader();
        Map<String, double[]> result = new LinkedHashMap<String, double[]>();
        for (int i = PROB_FILE_FIXED_FIELD_COUNT; i < fields.length; i++) {
            result.put(header[i], parseDoubleLine(fields[i].split(","), 0));
        }
        return result;
    }

    /**
     * @return the values of fields from startIndex on; NA is NaN
     */
    public static double[] parseDoubleLine(String[] fields, int startIndex) {
        double[] result = new double[fields.length - startIndex];
        for (int i = startIndex; i < fields.length; i++) {
            result[i - startIndex] = fields[i].equals("NA") ? Double.NaN : Double.parseDouble(fields[i]);
        }
        return result;
    }

    /**
     * @return the coverage (count / expected) of each sample of matching depth-file lines
     */
    public static double[] computeCoverage(String[] countFields, String[] expectedFields) {
        double[] counts = parseDoubleLine(countFields, 1);
        double[] expected = parseDoubleLine(expectedFields, 1);
        double[] result = new double[counts.length];
        for (int i = 0; i < counts.length; i++) {
            result[i] = counts[i] / expected[i];
        }
        return result;
    }

    private static List<String> getSampleList(AuxFileReader reader, int firstSampleField) {
        String[] header = reader.getFileHeader();
        return new ArrayList<String>(Arrays.asList(header).subList(firstSampleField, header.length));
    }
}
