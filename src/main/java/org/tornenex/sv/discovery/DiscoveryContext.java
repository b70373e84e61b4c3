package org.tornenex.sv.discovery;

import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.Map;

import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.ReadPairOrientation;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * The resources shared by a discovery algorithm and its modules.
 */
public class DiscoveryContext {
    private IndexedFastaFile mReferenceSequenceFile = null;
    private GenomeMask mGenomeMask = null;
    private DataSet mDataSet = null;
    private MetaData mMetaData = null;
    private ParameterBundle mParameters = null;
    private File mRunDirectory = null;
    private String mRunFilePrefix = null;
    private File mTempDirectory = null;
    private ReadPairOrientation mOrientationHelper = null;
    private Map<ReadGroupPath, EmpiricalInsertSizeDistribution> mInsertSizeDistributionMap = null;

    public IndexedFastaFile getReferenceSequenceFile() { return mReferenceSequenceFile; }
    public void setReferenceSequenceFile(IndexedFastaFile value) { mReferenceSequenceFile = value; }

    /** @return the alignability mask (null if none) */
    public GenomeMask getGenomeMask() { return mGenomeMask; }
    public void setGenomeMask(GenomeMask value) { mGenomeMask = value; }

    public DataSet getDataSet() { return mDataSet; }
    public void setDataSet(DataSet value) { mDataSet = value; }

    public MetaData getMetaData() { return mMetaData; }
    public void setMetaData(MetaData value) { mMetaData = value; }

    public ParameterBundle getParameters() { return mParameters; }
    public void setParameters(ParameterBundle value) { mParameters = value; }

    public File getRunDirectory() { return mRunDirectory; }
    public void setRunDirectory(File value) { mRunDirectory = value; }

    public String getRunFilePrefix() { return mRunFilePrefix; }
    public void setRunFilePrefix(String value) { mRunFilePrefix = value; }

    /** @return the directory for temporary files (null: the system's) */
    public File getTempDirectory() { return mTempDirectory; }
    public void setTempDirectory(File value) { mTempDirectory = value; }

    public ReadPairOrientation getOrientationHelper() { return mOrientationHelper; }
    public void setOrientationHelper(ReadPairOrientation value) { mOrientationHelper = value; }

    public Map<ReadGroupPath, EmpiricalInsertSizeDistribution> getInsertSizeDistributionMap() { return mInsertSizeDistributionMap; }
    public void setInsertSizeDistributionMap(Map<ReadGroupPath, EmpiricalInsertSizeDistribution> value) { mInsertSizeDistributionMap = value; }

    /**
     * @return the run file named by the run file prefix and the suffix, in the run directory
     */
    public File generateRunFile(String suffix) {
        return new File(mRunDirectory, mRunFilePrefix + suffix);
    }

    /**
     * @return the insert size distribution of the library (or read group) of a read, or null if there is none
     */
    public EmpiricalInsertSizeDistribution getInsertSizeDistribution(SAMRecord read) {
        return mInsertSizeDistributionMap.get(mMetaData.getInsertSizeKey(read));
    }
}
