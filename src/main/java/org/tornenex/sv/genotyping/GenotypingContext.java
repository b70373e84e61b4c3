package org.tornenex.sv.genotyping;

import java.io.File;
import java.util.Map;

import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

public class GenotypingContext {
	private IndexedFastaFile mReferenceSequenceFile = null;
	private File mBwtFileDirectory = null;
	private GenomeMask mGenomeMask = null;
	private GenomeMask mAltAlleleMask = null;
	private DataSet mDataSet = null;
	private MetaData mMetaData = null;
	private Map<ReadGroupPath,EmpiricalInsertSizeDistribution> mInsertSizeDistributionMap = null;
	private File mTempDirectory = null;
	
	public GenotypingContext() {
	}

	/**
	 * @return the referenceSequenceFile
	 */
	public IndexedFastaFile getReferenceSequenceFile() {
		return mReferenceSequenceFile;
	}

	/**
	 * @param value the referenceSequenceFile to set
	 */
	public void setReferenceSequenceFile(IndexedFastaFile value) {
		mReferenceSequenceFile = value;
	}

	/**
	 * @return the bwtFileDirectory
	 */
	public File getBwtFileDirectory() {
		return mBwtFileDirectory;
	}

	/**
	 * @param value the bwtFileDirectory to set
	 */
	public void setBwtFileDirectory(File value) {
		mBwtFileDirectory = value;
	}

	/**
	 * @return the genomeMask
	 */
	public GenomeMask getGenomeMask() {
		return mGenomeMask;
	}

	/**
	 * @param value the genomeMask to set
	 */
	public void setGenomeMask(GenomeMask value) {
		mGenomeMask = value;
	}

	/**
	 * @return the altAlleleMask
	 */
	public GenomeMask getAltAlleleMask() {
		return mAltAlleleMask;
	}

	/**
	 * @param value the altAlleleMask to set
	 */
	public void setAltAlleleMask(GenomeMask value) {
		mAltAlleleMask = value;
	}

	/**
	 * @return the dataSet
	 */
	public DataSet getDataSet() {
		return mDataSet;
	}

	/**
	 * @param value the dataSet to set
	 */
	public void setDataSet(DataSet value) {
		mDataSet = value;
	}

	/**
	 * @return the metaData
	 */
	public MetaData getMetaData() {
		return mMetaData;
	}

	/**
	 * @param value the metaData to set
	 */
	public void setMetaData(MetaData value) {
		mMetaData = value;
	}

	/**
	 * @return the insertSizeDistributionMap
	 */
	public Map<ReadGroupPath, EmpiricalInsertSizeDistribution> getInsertSizeDistributionMap() {
		return mInsertSizeDistributionMap;
	}

	/**
	 * @param value the insertSizeDistributionMap to set
	 */
	public void setInsertSizeDistributionMap(Map<ReadGroupPath, EmpiricalInsertSizeDistribution> value) {
		mInsertSizeDistributionMap = value;
	}

	/**
	 * @return the tempDirectory
	 */
	public File getTempDirectory() {
		return mTempDirectory;
	}

	/**
	 * @param value the tempDirectory to set
	 */
	public void setTempDirectory(File value) {
		mTempDirectory = value;
	}

}
