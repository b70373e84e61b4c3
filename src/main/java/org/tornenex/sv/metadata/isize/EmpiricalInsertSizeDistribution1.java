package org.tornenex.sv.metadata.isize;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tornenex.sv.metadata.ReadGroupPath;

/**
 * An empirical insert size distribution.
 * The median and robust standard deviation are calculated from the observations.
 */
class EmpiricalInsertSizeDistribution1 extends EmpiricalInsertSizeDistribution {
    private static final int IMPLEMENTATION_VERSION=1;
    private static final int SERIAL_VERSION_ID=1;
    private static final double ERF1 = 0.682689492;
    private static final double DEFAULT_RSDS = 5.;

    private long mPairCount;
    private int mMedian;
    private double mRobustSD;
    private double mResidual;
    // Element i of this array is the probability of insert size i. i=0 corresponds to a pair of insert size 0
    // It is theoretically impossible for the insert size to be <0, because the left read always maps before
    // the right read (or maybe equal to, if the reads completely overlap). Negative insert sizes are just a
    // convention to designate which end of the pair maps to the forward (positive direction) on the chromosome.
    private float[] mProbabilities;

    private EmpiricalInsertSizeDistribution1() { }

    EmpiricalInsertSizeDistribution1(InsertSizeHistogram histogram) {
        init(histogram,0,0,DEFAULT_RSDS);
    }

    EmpiricalInsertSizeDistribution1(InsertSizeHistogram histogram,int minDistributionSize,int maxDistributionSize) {
        init(histogram,minDistributionSize,maxDistributionSize,DEFAULT_RSDS);
    }

    EmpiricalInsertSizeDistribution1(InsertSizeHistogram histogram,int minDistributionSize,int maxDistributionSize,double robustSDs) {
        init(histogram,minDistributionSize,maxDistributionSize,robustSDs);
    }

    @Override
    public long getPairCount() {
        return mPairCount;
    }

    /**
     * Return the median insert size
     */
    @Override
    public int getMedian() {
        return mMedian;
    }

    /**
     * Return a double representing a robust standard deviation of this distribution
     */
    @Override
    public double getRobustSD() {
        return mRobustSD;
    }

    @Override
    public double getResidual() {
        return mResidual;
    }

    @Override
    public int getDistributionLimit() {
        return mProbabilities.length-1;
    }

    @Override
    public int getBinCount() { return mProbabilities.length; }

    /**
     * Return the probability of the specified insertion size.
     */
    @Override
    public double getProbability(int n) {
        return n<mProbabilities.length ? mProbabilities[n] : 0.;
    }

    @Override
    public double getProbabilityTail(int n) {
        double sum = mResidual;
        for (int i=n; i<mProbabilities.length; i++) {
            sum += mProbabilities[i];
        }
        return sum;
    }

    private void init(InsertSizeHistogram histogram,int minDistributionSize,int maxDistributionSize,double nRobustSDs) {
        // The code below accepts any histogram and does the following:
        //      1. Converts it to a histogram with only positive keys (maps key -> abs(key) and aggregates entries mapping to the same key)
        //      2. Excludes cross-sequence (orphaned) pairs from the calculations
        SortedMap<Integer,Long> absValueMap = new TreeMap<>();
        for (Map.Entry<Integer,Long> entry : histogram.getHistogram().entrySet()) {
            int insertSize = StrictMath.abs(entry.getKey());
            Long count = entry.getValue();
            Long newCount = absValueMap.get(insertSize);
            newCount = newCount==null ? count : count+newCount;
            absValueMap.put(insertSize,newCount);
        }
        long totalCount = histogram.getMappedPairCount()-histogram.getCrossSequenceCount();

        if (totalCount==0) {
            // Set the size of the distribution to the default size
            int dsize=minDistributionSize;
            // Put all of the probability at insert size 0, with no residual
            mPairCount=0;
            mMedian=0;
            mRobustSD=0.;
            mResidual=0.;
            mProbabilities=new float[dsize+1];
            mProbabilities[0]=1.f;
        } else {
            // Get the median & robust SD
            int median = histogramPosition(absValueMap,totalCount,0.5);
            double low = histogramFraction(absValueMap,totalCount,0.5 - ERF1 / 2);
            double high = histogramFraction(absValueMap,totalCount,0.5 + ERF1 / 2);
            double robustSD = (high - low) / 2.;

            // Set the size of the distribution to cover at least the specified # of robust standard deviations
            int dsize=minDistributionSize;
            int empiricalDistSize=(int)StrictMath.ceil(median+nRobustSDs*robustSD);
            dsize=StrictMath.max(dsize,empiricalDistSize);
            if (maxDistributionSize>0) {
                dsize=StrictMath.min(dsize,maxDistributionSize);
            }

            // Create a normalized probability array & residual probability
            long cumulativeCount = 0;
            float[] probabilities = new float[dsize+1];
            for (int i=0; i<=dsize; i++) {
                Long count = absValueMap.get(i);
                if (count != null) {
                    probabilities[i] = (float) ((double)count/totalCount);
                    cumulativeCount += count;
                }
            }
            double residual = ((double)(totalCount-cumulativeCount))/totalCount;

            // Store the results
            mPairCount=totalCount;
            mMedian=median;
            mRobustSD=robustSD;
            mResidual=residual;
            mProbabilities=probabilities;
        }
    }

    private int histogramPosition(Map<Integer,Long> histogram,long n,double percentile) {
        // Compute the expected number of pairs at the specified percentile
        return histogramPosition(histogram,StrictMath.min(n,(long)StrictMath.floor(percentile*n+0.5)));
    }

    private int histogramPosition(Map<Integer,Long> histogram,long count) {
        long sum = 0;
        for (Map.Entry<Integer,Long> entry : histogram.entrySet()) {
            sum += entry.getValue();
            if (sum >= count) {
                return entry.getKey();
            }
        }
        throw new RuntimeException("Illegal expected count");
    }

    private double histogramFraction(Map<Integer,Long> histogram,long n,double percentile) {
        // Compute the expected number of pairs at the specified percentile
        return histogramFraction(histogram,StrictMath.min(n,(long)StrictMath.floor(percentile*n+0.5)));
    }

    private double histogramFraction(Map<Integer,Long> histogram,long count) {
        long sum = 0;
        for (Map.Entry<Integer,Long> entry : histogram.entrySet()) {
            sum += entry.getValue();
            if (sum >= count) {
                // Value falls in this bin
                long prevCount = sum-entry.getValue();
                double fraction = ((double)count-prevCount)/entry.getValue();
                return entry.getKey()-0.5+fraction;
            }
        }
        throw new RuntimeException("Illegal expected count");
    }

    @Override
    void writeObject(ObjectOutputStream outStream) {
        try {
            int length=mProbabilities.length;
            outStream.writeByte(IMPLEMENTATION_VERSION);
            outStream.writeByte(SERIAL_VERSION_ID);
            outStream.writeLong(mPairCount);
            outStream.writeInt(mMedian);
            outStream.writeDouble(mRobustSD);
            outStream.writeDouble(mResidual);
            outStream.writeInt(length);
            for (int i=0; i<length; i++) {
                outStream.writeFloat(mProbabilities[i]);
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(),exc);
        }
    }

    static EmpiricalInsertSizeDistribution readObject(ObjectInputStream inStream) {
        try {
            byte implementationVersion = inStream.readByte();
            if (implementationVersion!=IMPLEMENTATION_VERSION) throw new RuntimeException("Unrecognized implementation version: "+implementationVersion);
            return readObjectInternal(inStream);
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(),exc);
        }
    }

    static EmpiricalInsertSizeDistribution readObjectInternal(ObjectInputStream inStream) {
        try {
            byte versionId = inStream.readByte();
            if (versionId!=SERIAL_VERSION_ID) throw new RuntimeException("Unrecognized serial version: "+versionId);
            EmpiricalInsertSizeDistribution1 result=new EmpiricalInsertSizeDistribution1();
            result.mPairCount=inStream.readLong();
            result.mMedian=inStream.readInt();
            result.mRobustSD=inStream.readDouble();
            result.mResidual=inStream.readDouble();
            int length=inStream.readInt();
            result.mProbabilities=new float[length];
            for (int i=0; i<length; i++) {
                result.mProbabilities[i] = inStream.readFloat();
            }
            return result;
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(),exc);
        }
    }

    @Override
    public void printRepresentation(ReadGroupPath isizeKey,PrintStream ps) {
        int length = mProbabilities.length;
        for (int i=0; i<length; i++) {
            ps.println(isizeKey.format("\t") + '\t' + i + '\t' + mProbabilities[i]);
        }
    }
}
