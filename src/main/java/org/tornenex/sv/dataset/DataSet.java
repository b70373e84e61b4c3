package org.tornenex.sv.dataset;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SamFileHeaderMerger;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.util.CloserUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.metadata.ReadGroupPath;

/**
 * A set of input SAM/BAM files: their merged header, read groups and samples.
 * The headers are read by initialize(), or on first use.
 */
public class DataSet {

    private final List<SAMLocation> mInputFiles;
    private SAMFileHeader mMergedHeader = null;
    private Map<SAMLocation, Map<String, String>> mReadGroupIdMap = null;
    private List<ReadGroupPath> mReadGroupList = null;
    private List<String> mSampleList = null;
    private Map<String, List<SAMLocation>> mSampleFileMap = null;

    public DataSet(List<SAMLocation> inputFiles) {
        mInputFiles = inputFiles;
    }

    /**
     * Reads the headers of the input files; does nothing if already done.
     */
    public void initialize() {
        if (mMergedHeader != null) {
            return;
        }
        Map<SAMLocation, SAMFileHeader> headers = readHeaders(mInputFiles);
        SamFileHeaderMerger merger = new SamFileHeaderMerger(SAMFileHeader.SortOrder.coordinate, headers.values(), true);
        mReadGroupIdMap = new LinkedHashMap<SAMLocation, Map<String, String>>();
        for (Map.Entry<SAMLocation, SAMFileHeader> entry : headers.entrySet()) {
            Map<String, String> idMap = new LinkedHashMap<String, String>();
            for (SAMReadGroupRecord readGroup : entry.getValue().getReadGroups()) {
                idMap.put(readGroup.getId(), merger.getReadGroupId(entry.getValue(), readGroup.getId()));
            }
            mReadGroupIdMap.put(entry.getKey(), idMap);
        }
        mMergedHeader = merger.getMergedHeader();
        mReadGroupList = new ArrayList<ReadGroupPath>();
        for (SAMReadGroupRecord readGroup : mMergedHeader.getReadGroups()) {
            mReadGroupList.add(new ReadGroupPath(readGroup.getSample(), readGroup.getLibrary(), readGroup.getId()));
        }
        mSampleFileMap = mapSamples(headers);
        mSampleList = new ArrayList<String>(mSampleFileMap.keySet());
    }

    public List<SAMLocation> getInputFiles() {
        return mInputFiles;
    }

    /**
     * @return the input files holding reads of a sample (empty if none)
     */
    public List<SAMLocation> getInputFilesForSample(String sample) {
        initialize();
        List<SAMLocation> files = mSampleFileMap.get(sample);
        return (files == null) ? new ArrayList<SAMLocation>() : files;
    }

    /**
     * @return the files of reads aligned to alternate alleles for a sample: none are given to a data set
     */
    public List<SAMLocation> getAltInputFilesForSample(String sample) {
        return null;
    }

    public SamReader openSAMFile(SAMLocation location) {
        return location.createSamFileReader();
    }

    /**
     * @return the header merging those of all input files (read group ids made unique)
     */
    public SAMFileHeader getMergedSAMFileHeader() {
        initialize();
        return mMergedHeader;
    }

    /**
     * @return for each input file, its read group ids mapped to those of the merged header
     */
    public Map<SAMLocation, Map<String, String>> getReadGroupIdMap() {
        initialize();
        return mReadGroupIdMap;
    }

    /**
     * @return the read groups of the merged header
     */
    public List<ReadGroupPath> getReadGroupList() {
        initialize();
        return mReadGroupList;
    }

    /**
     * @return the samples of the input files, in order of first appearance
     */
    public List<String> getSampleList() {
        initialize();
        return mSampleList;
    }

    private Map<SAMLocation, SAMFileHeader> readHeaders(List<SAMLocation> files) {
        Map<SAMLocation, SAMFileHeader> headers = new LinkedHashMap<SAMLocation, SAMFileHeader>();
        for (SAMLocation file : files) {
            SamReader reader = openSAMFile(file);
            headers.put(file, reader.getFileHeader());
            CloserUtil.close(reader);
        }
        return headers;
    }

    private static Map<String, List<SAMLocation>> mapSamples(Map<SAMLocation, SAMFileHeader> headers) {
        Map<String, List<SAMLocation>> sampleFileMap = new LinkedHashMap<String, List<SAMLocation>>();
        for (Map.Entry<SAMLocation, SAMFileHeader> entry : headers.entrySet()) {
            Set<String> samples = new LinkedHashSet<String>();
            for (SAMReadGroupRecord readGroup : entry.getValue().getReadGroups()) {
                if (readGroup.getSample() != null) {
                    samples.add(readGroup.getSample());
                }
            }
            for (String sample : samples) {
                sampleFileMap.computeIfAbsent(sample, key -> new ArrayList<SAMLocation>()).add(entry.getKey());
            }
        }
        return sampleFileMap;
    }
}
