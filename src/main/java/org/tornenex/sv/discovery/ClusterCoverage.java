package org.tornenex.sv.discovery;

class ClusterCoverage
    {
    /** Cluster name */
    private String mClusterName = null;
    /** Sample ids */
    private String[] mSamples = null;
    /** Values (usually depth ratio or z-score) corresponding to each sample */
    private double[] mCoverage = null;

    public ClusterCoverage(String clusterName, String[] samples, double[] coverage)
        {
        mClusterName = clusterName;
        mSamples = samples;
        mCoverage = coverage;
        }

    public String getClusterName() { return(mClusterName); }

    public String[] getSamples() { return(mSamples); }

    public double[] getCoverage() { return(mCoverage); }
    }
