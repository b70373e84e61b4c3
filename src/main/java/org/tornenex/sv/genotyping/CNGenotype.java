/*
 * Holds one sample's copy number call: the chosen genotype, its confidence, the log posterior and
 * log likelihood arrays, and the filter list, all fixed by the constructor. It also keeps a map of
 * extra named attributes that callers can add, replace or remove after construction. The getters
 * return the stored array and list references themselves, so a caller's changes to them show up in
 * this object.
 */
package org.tornenex.sv.genotyping;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A copy number genotype for a single sample
 */
public class CNGenotype {
    private String mSample;
    private int mGenotype;
    private double mConfidence;
    private double[] mLogPosteriors;
    private double[] mLogLikelihoods;
    private List<String> mFilters = null;

    /**
     * Stays null until the first non-null value is set, so samples without extra attributes never
     * allocate a map.
     */
    private Map<String,Object> mAttributes = null;

    public CNGenotype(String sample, int genotype, double confidence,
                      double[] logPosteriors, double[] logLikelihoods,
                      List<String> filters) {
        mSample = sample;
        mGenotype = genotype;
        mConfidence = confidence;
        mLogPosteriors = logPosteriors;
        mLogLikelihoods = logLikelihoods;
        mFilters = filters;
    }

    public String getSample() {
        return mSample;
    }

    public int getGenotype() {
        return mGenotype;
    }

    public double getConfidence() {
        return mConfidence;
    }

    public double[] getLogPosteriors() {
        return mLogPosteriors;
    }

    public double[] getLogLikelihoods() {
        return mLogLikelihoods;
    }

    public List<String> getFilters() {
        return mFilters;
    }

    public Object getAttribute(String key) {
        return mAttributes == null ? null : mAttributes.get(key);
    }

    /**
     * Returns a read-only view, or an empty map when no attribute has ever been set.
     */
    public Map<String,Object> getAttributes() {
        if (mAttributes == null) {
            return Collections.emptyMap();
        } else {
            return Collections.unmodifiableMap(mAttributes);
        }
    }

    public void setAttribute(String key, Object value) {
        // A null value means removal, so the map never holds null values and getAttribute returns
        // null for both missing and removed keys.
        if (value == null) {
            if (mAttributes != null) {
                mAttributes.remove(key);
            }
        } else {
            if (mAttributes == null) {
                mAttributes = new HashMap<String,Object>();
            }
            mAttributes.put(key, value);
        }
    }

    /**
     * Each entry goes through setAttribute, so entries with null values delete those keys rather
     * than storing nulls; attrs itself must not be null.
     */
    public void setAttributes(Map<String,Object> attrs) {
        for (Map.Entry<String,Object> entry : attrs.entrySet()) {
            setAttribute(entry.getKey(), entry.getValue());
        }
    }
}
