/*
 * Combines GC profile archives into one output archive, by one of two paths chosen by
 * mAssumeDisjoint. The non-disjoint path reads each archive through GCProfileZipFile into a map
 * keyed by read group path. It sums profiles that share a key with mergeProfiles and writes the
 * map back with GCProfileZipFile.write. The disjoint path copies each input's zip entries byte for
 * byte into the output, and can rename them with patchEntryName so their sample and library parts
 * are escaped.
 */
package org.tornenex.sv.metadata.gc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.FileLocation;
import org.tornenex.sv.util.io.IOUtils;

/**
 * Merges several read group GC profile archives into one.
 * Supports patching of output entry names: sample and library IDs are escaped as needed
 * to create valid zip file entry names.
 *
 */
public class GCProfileArchiveMerger {

    // The merger can assume that all input archives have disjoint read groups, or can work under the
    // assumption that read groups will appear in multiple archives.  In the latter case, it will
    // combine data across archives for libraries that have multiple profiles.
    private static final int STREAM_BUFFER_SIZE = 16384;

    private boolean mPatchArchive = false;
    /**
     * Chooses the path in mergeArchives; while false, archives are parsed and read groups found in
     * more than one archive are summed.
     */
    private boolean mAssumeDisjoint = false;

    public void setPatchArchive(boolean value) {
        mPatchArchive = value;
    }

    public void mergeArchives(File outputFile, List<FileLocation> inputFiles) {
        if (mAssumeDisjoint) {
            mergeDisjoint(outputFile, inputFiles);
        } else {
            mergeNonDisjoint(outputFile, inputFiles);
        }
    }

    /**
     * A LinkedHashMap keeps each read group at the position where it was first seen, because put
     * on an existing key does not move it. A key seen three times is folded pairwise: the third
     * profile is added to the sum of the first two.
     */
    private void mergeNonDisjoint(File outputFile, List<FileLocation> inputFiles) {
        // keep the order of entries from the input files
        Map<ReadGroupPath, GCProfileData> profileDataMap = new LinkedHashMap<ReadGroupPath, GCProfileData>();

        for (FileLocation inputFile : inputFiles) {
            Map<ReadGroupPath, GCProfileData> inputMap = GCProfileZipFile.open(inputFile).getProfileDataMap();
            for (Map.Entry<ReadGroupPath, GCProfileData> entry : inputMap.entrySet()) {
                ReadGroupPath key = entry.getKey();
                GCProfileData value = entry.getValue();
                GCProfileData existing = profileDataMap.get(key);
                if (existing == null) {
                    profileDataMap.put(key, value);
                } else {
                    profileDataMap.put(key, mergeProfiles(key, existing, value));
                }
            }
        }

        GCProfileZipFile.write(outputFile, profileDataMap);

    }

    /**
     * Two profiles are summed only when window half width, bin size, base counts and entry count
     * all match. The base counts must be identical element by element, so only read counts are
     * combined.
     */
    private GCProfileData mergeProfiles(ReadGroupPath rgPath, GCProfileData profile1, GCProfileData profile2) {
        if (profile1.getWindowHalfWidth() != profile2.getWindowHalfWidth()) {
            throw new ArgumentException("Cannot merge incompatible profiles for library " +
                    rgPath.format() + ": incompatible window sizes " +
                    profile1.getWindowHalfWidth() + " and " + profile2.getWindowHalfWidth());
        }
        if (profile1.getBinSize() != profile2.getBinSize()) {
            throw new ArgumentException("Cannot merge incompatible profiles for library " +
                    rgPath.format() + ": incompatible bin sizes " +
                    profile1.getBinSize() + " and " + profile2.getBinSize());
        }

        if (!Arrays.equals(profile1.getBaseCounts(), profile2.getBaseCounts())) {
            throw new ArgumentException("Cannot merge incompatible profiles for library " +
                    rgPath.format() + ": incompatible reference profiles");
        }

        double[] readCounts1 = profile1.getReadCounts();
        double[] readCounts2 = profile2.getReadCounts();

        if (readCounts1.length != readCounts2.length) {
            throw new ArgumentException("Cannot merge incompatible profiles for library " +
                    rgPath.format() + ": incompatible entry counts");
        }

        // Read counts are added bin by bin: [2, 3] and [1, 0] give [3, 3]. The result keeps
        // profile1's half width, bin size and base count array.
        int entryCount = readCounts1.length;
        double[] readCounts = new double[entryCount];
        for (int i = 0 ; i < entryCount; i++) {
            readCounts[i] = readCounts1[i] + readCounts2[i];
        }

        return new GCProfileData(profile1.getWindowHalfWidth(),
                                 profile1.getBinSize(),
                                 readCounts,
                                 profile1.getBaseCounts());


    }

    /**
     * Assumes that the profiles for each read group are self-contained within an archive and
     * can be copied as a block.
     */
    private void mergeDisjoint(File outputFile, List<FileLocation> inputFiles) {
        try {
            // From here on, any IOException on input or output is rethrown as a RuntimeException
            // that names the output file.
            ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(outputFile));
            Map<String,FileLocation> entryNameMap = new HashMap<String,FileLocation>();

            for (FileLocation inputFile : inputFiles) {
                ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(inputFile.newInputStream()));

                while (true) {
                    ZipEntry entry = inputStream.getNextEntry();
                    if (entry == null) {
                        break;
                    }

                    if (entry.isDirectory()) {
                        continue;
                    }

                    String entryName = entry.getName();

                    // skip metadata
                    if (entryName.startsWith("META-INF/")) {
                        continue;
                    }

                    // Without patching, the input entry object goes to putNextEntry as is; with
                    // patching, a fresh entry carries only the new name.
                    ZipEntry newEntry = entry;
                    if (mPatchArchive) {
                        entryName = patchEntryName(entryName);
                        newEntry = new ZipEntry(entryName);
                    }

                    entryNameMap.put(entryName, inputFile);

                    // ZipOutputStream rejects a second entry of the same name with a ZipException,
                    // so two inputs that share an entry name end the merge with an error.
                    outputStream.putNextEntry(newEntry);

                    IOUtils.copyStream(inputStream, outputStream);

                    outputStream.closeEntry();
                    inputStream.closeEntry();

                }

                inputStream.close();
            }

            outputStream.close();

        } catch (IOException exc) {
            throw new RuntimeException("Error writing GC profile archive " + outputFile + ": " + exc.getMessage(), exc);
        }

    }

    /**
     * Rewrites only names shaped like sample/library/gcprofile.txt. For "S1/L1/gcprofile.txt" the
     * first slash is at 2 and the last at 5, giving sample "S1" and library "L1", each passed
     * through GCProfileZipFile.escapeField; other names come back unchanged.
     */
    private String patchEntryName(String name) {
        if (!name.endsWith("/gcprofile.txt")) {
            return name;
        }

        int firstIndex = name.indexOf('/');
        int lastIndex = name.lastIndexOf('/');

        // Rejects a leading slash and names with one slash, such as "x/gcprofile.txt", where both
        // indexes are 1. With more slashes, as in "a/b/c/gcprofile.txt", everything between the
        // first and last slash, "b/c", becomes the library.
        if (firstIndex <= 0 || lastIndex <= 0 || lastIndex <= firstIndex) {
            return name;
        }

        String sampleId = name.substring(0, firstIndex);
        String libraryId = name.substring(firstIndex + 1, lastIndex);

        return GCProfileZipFile.escapeField(sampleId) + "/" +
                GCProfileZipFile.escapeField(libraryId) + "/gcprofile.txt";

    }
}
