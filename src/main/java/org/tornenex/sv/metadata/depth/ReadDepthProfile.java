package org.tornenex.sv.metadata.depth;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.tornenex.sv.util.GenomeInterval;

/**
 * Class containing the binned read depth profile of a genome.
 */
public class ReadDepthProfile {
    private BinInfo[] mBinInfo;
    private String[] mSamples;
    private double[][] mObserved;
    private double[][] mExpected;

    ReadDepthProfile(BinInfo[] binInfo, String[] samples, double[][] observed, double[][] expected) {
        mBinInfo = binInfo;
        mSamples = samples;
        mObserved = observed;
        mExpected = expected;
    }

    /**
     * Creates an instance using a single read depth profile file.
     *
     * @param profileFile The read depth profile file
     *
     * @return an instance containing the read depth profile
     */
    public static ReadDepthProfile open(File profileFile) {
        return parseProfileFile(profileFile);
    }

    /**
     * Creates an instance going several input read depth profile files and
     * merging their bins.
     *
     * @param inputLocations A list of pathnames for the input read depth files
     * @param interval Input interval (if null, profile includes the whole genome)
     * @param sampleList Optional list of samples used to filter the output columns.
     * If null, then the default column set will be all samples in all input profiles.
     */
    public static ReadDepthProfile open(List<String> inputLocations, GenomeInterval interval,
                                        List<String> sampleList) {
        return mergeProfiles(inputLocations, interval, sampleList);
    }

    /**
     * Returns the number of samples in the read depth profiles
     */
    public int getSampleCount() {
        return mSamples.length;
    }

    /**
     * Returns the array of sample names.
     */
    public String[] getSamples() {
        return mSamples;
    }

    /**
     * Returns the list of sample names as a fixed-size list backed by the sample array.
     */
    public List<String> getSampleList() {
        return Arrays.asList(mSamples);
    }

    /**
     * Returns the name of the i-th sample in the read depth profiles.
     */
    public String getSample(int index) {
        return mSamples[index];
    }

    /**
     * Returns the number of bins in the read depth profiles
     */
    public int getBinCount() {
        return mBinInfo.length;
    }

    /**
     * Returns metadata for the i-th bin.
     */
    public BinInfo getBinInfo(int binIndex) {
        return mBinInfo[binIndex];
    }

    /**
     * Returns the observed read depth values for the i-th bin.
     */
    public double[] getObservedValues(int binIndex) {
        return mObserved[binIndex];
    }

    /**
     * Returns the expected read depth values for the i-th bin.
     */
    public double[] getExpectedValues(int binIndex) {
        return mExpected[binIndex];
    }

    private static ReadDepthProfile parseProfileFile(File profileFile) {
        ReadDepthProfileReader reader = new ReadDepthProfileReader(profileFile);
        ReadDepthProfile profile = reader.readProfile();
        reader.close();
        return profile;
    }

    /**
     * Creates a new in-memory profile by merging lines from several input read depth profiles
     * with identical bin definitions at those positions.
     *
     * @param inputLocations A list of pathnames for the input read depth files
     * @param interval Input interval (if null, profile includes the whole genome)
     * @param sampleList Optional list of samples used to filter the output columns.
     * If null, then the default column set will be all samples in all input profiles.
     *
     * @return Read depth profile representing the merged file
     */
    private static ReadDepthProfile mergeProfiles(List<String> inputLocations,
                                                  GenomeInterval interval,
                                                  List<String> sampleList) {
        List<BinInfo> binInfoList = new ArrayList<>();
        List<double[]> observedList = new ArrayList<>();
        List<double[]> expectedList = new ArrayList<>();

        ReadDepthProfileMergeIterator iterator = new ReadDepthProfileMergeIterator(inputLocations);
        iterator.initInterval(interval);
        iterator.initSampleList(sampleList);
        iterator.start();

        String[] sampleArray = iterator.getSamples();
        for (ReadDepthProfileLine line : iterator) {
            binInfoList.add(line.getBinInfo());
            observedList.add(line.getObservedValues());
            expectedList.add(line.getExpectedValues());
        }

        iterator.close();
        
        int binCount = binInfoList.size();
        BinInfo[] binInfoArray = binInfoList.toArray(new BinInfo[binCount]);
        double[][] observedArray = observedList.toArray(new double[binCount][]);
        double[][] expectedArray = expectedList.toArray(new double[binCount][]);
        return new ReadDepthProfile(binInfoArray, sampleArray, observedArray, expectedArray);
    }

    /**
     * Class representing a read depth bin.
     */
    public static class BinInfo {

        private String mChromosome;
        private int mBinStart;
        private int mBinEnd;
        private double mEffectiveLength;
        private int mGCNumerator;
        private int mGCDenominator;

        public BinInfo(String chr, int start, int end, double elength, int gcNumerator, int gcDenominator) {
            mChromosome = chr;
            mBinStart = start;
            mBinEnd = end;
            mEffectiveLength = elength;
            mGCNumerator = gcNumerator;
            mGCDenominator = gcDenominator;
        }

        public String getChromosome() {
            return mChromosome;
        }

        public int getBinStart() {
            return mBinStart;
        }

        public int getBinEnd() {
            return mBinEnd;
        }

        public double getEffectiveLength() {
            return mEffectiveLength;
        }

        public int getGCNumerator() {
            return mGCNumerator;
        }

        public int getGCDenominator() {
            return mGCDenominator;
        }

        public double getGCContent() {
            if (mGCDenominator == 0) return Double.NaN;
            return (double) mGCNumerator / mGCDenominator;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null || o.getClass() != getClass()) return false;
            return equals((BinInfo) o);
        }

        public boolean equals(BinInfo other) {
            return Objects.equals(mChromosome, other.mChromosome) &&
                mBinStart == other.mBinStart &&
                mBinEnd == other.mBinEnd &&
                mEffectiveLength == other.mEffectiveLength &&
                mGCNumerator == other.mGCNumerator &&
                mGCDenominator == other.mGCDenominator;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mChromosome, mBinStart, mBinEnd, mEffectiveLength, mGCNumerator, mGCDenominator);
        }
    }
}
