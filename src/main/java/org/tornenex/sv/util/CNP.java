/*
 * Holds a site's id, chromosome and left and right breakpoint bounds, all fixed by the
 * constructor, alongside a type and a string-keyed attribute map that callers may change after
 * construction. toString renders only the id and coordinates, as "id
 * chrom:leftStart-leftEnd:rightStart-rightEnd", and leaves out the type and attributes.
 */
package org.tornenex.sv.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy number polymorphism: a site whose left and right breakpoints each lie in an interval,
 * with a type (e.g. DEL, CNV) and named attributes attached by the algorithms.
 */
public class CNP {

    private final String mCnpId;
    private final String mChromosome;
    private final int mLeftStart;
    private final int mLeftEnd;
    private final int mRightStart;
    private final int mRightEnd;
    /**
     * Stays null until setCnpType is called; no default type is assigned.
     */
    private String mCnpType = null;
    /**
     * Setting an existing key replaces its value; getAttribute returns null both for an unset key
     * and for a key set to null.
     */
    private final Map<String, Object> mAttributes = new HashMap<String, Object>();

    public CNP(String cnpId, String chromosome, int leftStart, int leftEnd, int rightStart, int rightEnd) {
        mCnpId = cnpId;
        mChromosome = chromosome;
        mLeftStart = leftStart;
        mLeftEnd = leftEnd;
        mRightStart = rightStart;
        mRightEnd = rightEnd;
    }

    public String getCnpId() {
        return mCnpId;
    }

    public String getChromosome() {
        return mChromosome;
    }

    public int getLeftStart() {
        return mLeftStart;
    }

    public int getLeftEnd() {
        return mLeftEnd;
    }

    public int getRightStart() {
        return mRightStart;
    }

    public int getRightEnd() {
        return mRightEnd;
    }

    public String getCnpType() {
        return mCnpType;
    }

    public void setCnpType(String cnpType) {
        mCnpType = cnpType;
    }

    public Object getAttribute(String key) {
        return mAttributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        mAttributes.put(key, value);
    }

    @Override
    public String toString() {
        return mCnpId + " " + mChromosome + ":" + mLeftStart + "-" + mLeftEnd + ":" + mRightStart + "-" + mRightEnd;
    }
}
