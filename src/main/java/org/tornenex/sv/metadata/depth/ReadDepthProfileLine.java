package org.tornenex.sv.metadata.depth;

/**
 * A single bin of a read depth profile with its per-sample values.
 */
public class ReadDepthProfileLine {
    private ReadDepthProfile.BinInfo mBinInfo;
    private String[] mSamples;
    private double[] mObserved;
    private double[] mExpected;

    ReadDepthProfileLine(ReadDepthProfile.BinInfo binInfo, String[] samples, double[] observed, double[] expected) {
        mBinInfo = binInfo;
        mSamples = samples;
        mObserved = observed;
        mExpected = expected;
    }

    /**
     * Returns information about the genomic bin represented on this line.
     */
    public ReadDepthProfile.BinInfo getBinInfo() {
        return mBinInfo;
    }
    
    /**
     * Returns the array of sample names.
     */
    public String[] getSamples() {
        return mSamples;
    }

    /**
     * Returns the number of samples in the read depth profiles
     */
    public int getSampleCount() {
        return mSamples.length;
    }

    /**
     * Returns the name of the i-th sample in the read depth profiles.
     */
    public String getSample(int index) {
        return mSamples[index];
    }

    /**
     * Returns the observed read depth values for this bin.
     */
    public double[] getObservedValues() {
        return mObserved;
    }

    /**
     * Returns the expected read depth values for this bin.
     */
    public double[] getExpectedValues() {
        return mExpected;
    }


}
