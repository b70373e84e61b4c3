/*
 * Wraps a read-pair cluster coherence algorithm as a discovery module and can also write
 * per-cluster log-likelihoods and bounds data to tab-separated run files. init reads parameters,
 * configures and initializes the algorithm, then opens each enabled output file and writes its
 * header. computeCoherence passes each cluster to the algorithm and appends one row to each open
 * file. close shuts down the algorithm and any open writers. setClusteringRadiusMap must be called
 * before init, because init hands the map to the algorithm only once.
 */
package org.tornenex.sv.discovery;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.ReadPairOrientation;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

public class ClusterCoherenceModule extends DiscoveryModule
    {
    /**
     * Created in init; a non-null value also marks the module as already initialized.
     */
    private ReadPairClusterCoherenceAlgorithm mAlgorithm = null;
    private Map<ReadGroupPath, Integer> mClusteringRadiusMap = null;
    private boolean mWriteCoherenceDataFile = false;
    private boolean mWriteBoundsDataFile = false;
    /**
     * Read back from the algorithm after initialize, so it holds the algorithm's value even when
     * no coherence.windowSize parameter is given; it sets the number of L columns in both files.
     */
    private int mWindowSize = 0;

    /**
     * These writers stay null unless the matching write flag is set, which is why close checks
     * them.
     */
    private ErrorCheckingPrintWriter mCoherenceDataWriter = null;
    private ErrorCheckingPrintWriter mBoundsDataWriter = null;

    /**
     * Takes effect only if called before init, since init copies the map into the algorithm once.
     */
    public void setClusteringRadiusMap(Map<ReadGroupPath, Integer> value)
        {
        mClusteringRadiusMap = value;
        }

    /**
     * Requires init to have run first, because mAlgorithm is used without a null check.
     */
    public ClusterCoherence computeCoherence(ReadPairCluster c)
        {
        ClusterCoherence coherence = mAlgorithm.computeCoherence(c);
        if (mWriteCoherenceDataFile == true)
            {
            this.writeCoherenceData(c, coherence, mWindowSize);
            }
        if (mWriteBoundsDataFile == true)
            {
            this.writeBoundsData(c, coherence, mWindowSize);
            }
        return(coherence);
        }

    @Override
    void init()
        {
        // Later calls return early, so parameters and headers are applied only once.
        if (mAlgorithm != null)
            {
            return;
            }

        ParameterBundle params = this.getParameters();

        mWriteCoherenceDataFile =
            defaultToFalse(params.getBooleanParameter("coherence.writeCoherenceDataFile"));
        mWriteBoundsDataFile =
            defaultToFalse(params.getBooleanParameter("coherence.writeBoundsDataFile"));
        mAlgorithm = new ReadPairClusterCoherenceAlgorithm();
        this.mAlgorithm.setDebug(this.getDebug());
        this.mAlgorithm.setDiscoveryContext(this.getDiscoveryContext());
        // Bounds data is requested from the algorithm only when the bounds file will be written;
        // writeBoundsData also handles a null array.
        this.mAlgorithm.setReturnBoundsData(mWriteBoundsDataFile);
        // Window size and offset override the algorithm's settings only when the parameter is
        // present.
        if (params.getIntegerParameter("coherence.windowSize") != null)
            {
            mAlgorithm.setWindowSize(params.getIntegerParameter("coherence.windowSize"));
            }
        if (params.getIntegerParameter("coherence.windowOffset") != null)
            {
            mAlgorithm.setWindowOffset(params.getIntegerParameter("coherence.windowOffset"));
            }
        mAlgorithm.setClusteringRadiusMap(mClusteringRadiusMap);
        mAlgorithm.initialize();
        mWindowSize = mAlgorithm.getWindowSize();
        if (mWriteCoherenceDataFile == true)
            {
            try
                {
                writeCoherenceDataHeader(mWindowSize);
                }

            catch (IOException exc)
                {
                // The IOException is rethrown unchecked because init declares no checked
                // exceptions; the cause and message are kept.
                throw new RuntimeException(exc.getMessage(), exc);
                }
            }
        if (mWriteBoundsDataFile == true)
            {
            try
                {
                writeBoundsDataHeader(mWindowSize);
                }

            catch (IOException exc)
                {
                throw new RuntimeException(exc.getMessage(), exc);
                }
            }
        }

    @Override
    void close()
        {
        // Called without a check, so close also depends on init having created the algorithm.
        mAlgorithm.close();
        if (mCoherenceDataWriter != null)
            {
            mCoherenceDataWriter.close();
            }
        if (mBoundsDataWriter != null)
            {
            mBoundsDataWriter.close();
            }
        }

    private void writeCoherenceDataHeader(int windowSize)
        throws IOException
        {
        File outputFile = this.generateRunFile(".discovery.coherence.dat");

        FileWriter fw = new FileWriter(outputFile);

        mCoherenceDataWriter = new ErrorCheckingPrintWriter(fw);

        StringBuilder buf = new StringBuilder();

        buf.append("CLUSTER");
        buf.append('\t');
        buf.append("CHR");
        buf.append('\t');
        buf.append("START");
        buf.append('\t');
        buf.append("END");
        buf.append('\t');
        buf.append("ORIENTATION");

        // One column per window position, labelled from L1 to L plus the window size; for example,
        // a window size of 3 gives L1, L2 and L3.
        for (int i = 0; i < windowSize; ++i)
            {
            buf.append('\t');
            buf.append("L" + (i + 1));
            }

        mCoherenceDataWriter.println(buf.toString());
        }

    private void writeCoherenceData(
        ReadPairCluster cluster, ClusterCoherence coherence, int windowSize)
        {
        StringBuilder buf = new StringBuilder();

        buf.append(cluster.getClusterName());
        buf.append('\t');
        buf.append(cluster.getLeftSequence());
        buf.append('\t');
        // START and END give the gap between the two read sides: one past the left end and one
        // before the right start. For example, leftEnd 1000 and rightStart 1500 give 1001 and
        // 1499.
        buf.append(cluster.getLeftEnd() + 1);
        buf.append('\t');
        buf.append(cluster.getRightStart() - 1);
        buf.append('\t');
        buf.append(ReadPairOrientation.format(cluster.getOrientation()));

        int count = 0;

        // A dMax of zero or less is treated as having no likelihood range, so every column becomes
        // NA.
        if (coherence.getDMax() > 0)
            {
            int dMin = coherence.getDMin();
            int dMax = coherence.getDMax();
            // For example, dMin 4 and dMax 7 give 4 values; getLogLikelihood returns NaN outside
            // that range, and NaN is printed as NA.
            count = dMax - dMin + 1;

            for (int i = 0; i < count; ++i)
                {
                buf.append('\t');
                buf.append(this.formatDouble(coherence.getLogLikelihood(dMin + i)));
                }
            }

        // Pads with NA up to windowSize so rows line up with the header; if count is already
        // larger, no padding is added and the row is wider than the header.
        for (; count < windowSize; ++count)
            {
            buf.append('\t');
            buf.append("NA");
            }

        mCoherenceDataWriter.println(buf.toString());
        }

    private void writeBoundsDataHeader(int windowSize)
        throws IOException
        {
        File outputFile = this.generateRunFile(".discovery.bounds.dat");

        FileWriter fw = new FileWriter(outputFile);

        mBoundsDataWriter = new ErrorCheckingPrintWriter(fw);

        StringBuilder buf = new StringBuilder();

        buf.append("CLUSTER");
        buf.append('\t');
        buf.append("CHR");
        buf.append('\t');
        buf.append("START");
        buf.append('\t');
        buf.append("END");
        buf.append('\t');
        buf.append("ORIENTATION");

        for (int i = 0; i < windowSize; ++i)
            {
            buf.append('\t');
            buf.append("L" + (i + 1));
            }

        mBoundsDataWriter.println(buf.toString());
        }

    private void writeBoundsData(
        ReadPairCluster cluster, ClusterCoherence coherence, int windowSize)
        {
        StringBuilder buf = new StringBuilder();

        buf.append(cluster.getClusterName());
        buf.append('\t');
        buf.append(cluster.getLeftSequence());
        buf.append('\t');
        buf.append(cluster.getLeftEnd() + 1);
        buf.append('\t');
        buf.append(cluster.getRightStart() - 1);
        buf.append('\t');
        buf.append(ReadPairOrientation.format(cluster.getOrientation()));

        int count = 0;

        // Bounds values are written in array order and padded with NA in the same way as the
        // coherence rows.
        double[] boundsData = coherence.getBoundsData();
        if (boundsData != null)
            {
            for (int i = 0; i < boundsData.length; ++i)
                {
                buf.append('\t');
                buf.append(this.formatDouble(boundsData[i]));
                ++count;
                }
            }

        for (; count < windowSize; ++count)
            {
            buf.append('\t');
            buf.append("NA");
            }

        mBoundsDataWriter.println(buf.toString());
        }

    /**
     * Turns NaN into NA so both files use a single marker for missing values.
     */
    private String formatDouble(double value)
        {
        if (Double.isNaN(value) == true)
            {
            return("NA");
            }

        else
            {
            return(Double.toString(value));
            }
        }
    }
