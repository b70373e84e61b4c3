package org.tornenex.sv.discovery;

/**
 * SNP genotype calls inside the event of a cluster: a deletion leaves no heterozygous calls in its carriers.
 */
class ClusterSnpHeterozygosity
    {
    private double mHeterozygosity;
    private int mSnpCount;
    private int mHomCount;
    private int mHetCount;
    private int mNoCallCount;

    public ClusterSnpHeterozygosity(
        double heterozygosity, int snpCount, int homCount, int hetCount, int noCallCount)
        {
        mHeterozygosity = heterozygosity;
        mSnpCount = snpCount;
        mHomCount = homCount;
        mHetCount = hetCount;
        mNoCallCount = noCallCount;
        }

    public double getHeterozygosity() { return(mHeterozygosity); }

    public int getSnpCount() { return(mSnpCount); }

    public int getHomCount() { return(mHomCount); }

    public int getHetCount() { return(mHetCount); }

    public int getNoCallCount() { return(mNoCallCount); }
    }
