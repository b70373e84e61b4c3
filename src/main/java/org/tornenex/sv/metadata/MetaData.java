/*
 * Opens one or more metadata locations, each a directory or a zip archive, and serves
 * per-read-group statistics merged across them. The static open methods validate each location
 * string, and the constructor then reads and cross-checks the metadata version and builds the read
 * group path mapper from any read_groups.dat files. Each statistics getter looks up a named file
 * in every location, loads it into a map keyed by ReadGroupPath, and feeds the maps through
 * MetaDataAggregator, which rejects a path found in two locations. Version, genome sizes and
 * gender map are cached in fields after the first lookup. Instances from create() have no location
 * list, so the getters that iterate it directly need an opened instance.
 */
package org.tornenex.sv.metadata;

import htsjdk.samtools.SAMRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.common.ReadCountCache;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.metadata.common.GenomeSizes;
import org.tornenex.sv.metadata.depth.ReadDepthCoverageAlgorithm;
import org.tornenex.sv.metadata.gc.GCProfile;
import org.tornenex.sv.metadata.gc.GCProfileMapLoader;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.isize.ChimerismData;
import org.tornenex.sv.metadata.isize.ChimerismFile;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertRadiusMap;
import org.tornenex.sv.metadata.isize.InsertSizeDistributionFile;
import org.tornenex.sv.metadata.isize.InsertSizeHistogram;
import org.tornenex.sv.metadata.isize.InsertSizeHistogramFile;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.metadata.spans.ReadSpanCoverageFile;
import org.tornenex.sv.util.io.FileLocation;
import org.tornenex.sv.util.sam.SAMUtils;
import org.tornenex.sv.util.zip.ZipEntryLocation;
import org.tornenex.sv.util.zip.ZipFileEntry;
import org.tornenex.sv.util.zip.ZipFileReader;

public class MetaData
{
	/**
	 * Exposed only through getLatestVersion; getVersion compares locations with each other, not
	 * with this value.
	 */
	private static final int LATEST_VERSION = 2;

	/**
	 *  Identification method for libraries.  LIBRARY_ID means that distribution stats
	 *  reflect insert size distribution at the LB level.  READ_GROUP_ID means that
	 *  insert size stats are stored per read group.
	 */
	public enum LibraryKey
	{
		LIBRARY_ID,
		READ_GROUP_ID
	}

	private static final Logger log = Logger.getLogger(MetaData.class);

	/**
	 * Zero means not yet determined; getVersion replaces it with the first location's version.
	 */
	private int mVersion = 0;

	/**
	 * Null for instances made by create(); getVersion, getGenomeSizes, getDefaultGenderMap and
	 * initReadGroupPathMapper check for null, the other file getters do not.
	 */
	private List<FileLocation> mMetaDataLocationList = null;
	/**
	 * Replaced by LIBRARY_ID in the constructor, so getInsertSizeKey works before initLibraryKey
	 * is called.
	 */
	private LibraryKey mLibraryKey = null;
	private GenomeSizes mGenomeSizes = null;
	/**
	 * Null means no read groups are excluded; initExcludedReadGroups sets it at most once while it
	 * is non-null.
	 */
	private Set<String> mExcludedReadGroups = null;
	private GenderMap mGenderMap = null;
	private PloidyMap mPloidyMap = null;
	/**
	 * Records that the metadata locations were already searched for gender reports, so a null
	 * result is not searched for again on every getGenderMap call.
	 */
	private boolean mDefaultGenderMapChecked = false;
	private ReadGroupPathMapper mReadGroupPathMapper = null;

	public static int getLatestVersion()
	{
		return LATEST_VERSION;
	}

	public static MetaData open(String location)
	{
        // Wraps the single location in a one-element list and takes the same validation path.
        return open(Arrays.asList(location));
	}

	/**
	 * Each string is checked by getMetaDataLocation, so one bad location throws ArgumentException
	 * before any MetaData is built.
	 */
	public static MetaData open(List<String> locationList)
	{
        log.info("Opening metadata ... ");
		List<FileLocation> fileLocationList = new ArrayList<>();
		for (String location : locationList)
		{
            log.info("Adding metadata location " + location + " ...");
			fileLocationList.add(getMetaDataLocation(location));
		}
		MetaData metadata = new MetaData(fileLocationList);
        log.info("Opened metadata.");
        return metadata;
	}

	/**
	 * Creates a metadata instance that supports only SAMRecord mapping operations, but not file read/write.
	 * @return  an empty metadata directory
	 */
	public static MetaData create()
	{
		// With a null list getVersion stays 0 and the mapper is built from an empty file list, so
		// record mapping still works.
		return new MetaData(null);
	}

	private MetaData(List<FileLocation> locationList)
	{
		mMetaDataLocationList = locationList;
		mLibraryKey = LibraryKey.LIBRARY_ID;
		// Called for its side effect: mismatched versions across locations throw here, at
		// construction, rather than on first use.
		getVersion();
		mReadGroupPathMapper = initReadGroupPathMapper();
	}

    /**
     * Joins locations with "; ", for example "dirA; dirB"; it iterates the list, so it needs an
     * opened instance.
     */
    public String getLocations()
    {
        StringBuilder builder = new StringBuilder();
        for (FileLocation location : mMetaDataLocationList)
        {
            if (builder.length() > 0)
            {
                builder.append("; ");
            }
            builder.append(location);
        }

        return builder.toString();
    }

	/**
	 * The first location's version becomes the reference and any later location that differs
	 * throws. A location without mdversion.txt counts as version 1, so a directory lacking the
	 * file next to one with "MetaDataVersion: 2" fails with 1 against 2. Once nonzero the result
	 * is cached; with a null list it stays 0.
	 */
	public int getVersion()
	{
		if ((mVersion == 0) && (mMetaDataLocationList!=null))
		{
			for (FileLocation metaDataLocation : mMetaDataLocationList)
			{
				int version = 0;
				FileLocation versionFile = getMetaDataFileLocationIfExists(metaDataLocation, "mdversion.txt");
				if (versionFile == null)
				{
					// if there is no metadata version file, then it is version 1
					version = 1;
				}
				else
				{
					version = parseMetaDataVersion(versionFile);
				}

				if (mVersion == 0)
				{
					mVersion = version;
				}
				else if (version != mVersion)
				{
					throw new RuntimeException("Incompatible metadata versions: Metadata directory " + metaDataLocation + " version " + version +
											   " differs from Metadata directory " + mMetaDataLocationList.get(0) + " version " + mVersion);
				}
			}
		}
		return mVersion;
	}

	/**
	 * Accepts only comment lines starting with "#" and exactly one "MetaDataVersion:" line. Any
	 * other line, blank ones included, records an error but reading still continues to the end,
	 * and the last error set is the one thrown.
	 */
	private int parseMetaDataVersion(FileLocation file)
	{
		try
		{
			int version = 0;
			String error = null;

			LineNumberReader reader = new LineNumberReader(new InputStreamReader(file.newInputStream()));

			try
			{
				while (true)
				{
					String line = reader.readLine();
					if (line == null)
					{
						break;
					}

					if (line.startsWith("#"))
					{
						continue;
					}

					// After a version has been parsed, version is nonzero, so a second version
					// line falls to the else branch and is reported as an invalid file.
					if (line.startsWith("MetaDataVersion:") && (version==0))
					{
						// The prefix is 16 characters, so "MetaDataVersion: 2" leaves " 2", which
						// trims to 2.
						String value = line.substring(16).trim();
						try
						{
							version = Integer.parseInt(value);
						}
						catch (NumberFormatException exc)
						{
							error = "Invalid metadata version: " + value + " in file " + file;
						}

						// Also fires after a NumberFormatException, because version is still 0,
						// giving the same message; zero and negative numbers are rejected here
						// too.
						if (version <= 0)
						{
							error = "Invalid metadata version: " + value + " in file " + file;
						}
					}
					else
					{
						error = "Invalid metadata version file: " + file;
					}

				}
			}
			finally
			{
				// Runs even when readLine throws, so the reader is closed before the IOException
				// is wrapped below.
				reader.close();
			}

			// An empty file or one holding only comments ends with version 0 and no error, and is
			// reported as having no version information.
			if ((version == 0) && (error==null))
			{
				error = "No metadata version information found: " + file;
			}

			if (error != null)
			{
				throw new RuntimeException(error);
			}

			return version;
		}
		catch (IOException exc)
		{
			throw new RuntimeException("Error reading metadata version file: " + file, exc);
		}
	}

	/**
	 * Writes into the single location only; the cached mVersion is not updated, so getVersion
	 * keeps returning the value read at construction.
	 */
	public void writeVersionFile(int version)
	{
		if (version <= 0)
		{
			throw new IllegalArgumentException("Illegal metadata version: " + version);
		}
		if (mMetaDataLocationList.size() != 1)
		{
			throw new RuntimeException("Cannot set metadata version on multiple output directories");
		}

		writeVersionFile(new File(mMetaDataLocationList.get(0).getLocation()), version);
	}

	/**
	 * FileWriter replaces any existing mdversion.txt; the line written matches the
	 * "MetaDataVersion:" form that parseMetaDataVersion accepts.
	 */
	public void writeVersionFile(File metaDataDirectory, int version)
	{
		if (version <= 0)
		{
			throw new IllegalArgumentException("Illegal metadata version: " + version);
		}
		File versionFile = new File(metaDataDirectory, "mdversion.txt");
		try
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile));
			writer.write("MetaDataVersion: " + version);
			writer.newLine();
			writer.close();
		}
		catch (IOException exc)
		{
			throw new RuntimeException("Error writing metadata version file: " + versionFile, exc);
		}
	}

	/**
	 * Matching ignores case, so "readgroup" and "ReadGroup" both give READ_GROUP_ID; unknown text
	 * gives null, and text itself must not be null.
	 */
	public static LibraryKey parseLibraryKey(String text)
	{
		if (text.equalsIgnoreCase("LIBRARY"))
		{
			return LibraryKey.LIBRARY_ID;
		}
		else if (text.equalsIgnoreCase("READGROUP"))
		{
			return LibraryKey.READ_GROUP_ID;
		}
		else
		{
			return null;
		}
	}

	/**
	 * A null string leaves the current key unchanged, while an unrecognised one is a command-line
	 * error rather than a silent null.
	 */
	public void initLibraryKey(String libraryKeyString)
	{
		if (libraryKeyString!=null)
		{
			LibraryKey libraryKey = parseLibraryKey(libraryKeyString);
			if (libraryKey==null)
			{
				throw new ArgumentException("Unrecognized library key: " + libraryKeyString);
			}
			setLibraryKey(libraryKey);
		}
	}

	public void setLibraryKey(LibraryKey value)
	{
		mLibraryKey = value;
	}

	/**
	 * Every location must hold genome_sizes.txt, and all of them must be equal to the first one's
	 * or this throws. The result is cached after the first call; with no location list it returns
	 * null.
	 */
	public GenomeSizes getGenomeSizes()
	{
		if ((mGenomeSizes==null) && (mMetaDataLocationList!=null))
		{
			for (FileLocation metaDataLocation : mMetaDataLocationList)
			{
				FileLocation genomeSizesFile = getMetaDataFileLocation(metaDataLocation, "genome_sizes.txt");
				GenomeSizes sizes = GenomeSizes.getGenomeSizes(genomeSizesFile);

				if (mGenomeSizes == null)
				{
					mGenomeSizes = sizes;
				}
				else if (!mGenomeSizes.equals(sizes))
				{
					throw new RuntimeException("Incompatible genome_sizes.txt between metadata directory " + mMetaDataLocationList.get(0) + " and " + metaDataLocation);
				}
			}
		}

		return mGenomeSizes;
	}

	/**
	 * Returns the set of excluded read groups.
	 * @return set of read group ids, or null
	 */
	public Set<String> getExcludedReadGroups()
	{
		return mExcludedReadGroups;
	}

	/**
	 * The guard only trips when a non-null set is already stored, so a first call with null leaves
	 * a later call still allowed.
	 */
	public void initExcludedReadGroups(Set<String> value)
	{
		if (mExcludedReadGroups!=null)
		{
			throw new RuntimeException("Excluded read groups already initialized");
		}
		mExcludedReadGroups = value;
	}

	/**
	 * Returns the read group path mapping for a record.
	 * @param record  a SAMRecord to reference
	 * @return the read group path mapping
	 */
	public ReadGroupPath getReadGroupPath(SAMRecord record)
	{
		return mReadGroupPathMapper.mapSAMRecord(record);
	}

	public ReadGroupPath mapReadGroupPath(ReadGroupPath rgPath)
	{
		return mReadGroupPathMapper.mapReadGroupPath(rgPath);
	}

	/**
	 * Gathers read_groups.dat from each location that has one, in location order; the list is
	 * empty when none exist or for create().
	 */
	private ReadGroupPathMapper initReadGroupPathMapper()
	{
		List<FileLocation> mappingFileList = new ArrayList<>();
		if (mMetaDataLocationList!=null)
		{
			for (FileLocation metaDataLocation : mMetaDataLocationList)
			{
				FileLocation readGroupMapFile = getMetaDataFileLocationIfExists(metaDataLocation, "read_groups.dat");
				if (readGroupMapFile != null)
				{
					mappingFileList.add(readGroupMapFile);
				}
			}
		}

		return new ReadGroupPathMapper(mappingFileList);
	}

	public ReadGroupPath getInsertSizeKey(SAMRecord record)
	{
		return getInsertSizeKey(record, mLibraryKey);
	}

	/**
	 * Sample and library come from the record's tags unless the mapper knows the read group, in
	 * which case the mapped values win. A null libraryKey falls back to the instance key.
	 * LIBRARY_ID drops the read group so all read groups of a library share one key: a record with
	 * RG rg1, SM s1, LB lib1 gives (s1, lib1, null).
	 */
	public ReadGroupPath getInsertSizeKey(SAMRecord record, LibraryKey libraryKey)
	{
		String sampleId = SAMUtils.getSampleId(record);
		String libraryId = SAMUtils.getLibraryId(record);
		String readGroupId = SAMUtils.getReadGroupId(record);

		ReadGroupPath rgPath = mReadGroupPathMapper.mapReadGroupId(readGroupId);
		if (rgPath != null)
		{
			sampleId = rgPath.getSampleId();
			libraryId = rgPath.getLibraryId();
		}

		if (libraryKey == null)
		{
			libraryKey = mLibraryKey;
		}
		// Reached only when setLibraryKey(null) has cleared the instance key and the caller passed
		// null as well.
		if (libraryKey == null)
		{
			throw new RuntimeException("No library identification method has been set");
		}

		// Missing SM or LB means the record cannot be keyed, so callers get null instead of an
		// exception.
		if ((sampleId==null) || (libraryId==null))
		{
			// either the SM or LB tags are not set
			return null;
		}

		switch (libraryKey)
		{
		case READ_GROUP_ID:
			if (readGroupId == null)
			{
				return null;
			}
			return new ReadGroupPath(sampleId, libraryId, readGroupId);

		case LIBRARY_ID:
			return new ReadGroupPath(sampleId, libraryId, null);

		default:
			throw new RuntimeException("Internal error: Unknown library identification method: " + libraryKey);
		}
	}

	/**
	 * For each location isd.dist.bin is preferred; only when it is absent are distributions built
	 * from isd.hist.bin histograms. Locations with neither file are skipped, and if every location
	 * lacks both the aggregator returns null.
	 */
	public Map<ReadGroupPath,EmpiricalInsertSizeDistribution> getEmpiricalInsertSizeDistributionMap()
	{
		MetaDataAggregator<EmpiricalInsertSizeDistribution> aggregator = new MetaDataAggregator<>();

		for (FileLocation metaDataLocation : mMetaDataLocationList)
		{
			InsertSizeDistributionFile distFile = getInsertSizeDistributionFile(metaDataLocation);
			InsertSizeHistogramFile histFile = getInsertSizeHistogramFile(metaDataLocation);
			Map<ReadGroupPath, EmpiricalInsertSizeDistribution> map = null;
			if (distFile!=null)
			{
				log.info("Loading insert size distributions ...");
				map = distFile.getDistributionMap();
			}
			else if (histFile!=null)
			{
				log.info("Loading insert size histograms ...");
				map = new HashMap<>();
				Iterator<Map.Entry<ReadGroupPath, InsertSizeHistogram>> iterator = histFile.iterator();
				while (iterator.hasNext())
				{
					Map.Entry<ReadGroupPath, InsertSizeHistogram> entry = iterator.next();
					EmpiricalInsertSizeDistribution eisd = EmpiricalInsertSizeDistribution.create(entry.getValue());
					map.put(entry.getKey(), eisd);
				}
			}
			if (map != null)
			{
				aggregator.addMetaData(map, metaDataLocation);
			}
		}

		// Null when no location contributed a map; otherwise an unmodifiable map sorted by
		// ReadGroupPath.
		return aggregator.getAggregateMetaDataMap();
	}

	public Map<ReadGroupPath, ChimerismData> getChimerismMap()
	{
		MetaDataAggregator<ChimerismData> aggregator = new MetaDataAggregator<>();

		for (FileLocation metaDataLocation : mMetaDataLocationList)
		{
			FileLocation chimerismFile = getChimerismFile(metaDataLocation);
			if (chimerismFile != null)
			{
				// Only the coverage map of each chimerism.dat is kept and merged under the same
				// duplicate-path rule.
				SortedMap<ReadGroupPath, ChimerismData> map = ChimerismFile.open(chimerismFile).getCoverageMap();
				aggregator.addMetaData(map, metaDataLocation);
			}
		}

		return aggregator.getAggregateMetaDataMap();
	}

	public InsertRadiusMap getInsertRadiusMap(double sdRadius)
	{
		Map<ReadGroupPath, EmpiricalInsertSizeDistribution> empiricalMap = getEmpiricalInsertSizeDistributionMap();
		// Null propagates when no location has insert size data, rather than building a radius map
		// over nothing.
		return (empiricalMap==null)
				? null
				: new InsertRadiusMap(empiricalMap, sdRadius);
	}

	public ReadCountCache getReadCountCache()
	{
		// Opens the cache over every rccache.bin found, passing the exclusion set, which may be
		// null.
		return ReadCountCache.open(getReadCountCacheFileList(), getExcludedReadGroups());
	}

	private List<FileLocation> getReadCountCacheFileList()
	{
		List<FileLocation> fileList = new ArrayList<>();

		for (FileLocation metaDataLocation : mMetaDataLocationList)
		{
			FileLocation rcFile = getMetaDataFileLocationIfExists(metaDataLocation,
																  "rccache.bin");
			if (rcFile!=null)
			{
				fileList.add(rcFile);
			}
		}

		return fileList;
	}

	public Map<ReadGroupPath, Double> getFragmentsPerBaseMap()
	{
		MetaDataAggregator<Double> aggregator = new MetaDataAggregator<>();

		for (FileLocation metaDataLocation : mMetaDataLocationList)
		{
			FileLocation readDepthFile = getReadDepthCoverageFile(metaDataLocation);
			if (readDepthFile!=null)
			{
				// A new algorithm instance is built per depth.dat and given this MetaData, so it
				// can read other metadata from the same instance.
				SortedMap<ReadGroupPath,Double> map = new ReadDepthCoverageAlgorithm(this).getFragmentsPerBaseMap(readDepthFile);
				aggregator.addMetaData(map, metaDataLocation);
			}
		}

		return aggregator.getAggregateMetaDataMap();
	}

	public Map<ReadGroupPath,Long> getReadSpanCoverageMap()
	{
		MetaDataAggregator<Long> aggregator = new MetaDataAggregator<>();

		for (FileLocation metaDataLocation : mMetaDataLocationList)
		{
			FileLocation readSpanFile = getReadSpanCoverageFile(metaDataLocation);
			if (readSpanFile!=null)
			{
				SortedMap<ReadGroupPath,Long> map = ReadSpanCoverageFile.open(readSpanFile).getMap();
				aggregator.addMetaData(map, metaDataLocation);
			}
		}

		return aggregator.getAggregateMetaDataMap();
	}

	/**
	 * Sums the read group values per sample after dropping excluded read groups; null when no
	 * location has depth.dat.
	 */
	public Map<String,Double> getSampleFragmentsPerBaseMap()
	{
		return computeSampleDoubleMap(getFragmentsPerBaseMap(), getExcludedReadGroups());
	}

	public Map<String,Long> getSampleReadSpanMap()
	{
		return computeSampleLongMap(getReadSpanCoverageMap(), getExcludedReadGroups());
	}

	/**
	 * Adds each read group's value to its sample's total, skipping excluded read group ids. For
	 * example (s1, lib1, rg1)=100 and (s1, lib1, rg2)=50 with rg2 excluded give s1=100. A null
	 * input map yields null, not an empty map.
	 */
	private Map<String,Long> computeSampleLongMap(Map<ReadGroupPath,Long> readGroupMap, Set<String> excludedReadGroups)
	{
		if (readGroupMap == null)
		{
			return null;
		}
		Map<String,Long> resultMap = new HashMap<>();

		for (Map.Entry<ReadGroupPath,Long> entry : readGroupMap.entrySet())
		{
			ReadGroupPath path = entry.getKey();
			if ((excludedReadGroups!=null) && excludedReadGroups.contains(path.getReadGroupId()))
			{
				continue;
			}

			String sampleId = path.getSampleId();
			Long count = resultMap.get(sampleId);
			if (count==null)
			{
				count = 0L;
			}
			resultMap.put(sampleId, count + entry.getValue());
		}

		return resultMap;
	}

	/**
	 * Same summing and exclusion rules as computeSampleLongMap, using doubles and starting each
	 * sample's total at 0.
	 */
	private Map<String,Double> computeSampleDoubleMap(Map<ReadGroupPath,Double> readGroupMap, Set<String> excludedReadGroups)
	{
		if (readGroupMap == null)
		{
			return null;
		}
		Map<String,Double> resultMap = new HashMap<>();

		for (Map.Entry<ReadGroupPath,Double> entry : readGroupMap.entrySet())
		{
			ReadGroupPath path = entry.getKey();
			if ((excludedReadGroups!=null) && excludedReadGroups.contains(path.getReadGroupId()))
			{
				continue;
			}

			String sampleId = path.getSampleId();
			Double count = resultMap.get(sampleId);
			if (count==null)
			{
				count = 0d;
			}
			resultMap.put(sampleId, count + entry.getValue());
		}

		return resultMap;
	}

	public Map<ReadGroupPath,GCProfile> getGCProfileMap()
	{
		GCProfileMapLoader loader = new GCProfileMapLoader();
		return getGCProfileMap(loader);
	}

    public Map<ReadGroupPath,GCProfile> getGCProfileMap(String gcProfilesId)
    {
        GCProfileMapLoader loader = new GCProfileMapLoader();
        return getGCProfileMap(loader, gcProfilesId);
    }

	public Map<ReadGroupPath,GCProfile> getGCProfileMap(GCProfileMapLoader loader)
	{
        // The id "default" selects gcprofiles.zip; any other id selects a suffixed archive name.
        return getGCProfileMap(loader, "default");
	}

    /**
     * The loader is passed in so callers can control how each profile archive is parsed; the maps
     * are merged like the other statistics.
     */
    public Map<ReadGroupPath,GCProfile> getGCProfileMap(GCProfileMapLoader loader, String gcProfilesId)
    {
        MetaDataAggregator<GCProfile> aggregator = new MetaDataAggregator<>();
        for (FileLocation metaDataLocation : mMetaDataLocationList)
        {
            FileLocation gcProfileFile = getGCProfileFile(metaDataLocation, gcProfilesId);
            if (gcProfileFile!=null)
            {
                Map<ReadGroupPath,GCProfile> map = loader.loadProfileMap(gcProfileFile);
                aggregator.addMetaData(map, metaDataLocation);
            }
        }
        return aggregator.getAggregateMetaDataMap();
    }

	/**
	 * Searches the locations only on the first call. After that the stored value is returned as
	 * is, so a null from that search, or one set through setGenderMap, is not searched again.
	 */
	public GenderMap getGenderMap()
	{
		if ((mGenderMap==null) && (!mDefaultGenderMapChecked))
		{
			// look in the metadata directory
			mGenderMap = getDefaultGenderMap();
			mDefaultGenderMapChecked = true;
		}
		return mGenderMap;
	}

	public void setGenderMap(GenderMap value)
	{
		mGenderMap = value;
	}

	/**
	 * Report files from all locations are opened together by GenderMap.open, not merged through
	 * MetaDataAggregator; null when no location has one.
	 */
	private GenderMap getDefaultGenderMap()
	{
		if (mMetaDataLocationList==null)
		{
			return null;
		}

		List<FileLocation> locationList = new ArrayList<>();
		for (FileLocation metaDataLocation : mMetaDataLocationList)
		{
			FileLocation genderReportFile = getGenderReportFile(metaDataLocation);
			if (genderReportFile!=null)
			{
				locationList.add(genderReportFile);
			}
		}

		if (locationList.isEmpty())
		{
			return null;
		}

		return GenderMap.open(locationList);
	}

	public PloidyMap getPloidyMap()
	{
		return mPloidyMap;
	}

	public void setPloidyMap(PloidyMap value)
	{
		mPloidyMap = value;
	}

	/**
	 * Each headers.bam is paired with headers.bam.bai from the same location, or with null when
	 * the index is absent.
	 */
	public List<SAMLocation> getBAMHeaderLocations()
	{
		List<SAMLocation> samLocationList = new ArrayList<>();
		for (FileLocation metaDataLocation : mMetaDataLocationList)
		{
			FileLocation bamFile = getMetaDataFileLocationIfExists(metaDataLocation, "headers.bam");
			if (bamFile != null)
			{
				FileLocation baiFile = getMetaDataFileLocationIfExists(metaDataLocation, "headers.bam.bai");
				samLocationList.add(SAMLocation.create(bamFile, baiFile, null));
			}
		}
		return samLocationList;
	}

	private InsertSizeHistogramFile getInsertSizeHistogramFile(FileLocation metaDataLocation)
	{
		FileLocation histFile = getMetaDataFileLocationIfExists(metaDataLocation, "isd.hist.bin");
		if (histFile==null)
		{
			return null;
		}
		return new InsertSizeHistogramFile(histFile);
	}

	private InsertSizeDistributionFile getInsertSizeDistributionFile(FileLocation metaDataLocation)
	{
		FileLocation distFile = getMetaDataFileLocationIfExists(metaDataLocation, "isd.dist.bin");
		if (distFile==null)
		{
			return null;
		}
		return new InsertSizeDistributionFile(distFile);
	}

	private FileLocation getReadDepthCoverageFile(FileLocation metaDataLocation)
	{
		return getMetaDataFileLocationIfExists(metaDataLocation, "depth.dat");
	}

	private FileLocation getReadSpanCoverageFile(FileLocation metaDataLocation)
	{
		return getMetaDataFileLocationIfExists(metaDataLocation, "spans.dat");
	}

	private FileLocation getChimerismFile(FileLocation metaDataLocation)
	{
		return getMetaDataFileLocationIfExists(metaDataLocation, "chimerism.dat");
	}

    private FileLocation getGCProfileFile(FileLocation metaDataLocation, String gcProfilesId)
    {
		// For example the id "v2" selects "gcprofiles_v2.zip".
		String fileName = gcProfilesId.equals("default")
				          ? "gcprofiles.zip"
						  : "gcprofiles_" + gcProfilesId + ".zip";
        return getMetaDataFileLocationIfExists(metaDataLocation, fileName);
    }

	private FileLocation getGenderReportFile(FileLocation metaDataLocation)
	{
		return getMetaDataFileLocationIfExists(metaDataLocation, "sample_gender.report.txt");
	}

	/**
	 * A ".zip" suffix alone decides the kind: such a location must be a regular file, and anything
	 * else must be a directory. The zip archive's entries are read as soon as its location object
	 * is built.
	 */
	private static FileLocation getMetaDataLocation(String location)
	{
		if (location.endsWith(".zip"))
		{
			FileLocation testLocation = new FileLocation(location);
			if (!Files.isRegularFile(testLocation.getPath()))
			{
				throw new ArgumentException("Invalid metadata location: " + location);
			}

			return new MetaDataZipArchiveLocation(location);
		}
		else
		{
			FileLocation result = new FileLocation(location);
			if (!Files.isDirectory(result.getPath()))
			{
				throw new ArgumentException("Invalid metadata directory: " + location);
			}
			return result;
		}
	}

	/**
	 * Strict lookup: a missing zip entry throws. A directory path is resolved without any
	 * existence check, so a missing file only fails when it is opened.
	 */
	private FileLocation getMetaDataFileLocation(FileLocation metaDataLocation, String fileName)
	{
		if (metaDataLocation instanceof MetaDataZipArchiveLocation)
		{
			FileLocation location = ((MetaDataZipArchiveLocation) metaDataLocation).getEntryLocation(fileName);
			if (location == null)
			{
				throw new ArgumentException("Metadata file does not exist: " + fileName + " in " + metaDataLocation);
			}
			return location;
		}
		else
		{
			return new FileLocation(metaDataLocation.getPath().resolve(fileName));
		}
	}

	/**
	 * Lenient lookup returning null when absent; in a directory only a regular file counts, so a
	 * subdirectory with that name is treated as missing.
	 */
	private FileLocation getMetaDataFileLocationIfExists(FileLocation metaDataLocation, String fileName)
	{
		if (metaDataLocation instanceof MetaDataZipArchiveLocation)
		{
			return ((MetaDataZipArchiveLocation) metaDataLocation).getEntryLocation(fileName);
		}
		else
		{
			Path filePath = metaDataLocation.getPath().resolve(fileName);
			if (!Files.isRegularFile(filePath))
			{
				return null;
			}
			return new FileLocation(filePath);
		}
	}

	/**
	 * Indexes a metadata zip archive's entries by name once, so each file lookup is a map access
	 * instead of another pass over the archive.
	 */
	private static class MetaDataZipArchiveLocation extends FileLocation
	{
		/**
		 * Field initializers run after super(location) returns, so getLocation already holds the
		 * archive path when this reads the archive.
		 */
		private Map<String,ZipFileEntry> mZipDirectory = getZipDirectory();

		private MetaDataZipArchiveLocation(String location)
		{
			super(location);
		}

		private Map<String,ZipFileEntry> getZipDirectory()
		{
			// Keeps archive order; if two entries share a name, the later one replaces the
			// earlier.
			Map<String,ZipFileEntry> directory = new LinkedHashMap<>();
			try (ZipFileReader zipReader = ZipFileReader.open(getLocation()))
			{
				for (ZipFileEntry entry : zipReader)
				{
					directory.put(entry.getName(), entry);
				}
			}
			return directory;
		}

		private FileLocation getEntryLocation(String entryName)
		{
			ZipFileEntry entry = mZipDirectory.get(entryName);
			if (entry == null)
			{
				return null;
			}
			else
			{
				// Each call returns a new ZipEntryLocation over the indexed entry, so callers do
				// not share one.
				return new ZipEntryLocation(entry);
			}
		}
	}

	/**
	 * Merges per-location maps into one sorted map keyed by ReadGroupPath, recording which
	 * location supplied each path and which location first supplied each sample. Each getter
	 * creates its own aggregator, so this state never carries over from one statistic to another.
	 */
	@SuppressWarnings("WeakerAccess")
	private static class MetaDataAggregator<T>
	{
		private Map<ReadGroupPath,FileLocation> mMetaDataSourceMap = new HashMap<>();
		private Map<String,FileLocation> mSampleMap = new HashMap<>();
		/**
		 * Stays null until addMetaData is first called, so "no location had this file" (null)
		 * differs from "files present but empty" (an empty map).
		 */
		private SortedMap<ReadGroupPath,T> mAggregateMetaDataMap = null;

		MetaDataAggregator()
		{
		}

		@SuppressWarnings("SuspiciousMethodCalls")
		void addMetaData(Map<ReadGroupPath,T> metaDataMap, FileLocation metaDataLocation)
		{
			if (mAggregateMetaDataMap == null)
			{
				mAggregateMetaDataMap = new TreeMap<>();
			}

			for (Map.Entry<ReadGroupPath,T> entry : metaDataMap.entrySet())
			{
				ReadGroupPath path = entry.getKey();
				FileLocation loc = mMetaDataSourceMap.get(path);
				// A path already recorded throws below, whether its earlier copy came from another
				// location or from an earlier call for the same location.
				if (loc == null)
				{
					mAggregateMetaDataMap.put(path, entry.getValue());
					mMetaDataSourceMap.put(path, metaDataLocation);

					// A sample may appear in several locations but is logged. For example (s1,
					// lib1) from location A and (s1, lib2) from B add both paths and warn that s1
					// is in A and B.
					String sample = path.getSampleId();
					loc = mSampleMap.get(sample);
					if (loc == null)
					{
						mSampleMap.put(sample, metaDataLocation);
					}
					else if (!loc.equals(metaDataLocation))
					{
						log.warn("Sample " + sample + " was detected in two metadata directories: " + loc +
								 " and " + metaDataLocation);
					}
				}
				else
				{
					throw new ArgumentException("ReadGroupPath " + path + " was detected in two metadata directories: " +
												loc + " and " + metaDataLocation);
				}
			}
		}

		Map<ReadGroupPath,T> getAggregateMetaDataMap()
		{
			// Callers get a read-only view; the aggregator keeps the underlying TreeMap.
			return (mAggregateMetaDataMap==null)
					? null
					: Collections.unmodifiableSortedMap(mAggregateMetaDataMap);
		}
	}
}
