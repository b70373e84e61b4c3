package org.tornenex.sv.discovery;

/**
 * Correlations of the read depth of a cluster with array intensities, one per array type.
 */
class ClusterArrayCorrelation
    {
    private String[] mArrayNames;
    private double[] mCorrelations;

    public ClusterArrayCorrelation(String[] arrayNames, double[] correlations)
        {
        mArrayNames = arrayNames;
        mCorrelations = correlations;
        }

    public String[] getArrayNames() { return(mArrayNames); }

    public double[] getCorrelations() { return(mCorrelations); }
    }
