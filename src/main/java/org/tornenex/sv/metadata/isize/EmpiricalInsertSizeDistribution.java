package org.tornenex.sv.metadata.isize;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.tornenex.sv.metadata.ReadGroupPath;

/**
 * An empirical insert size distribution.
 */
public abstract class EmpiricalInsertSizeDistribution {
    protected static Logger mLog = Logger.getLogger(EmpiricalInsertSizeDistribution.class);

    private static int mImplementationVersion=1;

    public static void init(Integer version) {
        if (version!=null) mImplementationVersion=version;
    }

    /**
     * Create an EmpiricalInsertSizeDistribution from the specified InsertSizeHistogram.
     */
    public static EmpiricalInsertSizeDistribution create(InsertSizeHistogram histogram) {
        int version=mImplementationVersion;
        if (version==1) {
            return new EmpiricalInsertSizeDistribution1(histogram);
        } else if (version==2) {
            return new EmpiricalInsertSizeDistribution2(histogram);
        } else {
            throw new RuntimeException("Unrecognized EmpiricalInsertSizeDistribution implementation version: "+version);
        }
    }

    static EmpiricalInsertSizeDistribution readObject(ObjectInputStream inStream) {
        try {
            int implementationVersion = (int) inStream.readByte() & 0xff;
            if (implementationVersion==1) {
                return EmpiricalInsertSizeDistribution1.readObjectInternal(inStream);
            } else if (implementationVersion==2) {
                return EmpiricalInsertSizeDistribution2.readObjectInternal(inStream);
            } else {
                throw new RuntimeException("Unrecognized EmpiricalInsertSizeDistribution implementation version: "+implementationVersion);
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(),exc);
        }
    }

    public void verify(ReadGroupPath insertSizeKey,InsertSizeHistogram isizeHistogram) {
    }

    public abstract long getPairCount();

    /**
     * Return the median insert size
     */
    public abstract int getMedian();

    /**
     * Return a double representing a robust standard deviation of this distribution
     */
    public abstract double getRobustSD();

    /**
     * Return the fraction of mass in the distribution tail.
     */
    public abstract double getResidual();

    /**
     * Return the size upper limit of this distribution
     */
    public abstract int getDistributionLimit();

    /**
     * Return the # bins in this distribution
     */
    public abstract int getBinCount();

    /**
     * Return the probability of the specified insertion size.
     */
    public abstract double getProbability(int s);

    /**
     * Return the tail empirical probability: 1-cumulativeProb(n)
     */
    public abstract double getProbabilityTail(int n);

    public abstract void printRepresentation(ReadGroupPath isizeKey,PrintStream ps);

    abstract void writeObject(ObjectOutputStream outStream);
}
