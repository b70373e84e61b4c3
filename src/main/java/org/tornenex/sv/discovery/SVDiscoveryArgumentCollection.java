/*
 * Holds the structural variant discovery options, which the command-line framework fills in
 * through the Argument, Output and Hidden annotations on its private fields. Most getters return
 * the stored field directly. Three convert raw text on demand. The two yes/no options keep the
 * text in one field and a cached boolean in another, parse the text on first read and then clear
 * it. The excluded read groups are built into a set once. An option that is not given reads as the
 * field's initial value, which is null for most fields.
 */
package org.tornenex.sv.discovery;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.Hidden;
import org.tornenex.gatk.utils.commandline.Output;
import org.tornenex.sv.commandline.CommandLineParser;

/**
 * Structural variant discovery options.
 */
public class SVDiscoveryArgumentCollection {
	@Output(fullName="outputFile", shortName="O", required=false, doc="Output file (vcf)")
	private File mOutputFile = null;
	
	/**
	 * Hidden from usage text; when the option is not given, the value stays "DELETION".
	 */
	@Hidden
	@Argument(fullName="variantType", shortName="variantType", required=false, doc="Type of variant we are trying to discover (MEI or Deletion, the default).")
	private String mVariantType = "DELETION";

	/**
	 * The only required option; its values are passed through CommandLineParser.parseStringList
	 * whenever they are read.
	 */
	@Argument(fullName="metaDataLocation", shortName="md", required=true, doc="Path to meta-data directory")
	private List<String> mMetaDataLocationList = null;
	
	@Argument(fullName="configFile", shortName="configFile", required=false, doc="Configuration parameter file(s)")
	private List<File> mConfigFileList = null;

	@Argument(fullName="parameter", shortName="P", required=false, doc="Override individual parameters from the configuration parameter file")
	private List<String> mParameterList;

	@Argument(fullName="runDirectory", shortName="runDirectory", required=false, doc="Directory for auxilliary output files")
	private File mRunDirectory = null;
	
	@Argument(fullName="runFilePrefix", shortName="runFilePrefix", required=false, doc="Prefix for naming intermediate output files")
	private String mRunFilePrefix = null;

	@Argument(fullName="partitionName", shortName="partitionName", required=false, doc="Name of partition when running parallel jobs")
	private String mPartitionName = null;
		
	@Argument(fullName="tempDir", shortName="tempDir", required=false, doc="Directory for temporary files")
	private File mTempDirectory = null;

	@Argument(fullName="genomeMaskFile", shortName="genomeMaskFile", required=false, doc="Alignability mask for reference sequence")
	private File mGenomeMaskFile = null;

    @Argument(fullName="genderMapFile", shortName="genderMapFile", required=false, doc="File(s) containing gender for each sample")
    private List<File> mGenderMapFileList = null;
	
    /**
     * Raw text of the option; it becomes null after getDisableGATKTraversal parses it.
     */
    @Argument(fullName="disableGATKTraversal", shortName="disableGATKTraversal", required=false, doc="Disable GATK default read traversal")
    private String mDisableGATKTraversalString = null;
    /**
     * Parsed value, read only through the getter; false when the option is not given.
     */
    private boolean mDisableGATKTraversal = false;
 
    @Argument(fullName="libraryKey", shortName="libraryKey", required=false, doc="Whether to compute insert size distributions by LIBRARY (the default) or READGROUP")
    private String mLibraryKeyString = "LIBRARY";

    /**
     * Raw values as given on the command line; getExcludedReadGroups turns them into a set.
     */
    @Argument(fullName="excludeReadGroup", shortName="excludeReadGroup", required=false, doc="Read group(s) to exclude or .list file of read groups")
    private List<String> mExcludeReadGroupArg = null;
    /**
     * Built lazily from mExcludeReadGroupArg; it stays null when that option is absent.
     */
    private Set<String> mExcludedReadGroups = null;
    
    @Argument(fullName="minimumInsertSizeMapFile", shortName="minimumInsertSizeMapFile", required=false, doc="File containing manual overrides of minimum insert sizes")
    private File mMinimumInsertSizeMapFile = null;
    
    @Argument(fullName="searchLocus", shortName="searchLocus", required=false, doc="Locus interval for SV discovery")
    private String mSearchLocus = null;
    
    @Argument(fullName="searchWindow", shortName="searchWindow", required=false, doc="Search window interval")
    private String mSearchWindow = null;
    
    /**
     * Integer rather than int so that null can mean the option was not given.
     */
    @Argument(fullName="searchMinimumSize", shortName="searchMinimumSize", required=false, doc="Search minimum event size")
    private Integer mSearchMinimumSize = null;

    @Argument(fullName="searchMaximumSize", shortName="searchMaximumSize", required=false, doc="Search maximum event size")
    private Integer mSearchMaximumSize = null;
    
    @Argument(fullName="maximumClusterPairs", shortName="maximumClusterPairs", required=false, doc="Limit on cluster size to prevent failures on deep pileups")
    private Integer mMaximumClusterPairs = null;

    /**
     * Raw text, cleared by getStoreReadPairFile once it has been parsed.
     */
    @Argument(fullName="storeReadPairFile", shortName="storeReadPairFile", required=false, doc="Indicates whether to save read pairs into a BAM file (defaults to true)")
    private String mStoreReadPairFileString = null;
    /**
     * Parsed value; unlike the traversal flag, it is true when the option is not given.
     */
    private boolean mStoreReadPairFile = true;
    

    /** Output file. */
	public File getOutputFile() { return mOutputFile; }
	
	public String getVariantType() { return mVariantType; }
	
    /**
     * This list is not cached, so each call parses the raw values again and returns a newly built
     * result.
     */
    public List<String> getMetaDataLocationList() {
    	return CommandLineParser.parseStringList(mMetaDataLocationList);
    }
    
	public List<File> getConfigFileList() { return mConfigFileList; }
	public List<String> getParameterList() { return mParameterList; }
	
	public File getRunDirectory() { return mRunDirectory; }
	public String getRunFilePrefix() { return mRunFilePrefix; }
	public String getPartitionName() { return mPartitionName; }
	public File getTempDirectory() { return mTempDirectory; }
	public File getGenomeMaskFile() { return mGenomeMaskFile; }
	public List<File> getGenderMapFileList() { return mGenderMapFileList; }
	
	/**
	 * The parse happens at most once. Clearing the text marks it as consumed, so later calls
	 * return the cached boolean without parsing again.
	 */
	public boolean getDisableGATKTraversal() {
		if(mDisableGATKTraversalString != null) {
			mDisableGATKTraversal = CommandLineParser.parseBoolean(mDisableGATKTraversalString);
			mDisableGATKTraversalString = null;
		}
		return mDisableGATKTraversal;
	}
	
	public String getLibraryKeyString() { return mLibraryKeyString; }
	
	public Set<String> getExcludedReadGroups() {
		// The set is built only on the first call that finds raw values. Repeated group names
		// collapse into one entry. With no option given, the result is null, not an empty set.
		if(mExcludedReadGroups == null && mExcludeReadGroupArg != null) {
			mExcludedReadGroups = new HashSet<String>(CommandLineParser.parseStringList(mExcludeReadGroupArg));
		}
		return mExcludedReadGroups;
	}
	
	public File getMinimumInsertSizeMapFile() { return mMinimumInsertSizeMapFile; }

	public String getSearchLocus() { return mSearchLocus; }
	public String getSearchWindow() { return mSearchWindow; }
	public Integer getSearchMinimumSize() { return mSearchMinimumSize; }
	public Integer getSearchMaximumSize() { return mSearchMaximumSize; }
	public Integer getMaximumClusterPairs() { return mMaximumClusterPairs; }
	
	/**
	 * Same parse-once pattern as getDisableGATKTraversal. With no text, the default of true is
	 * returned.
	 */
	public boolean getStoreReadPairFile() {
		if(mStoreReadPairFileString != null) {
			mStoreReadPairFile = CommandLineParser.parseBoolean(mStoreReadPairFileString);
			mStoreReadPairFileString = null;
		}
		return mStoreReadPairFile;
	}
}
