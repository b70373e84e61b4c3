/*
 * Wraps a version 1 distribution and forwards every statistic and the printed representation to
 * it, so only serialization differs: writeObject puts the byte 2 before the version 1 record, and
 * readObjectInternal rebuilds the wrapper from the version 1 record that follows that byte.
 */
package org.tornenex.sv.metadata.isize;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.tornenex.sv.metadata.ReadGroupPath;

/**
 * Version 2 of the empirical insert size distribution: the statistics of version 1,
 * stored under implementation version 2 (written as its version byte, then the version 1 record).
 */
class EmpiricalInsertSizeDistribution2 extends EmpiricalInsertSizeDistribution {
    private static final int IMPLEMENTATION_VERSION=2;

    /**
     * The wrapped distribution; it answers all queries and writes the record that follows the
     * version byte.
     */
    private final EmpiricalInsertSizeDistribution mDistribution;

    private EmpiricalInsertSizeDistribution2(EmpiricalInsertSizeDistribution distribution) {
        mDistribution = distribution;
    }

    /**
     * Builds the statistics with version 1 from the histogram, then wraps them.
     */
    EmpiricalInsertSizeDistribution2(InsertSizeHistogram histogram) {
        this(new EmpiricalInsertSizeDistribution1(histogram));
    }

    @Override
    public long getPairCount() { return mDistribution.getPairCount(); }

    @Override
    public int getMedian() { return mDistribution.getMedian(); }

    @Override
    public double getRobustSD() { return mDistribution.getRobustSD(); }

    @Override
    public double getResidual() { return mDistribution.getResidual(); }

    @Override
    public int getDistributionLimit() { return mDistribution.getDistributionLimit(); }

    @Override
    public int getBinCount() { return mDistribution.getBinCount(); }

    @Override
    public double getProbability(int s) { return mDistribution.getProbability(s); }

    @Override
    public double getProbabilityTail(int n) { return mDistribution.getProbabilityTail(n); }

    @Override
    public void printRepresentation(ReadGroupPath isizeKey, PrintStream ps) {
        mDistribution.printRepresentation(isizeKey, ps);
    }

    @Override
    void writeObject(ObjectOutputStream outStream) {
        try {
            // The version byte comes first so a reader can choose the implementation before
            // reading the rest; the IOException is rethrown unchecked because the overridden
            // method declares none.
            outStream.writeByte(IMPLEMENTATION_VERSION);
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(),exc);
        }
        mDistribution.writeObject(outStream);
    }

    /**
     * Reads only the version 1 record, so the stream must already be past the version byte.
     */
    static EmpiricalInsertSizeDistribution readObjectInternal(ObjectInputStream inStream) {
        return new EmpiricalInsertSizeDistribution2(EmpiricalInsertSizeDistribution1.readObject(inStream));
    }
}
