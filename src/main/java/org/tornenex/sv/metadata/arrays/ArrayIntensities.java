package org.tornenex.sv.metadata.arrays;

/**
 * Holds the intensity values of a single array probe at one genomic position for a set of samples.
 * Intensities are in the same order as the sample names.
 */
public class ArrayIntensities {

    private String mProbeName;
    private String mChromosome;
    private int mPosition;
    private String[] mSamples;
    private double[] mIntensities;

    public ArrayIntensities(String probeName, String chromosome, int position, String[] samples, double[] intensities) {
        mProbeName = probeName;
        mChromosome = chromosome;
        mPosition = position;
        mSamples = samples;
        mIntensities = intensities;
    }

    public String getProbeName() {
        return mProbeName;
    }

    public String getChromosome() {
        return mChromosome;
    }

    public int getPosition() {
        return mPosition;
    }

    public String[] getSamples() {
        return mSamples;
    }

    public double[] getIntensities() {
        return mIntensities;
    }
}
