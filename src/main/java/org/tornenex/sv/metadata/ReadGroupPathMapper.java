package org.tornenex.sv.metadata;

import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.io.FileLocation;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * Maps a read group to a (sample, library, read group) triplet, based on a set of mapping files.<br/>
 *
 * The mapping files are tab-separated text files with three columns per line.
 * <pre>
 *     READGROUP SAMPLE LIBRARY
 * </pre>
 *
 * The first line is a mandatory header that has to contain the above words separated by TABs.
 */
public class ReadGroupPathMapper {
    private static final Logger log = Logger.getLogger(ReadGroupPathMapper.class);

    private Map<String, ReadGroupPath> mReadGroupMap;


    /**
     * Creates a new ReadGroupPathMapper without a mapping file. This constructor can be used if no mapping is
     * being performed.
     */
    public ReadGroupPathMapper() {
        // With an empty map every lookup misses: mapReadGroupId returns null, and the other two
        // mapping methods fall back to their input.
        mReadGroupMap = new HashMap<String, ReadGroupPath>();
    }


    /**
     * Creates a new ReadGroupPathMapper based on a single mapping file.
     * @param mappingFile The mapping file.
     */
    public ReadGroupPathMapper(FileLocation mappingFile) {
        mReadGroupMap = new HashMap<String, ReadGroupPath>();
        initialize(Arrays.asList(mappingFile));
    }


    /**
     * Creates a new ReadGroupPathMapper based on one or more mapping files.
     * @param mappingFileList The mapping file or files.
     */
    public ReadGroupPathMapper(List<FileLocation> mappingFileList) {
        mReadGroupMap = new HashMap<String, ReadGroupPath>();
        initialize(mappingFileList);
    }


    /**
     * Maps a read group ID to a ReadGroupPath object according to the mapping file that was passed to the constructor.
     * @param id The read group ID to be mapped.
     * @return A ReadGroupPath object for the read group ID, according to the read group mapping information, or null if
     *         the read group represented by the ID is not recorded in the map.
     */
    public ReadGroupPath mapReadGroupId(String id) {
        return mReadGroupMap.get(id);
    }


    /**
     * Maps a ReadGroupPath to another ReadGroupPath object according to the mapping file that was passed to the constructor.
     * @param path The ReadGroupPath to be mapped.
     * @return A ReadGroupPath object for the read group according to the read group mapping information, or the same ReadGroupPath
     *         that was originally passed in, if the read group represented by the ID is not recorded in the map. If the null
     *         value is passed in, then null will be returned.
     */
    public ReadGroupPath mapReadGroupPath(ReadGroupPath path) {
        if (path == null) {
            return null;
        }
        ReadGroupPath replacement = mReadGroupMap.get(path.getReadGroupId());
        if (replacement != null) {
            return replacement;
        }
        return path;
    }


    /**
     * Maps a SAM record to a ReadGroupPath object .
     * @param record The SAM record to be mapped.
     * @return A mapped ReadGroupPath according to the map, or a ReadGroupPath object with the sample, library and read
     *         group IDs from the SAM record, if the record's read group is not recorded in the map.
     */
    public ReadGroupPath mapSAMRecord(SAMRecord record) {
        String readGroupId = SAMUtils.getReadGroupId(record);
        ReadGroupPath path = mReadGroupMap.get(readGroupId);
        if (path != null) {
            return path;
        }
        // Unmapped records get a path built from the record's own sample, library and read group.
        return ReadGroupPath.forSAMRecord(record);
    }



    // Initialization

    private void initialize(List<FileLocation> mappingFileList) {
        Map<String, FileLocation> readGroupSourceMap = new HashMap<String, FileLocation>();
        for (FileLocation mappingFile : mappingFileList) {
            log.info("Loading read group information from " + mappingFile + " ...");
            Map<String, ReadGroupPath> localMap = parseReadGroupMappingFile(mappingFile);
            for (Map.Entry<String, ReadGroupPath> entry : localMap.entrySet()) {
                String readGroupId = entry.getKey();
                ReadGroupPath previousMapping = mReadGroupMap.get(readGroupId);
                if (previousMapping != null) {
                    // An ID repeated across files is tolerated only when it maps to an equal path;
                    // any differing mapping aborts loading, so file order never decides the
                    // winner.
                    if (previousMapping.equals(entry.getValue())) {
                        continue;
                    }
                    // This is the file that first introduced the ID, because the source is
                    // recorded only when a mapping is added.
                    FileLocation previousFile = readGroupSourceMap.get(readGroupId);
                    throw new ArgumentException("ReadGroup ID " + readGroupId + " was detected in two input files: " +
                            previousFile + " and " + mappingFile);
                }
                mReadGroupMap.put(readGroupId, entry.getValue());
                readGroupSourceMap.put(readGroupId, mappingFile);
            }
        }
    }


    private Map<String, ReadGroupPath> parseReadGroupMappingFile(FileLocation mappingFile) {
        // Keeps entries in file order, so they are merged in the order they appear.
        Map<String, ReadGroupPath> map = new LinkedHashMap<String, ReadGroupPath>();
        try {
            String[] header = null;
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(mappingFile.newInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\t");
                    // Each line, header included, must split into exactly three fields. Trailing
                    // empty fields are dropped by split, so "RG\tS\t" yields two and is rejected,
                    // as is a blank line.
                    if (fields.length != 3) {
                        throw new ArgumentException("Wrong number of fields in read group file " + mappingFile);
                    }
                    // The first line must be the exact, case-sensitive header. It is kept only as
                    // a marker that the header was seen.
                    if (header == null) {
                        if (fields[0].equals("READGROUP") && fields[1].equals("SAMPLE") && fields[2].equals("LIBRARY")) {
                            header = fields;
                            continue;
                        }
                        throw new ArgumentException("Invalid header in read group file " + mappingFile);
                    }
                    String readGroupId = fields[0];
                    String sampleId = fields[1];
                    String libraryId = fields[2];
                    // Within one file any repeat is rejected, even an identical one, unlike the
                    // check across files.
                    if (map.get(readGroupId) != null) {
                        throw new ArgumentException("Duplicate read group " + readGroupId + " found in read group file " + mappingFile);
                    }
                    map.put(readGroupId, new ReadGroupPath(sampleId, libraryId, readGroupId));
                }
            } finally {
                // Closes the reader even when a format error is thrown mid-file.
                reader.close();
            }
        } catch (IOException exc) {
            // Read and close failures both surface as ArgumentException, keeping the cause.
            throw new ArgumentException("Error reading read group file " + mappingFile + ": " + exc.getMessage(), exc);
        }
        // An empty file never sees a header and yields an empty map without error.
        return map;
    }
}
