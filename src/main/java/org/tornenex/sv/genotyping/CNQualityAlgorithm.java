/*
 * Computes a per-site copy-number quality score by handing the statistics to an R script. For each
 * sample it writes a mean, a variance, the observed count and a variant flag to a temp file. It
 * then runs the script on that file with Rscript and parses five whitespace-separated values from
 * the first non-blank, non-'#' line of output into a CNQuality. initialize must run before
 * computeSiteQuality so the script name is resolved. The ploidy and gender maps are optional, and
 * without both every sample's reference ploidy is 2.
 */
package org.tornenex.sv.genotyping;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.CollectionUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.RUtilities;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

/**
 * Computes the CNQ quality score
 */
public class CNQualityAlgorithm {
    /**
     * Starts as a relative script name and is replaced by whatever RUtilities.findRScript returns
     * for it when initialize runs.
     */
    private String mRScript = "genotyping/compute_cnqual.R";
    private PloidyMap mPloidyMap = null;
    private GenderMap mGenderMap = null;
    private File mTempDirectory = null;

    public void setPloidyMap(PloidyMap ploidyMap) {
        mPloidyMap = ploidyMap;
    }

    public void setGenderMap(GenderMap genderMap) {
        mGenderMap = genderMap;
    }

    public void setTempDirectory(File tempDir) {
        mTempDirectory = tempDir;
    }

    public void initialize() {
        mRScript = RUtilities.findRScript(mRScript);
    }

    /**
     * Samples are taken from copyNumberMap; each must also have entries in readCountMap and
     * expectedCountMap, or a RuntimeException names the missing value. m1 scales the mean, and
     * m2_0 or m2_1 scales the variance depending on whether the reference copy number is zero.
     */
    public CNQuality computeSiteQuality(GenomeInterval interval,
                                        int multiplicity,
                                        Map<String,Integer> copyNumberMap,
                                        Map<String,Number> readCountMap,
                                        Map<String,Number> expectedCountMap,
                                        double m1, double m2_0, double m2_1) {
        File dataFile = makeTempFile("compute_cnqual", "dat");
        // The try-with-resources closes the writer before Rscript starts, so the script reads a
        // complete file.
        try (ErrorCheckingPrintWriter dataWriter = new ErrorCheckingPrintWriter(new FileWriter(dataFile))) {
            writeFileHeader(dataWriter);
            writeSampleData(interval, multiplicity, copyNumberMap, readCountMap, expectedCountMap, m1, m2_0, m2_1, dataWriter);
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }

        List<String> command = new ArrayList<String>();
        command.add("Rscript");
        command.add(mRScript);
        command.add(dataFile.toString());

        // Returns the script's output as a single string and runs with mTempDirectory as its
        // directory argument.
        String output = RUtilities.runSimpleCommand(toArray(command), mTempDirectory);

        double minScore, allFisherScore, varFisherScore, logSum;
        int numSamples;
        try {
            BufferedReader reader = new BufferedReader(new StringReader(output));
            // When the output has no data line, parseNextLine returns null and the length check
            // throws a NullPointerException; the catch below rewraps it with the command and raw
            // output.
            String[] fields = parseNextLine(reader);
            if (fields.length != 5) {
                throw new RuntimeException("Invalid line");
            }
            minScore = RUtilities.parseDoubleFromR(fields[0]);
            allFisherScore = RUtilities.parseDoubleFromR(fields[1]);
            varFisherScore = RUtilities.parseDoubleFromR(fields[2]);
            // The sample count comes back through the double parser and is truncated to an int.
            numSamples = (int)RUtilities.parseDoubleFromR(fields[3]);
            logSum = RUtilities.parseDoubleFromR(fields[4]);

            // Deletion happens only on this success path, so after any parse failure the data file
            // remains in the temp directory.
            dataFile.delete();
            reader.close();
        } catch (Throwable exc) {
            // Catching Throwable also rewraps the "Invalid line" exception thrown above, so every
            // parse failure reports the full command line and the raw script output.
            throw new RuntimeException("Error running script " + CollectionUtilities.join(command) + " : " + output, exc);
        }

        return new CNQuality(minScore, allFisherScore, varFisherScore, numSamples, logSum);
    }

    /**
     * Skips empty lines and lines starting with '#', then splits on runs of whitespace; a line
     * with leading whitespace yields an empty first field.
     */
    private static String[] parseNextLine(BufferedReader reader) throws IOException {
        do {
            String line = reader.readLine();
            if (line == null) {
                return null;
            } else if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            return line.split("\\s+");
        } while (true);
    }

    /**
     * Falls back to 2 when either map is missing, and also when the ploidy map returns a negative
     * value for the sample's gender.
     */
    private int getSamplePloidy(GenomeInterval interval, String sample) {
        int expectedCopyNumber = 2;
        if (mPloidyMap != null && mGenderMap != null) {
            Gender gender = mGenderMap.getGender(sample);
            int ploidy = mPloidyMap.getIntegerPloidy(interval, gender);
            if (ploidy >= 0) {
                expectedCopyNumber = ploidy;
            }
        }
        return expectedCopyNumber;
    }

    private void writeFileHeader(PrintWriter dataWriter) {
        // Column order must match the fields written per sample in writeSampleData.
        dataWriter.println("MEAN\tVARIANCE\tCOUNT\tIS_VARIANT");
    }

    private void writeSampleData(GenomeInterval interval,
                                 int multiplicity,
                                 Map<String,Integer> copyNumberMap,
                                 Map<String,Number> readCountMap,
                                 Map<String,Number> expectedCountMap,
                                 double m1, double m2_0, double m2_1,
                                 PrintWriter dataWriter) {
        for (Map.Entry<String,Integer> entry : copyNumberMap.entrySet()) {
            String sample = entry.getKey();
            Integer copyNumber = entry.getValue();
            Number expected = expectedCountMap.get(sample);
            Number count = readCountMap.get(sample);
            assertNotNull(interval, sample, copyNumber, "copyNumber");
            assertNotNull(interval, sample, expected, "expected");
            assertNotNull(interval, sample, count, "count");

            // Example: multiplicity 1 and ploidy 2 give refCopyNumber 2 and factor 2, so with
            // expected 100 and m1 0.5 the mean is 100 and the variance is 200*m2_1. With ploidy 0
            // the factor becomes 1, the mean is 50, and the variance is 100*m2_0.
            int refCopyNumber = multiplicity * getSamplePloidy(interval, sample);
            int factor = (refCopyNumber == 0 ? 1 : refCopyNumber);
            double mean = factor * expected.doubleValue() * m1;
            double variance = factor * expected.doubleValue() * (refCopyNumber == 0 ? m2_0 : m2_1);

            // A sample is variant whenever its called copy number differs from the reference, e.g.
            // copy number 3 against reference 2 gives TRUE.
            boolean isVariant = (copyNumber.intValue() != refCopyNumber);
            dataWriter.println(RUtilities.formatDoubleForR(mean) +
                               "\t" + RUtilities.formatDoubleForR(variance) +
                               "\t" + RUtilities.formatDoubleForR(count.doubleValue()) +
                               "\t" + (isVariant ? "TRUE" : "FALSE"));
        }
    }

    /**
     * With a null mTempDirectory, File.createTempFile uses the system default temp directory; the
     * prefix "tmp_<name>_" gets a unique infix.
     */
    protected File makeTempFile(String name, String suffix) {
        try {
            String fileName = "tmp_" + name + "_";
            return File.createTempFile(fileName, "." + suffix, mTempDirectory);
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * valueName is concatenated into the format string itself, and only sample and interval fill
     * the %s slots.
     */
    private void assertNotNull(GenomeInterval interval, String sample, Number value, String valueName) {
        if (value == null) {
            throw new RuntimeException(String.format(valueName +
                                                     " is null for sample %s on the interval %s",
                                                     sample, interval.toString()));
        }
    }

    private String[] toArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    /**
     * Class which holds the scores computed by CNQual
     */
    public static class CNQuality {
        /**
         * The no-argument constructor leaves every score NaN and the sample count 0.
         */
        private double mMinScore = Double.NaN;
        private double mAllFisherScore = Double.NaN;
        private double mVarFisherScore = Double.NaN;
        private int mNumSamples = 0;
        private double mLogSum = Double.NaN;

        public CNQuality() {
        }

        public CNQuality(double minScore,
                         double allFisherScore, double varFisherScore,
                         int numSamples, double logSum) {
            this.mMinScore = minScore;
            this.mAllFisherScore = allFisherScore;
            this.mVarFisherScore = varFisherScore;
            this.mNumSamples = numSamples;
            this.mLogSum = logSum;
        }

        public double getMinScore() {
            return mMinScore;
        }

        public double getAllFisherScore() {
            return mAllFisherScore;
        }

        public double getVarFisherScore() {
            return mVarFisherScore;
        }

        /**
         * Returns the int count widened to double.
         */
        public double getNumSamples() {
            return mNumSamples;
        }

        public double getLogSum() {
            return mLogSum;
        }
    }
}
