package org.tornenex.sv.discovery;

import java.util.Map;

public class ClusterCoherence
    {
    /** Sum of normalized log-likelihoods for all pairs for the optimal deltaD value */
    private double mCoherence;
    /** Adjusted false negative rate for all clusters */
    private double mFN;
    /** Adjusted P(r | d) */
    private double mPValue;
    /** Left confidence bound.  Defined as the left-most D position where the
     * D-incremented summed likelihood is below (mDOpt - 2) */
    private int mLeftConfidenceBound;
    /** Right confidence bound.  Defined as the right-most D position where the
     * D-incremented summed likelihood is below (mDOpt - 2) */
    private int mRightConfidenceBound;
    /** The (possibly incorrect) d value optimizing the summed likelihood */
    private int mDOpt;
    /** The lowest d-value with non-zero likelihood */
    private int mDMin;
    /** The highest d-value with non-zero likelihood */
    private int mDMax;
    /** Number of outliers (pairs with zero likelihood for d-value nearest 0) */
    private int mOutliers;
    /** Number of left outliers (pairs with zero likelihood for d-value of 1) */
    private int mLeftOutliers;
    /** Number of right outliers (pairs with zero likelihood for all d-values of
     * n or more, where n is the number of pairs in the cluster) */
    private int mRightOutliers;
    /** Log-likelihoods for each d value from mDMin to mDMax (inclusive) */
    private double[] mLikelihoods;
    /** Optional output data for left and right bounds */
    private double[] mBoundsData;
    /** Optional map of attributes specific to a coherence testing algorithm */
    private Map<String, Object> mAttributeMap = null;

    public ClusterCoherence(
        double coherence, double fn, double pValue,
        int leftBound, int rightBound, int dOpt,
        int dMin, int dMax,
        int nOutliers, int nLeftOutliers, int nRightOutliers,
        double[] boundsData, double[] likelihoods)
        {
        mCoherence = coherence;
        mFN = fn;
        mPValue = pValue;
        mLeftConfidenceBound = leftBound;
        mRightConfidenceBound = rightBound;
        mDOpt = dOpt;
        mDMin = dMin;
        mDMax = dMax;
        mOutliers = nOutliers;
        mLeftOutliers = nLeftOutliers;
        mRightOutliers = nRightOutliers;
        mBoundsData = boundsData;
        mLikelihoods = likelihoods;
        }

    public double getCoherence()
        {
        return(mCoherence);
        }

    public double getFN()
        {
        return(mFN);
        }

    public double getPValue()
        {
        return(mPValue);
        }

    public int getLeftConfidenceBound()
        {
        return(mLeftConfidenceBound);
        }

    public int getRightConfidenceBound()
        {
        return(mRightConfidenceBound);
        }

    public int getDOpt()
        {
        return(mDOpt);
        }

    public int getDMin()
        {
        return(mDMin);
        }

    public int getDMax()
        {
        return(mDMax);
        }

    public int getOutliers()
        {
        return(mOutliers);
        }

    public int getLeftOutliers()
        {
        return(mLeftOutliers);
        }

    public int getRightOutliers()
        {
        return(mRightOutliers);
        }

    public double getLogLikelihood(int d)
        {
        if (d < mDMin || d > mDMax)
            {
            return(Double.NaN);
            }

        else
            {
            return(mLikelihoods[d - mDMin]);
            }
        }

    public double[] getBoundsData()
        {
        return(mBoundsData);
        }

    public void setAttributeMap(Map<String, Object> value)
        {
        mAttributeMap = value;
        }

    public Map<String, Object> getAttributeMap()
        {
        return(mAttributeMap);
        }
    }
