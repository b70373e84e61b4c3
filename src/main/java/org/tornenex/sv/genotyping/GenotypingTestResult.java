/*
 * Holds a genotyping outcome for one CNP: log-likelihood arrays keyed by sample name, an optional
 * no-prior set of arrays, result-level attributes and per-sample attribute maps. The optional maps
 * start out null and are filled by the package-private setters. Because of this, each lookup
 * getter returns null both when the map is absent and when the key is missing.
 */
package org.tornenex.sv.genotyping;

import java.util.HashMap;
import java.util.Map;

import org.tornenex.sv.util.CNP;

public class GenotypingTestResult {

    private CNP mCnp;
    private Map<String, double[]> mLogLikelihoodMap;
    private Map<String, double[]> mLogLikelihoodMapNoPrior = null;
    private Map<String, Object> mAttributeMap = null;
    private Map<String, Map<String, Object>> mSampleAttributeMap = null;

    public GenotypingTestResult(CNP cnp, Map<String, double[]> llMap) {
        mCnp = cnp;
        mLogLikelihoodMap = llMap;
    }

    public CNP getCnp() { return mCnp; }
    public Map<String, double[]> getLogLikelihoodMap() { return mLogLikelihoodMap; }
    public Map<String, Object> getAttributeMap() { return mAttributeMap; }
    public Map<String, Map<String, Object>> getSampleAttributeMap() { return mSampleAttributeMap; }

    public double[] getLogLikelihoods(String sample) {
        return (mLogLikelihoodMap == null ? null : mLogLikelihoodMap.get(sample));
    }

    public double[] getLogLikelihoodsNoPrior(String sample) {
        return (mLogLikelihoodMapNoPrior == null  ? null : mLogLikelihoodMapNoPrior.get(sample));
    }

    public Object getAttribute(String key) {
        return (mAttributeMap == null ? null : mAttributeMap.get(key));
    }

    public Map<String, Object> getSampleAttributes(String sample) {
        return (mSampleAttributeMap == null ? null : mSampleAttributeMap.get(sample));
    }

    void setLogLikelihoodsMapNoPrior(Map<String,double[]> value) {
        mLogLikelihoodMapNoPrior = value;
    }

    /**
     * A null value removes the key from an existing map. In any other case the map is created on
     * first use and the pair is stored.
     */
    void setAttribute(String key, Object value) {
        if (value == null && mAttributeMap != null) {
            mAttributeMap.remove(key);
            return;
        }

        if (mAttributeMap == null) {
            mAttributeMap = new HashMap<String,Object>();
        }
        mAttributeMap.put(key, value);
    }

    /**
     * A null value deletes the key without creating any map, while a non-null value creates the
     * outer and per-sample maps as needed. For example, ("s1","depth",5) builds both maps; a later
     * ("s1","depth",null) removes that entry but leaves s1's now-empty map in place.
     */
    void setSampleAttribute(String sample, String key, Object value) {
        if (mSampleAttributeMap == null && value == null) {
            return;
        }

        if (mSampleAttributeMap == null) {
            mSampleAttributeMap = new HashMap<String, Map<String, Object>>();
        }

        Map<String, Object> attrMap = mSampleAttributeMap.get(sample);
        if (attrMap == null && value == null) {
            return;
        }

        if (attrMap == null) {
            attrMap = new HashMap<String, Object>();
            mSampleAttributeMap.put(sample, attrMap);
        }

        if (value == null) {
            attrMap.remove(key);
        }
        else {
            attrMap.put(key, value);
        }
    }

    /**
     * Replaces the whole per-sample map and discards entries set earlier; later setSampleAttribute
     * calls write into this given map.
     */
    void setSampleAttributeMap(Map<String, Map<String, Object>> value) {
        mSampleAttributeMap = value;
    }
}
