/*
 * Holds one array-intensity record (an identifier, its genome interval, sample names and intensity
 * values) and exposes its interval through GenomeAnnotation.
 */
package org.tornenex.sv.annotation;

import org.tornenex.sv.util.GenomeInterval;

public class ArrayIntensity implements GenomeAnnotation {

    private String mId = null;
    private GenomeInterval mInterval = null;
    private String[] mSamples = null;
    private double[] mIntensities = null;

    /**
     * The arrays are kept as passed rather than copied, and the getters hand back the same
     * references, so a caller's changes are seen by every holder of this object.
     */
    ArrayIntensity(String  id, GenomeInterval interval, String[] samples, double[] intensities) {
        mId = id;
        mInterval = interval;
        mSamples = samples;
        mIntensities = intensities;
    }
    
    public String getId() {
        return mId;
    }

    @Override
    public GenomeInterval getInterval() {
        return mInterval;
    }

    public double[] getIntensities() {
        return mIntensities;
    }

    public String[] getSamples() {
        return mSamples;
    }

    @Override
    public String toString() {
        return "ArrayIntensity " + mId + " " + mInterval;
    }
}
