/*
 * Builds a lookup from sample name to gender out of one or more text files, read in list order
 * into one shared map that is stored only after every file has parsed. Blank lines and lines
 * starting with # are skipped, and the remaining lines are split on tabs, or on whitespace when
 * there are no tabs. An optional first line starting with SAMPLE names the column holding GENDER.
 * Any layout problem, unknown gender, conflicting duplicate or read failure stops loading with
 * ArgumentException.
 */
package org.tornenex.sv.metadata.gender;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.io.FileLocation;

public class GenderMap {
    /**
     * Stays null until init completes; getGender returns null for a sample that appears in none of
     * the files.
     */
    private Map<String,Gender> mMap=null;

    /**
     * Open the specified gender map file.
     */
    public static GenderMap open(FileLocation genderMapLocation) {
        return open(Arrays.asList(genderMapLocation));
    }

    /**
     * Open the specified gender map files.
     */
    public static GenderMap open(List<FileLocation> locationList) {
        return new GenderMap(locationList);
    }

    private GenderMap(List<FileLocation> locationList) {
        init(locationList);
    }

    public Gender getGender(String sample) {
        return mMap.get(sample);
    }

    public Map<String,Gender> getGenderMap() {
        // Callers get a read-only view, so the loaded genders cannot be altered through it.
        return Collections.unmodifiableMap(mMap);
    }

    private void init(List<FileLocation> locationList) {
        Map<String,Gender> genderMap=new HashMap<>();
        for (FileLocation location : locationList) {
            readGenderMapFile(location,genderMap);
        }
        // Assigned only after every file has parsed, so a failure in any file leaves no partially
        // filled map behind.
        mMap=genderMap;
    }

    private void readGenderMapFile(FileLocation fileLocation,Map<String,Gender> genderMap) {
        try {
            LineNumberReader reader=new LineNumberReader(new InputStreamReader(fileLocation.newInputStream()));
            try {
                // Counts only non-blank, non-comment lines, so the header check below applies to
                // the first real line even when comments come before it.
                int lineNumber=0;
                int numColumns=-1;
                int genderColumnIdx=-1;
                while (true) {
                    String line = reader.readLine();
                    if (line == null) break;
                    String text = line.trim();
                    if (text.length() == 0 || text.startsWith("#")) continue;
                    lineNumber++;
                    String[] fields = text.split("\t");
                    // Whitespace splitting is used only when the tab split yields a single field,
                    // so "S1  M" with spaces becomes ["S1","M"].
                    if (fields.length==1) {
                        fields = text.split("\\s+");
                    }
                    if (lineNumber == 1) {
                        numColumns = fields.length;
                        // Without a SAMPLE header the first line is already data: gender is read
                        // from column 1 and that line's width fixes numColumns for the whole file.
                        if (!fields[0].equals("SAMPLE")) {
                            genderColumnIdx = 1;
                        } else {
                            // Find the GENDER column
                            for (int idx=1; idx<fields.length; idx++) {
                                if (fields[idx].equals("GENDER")) {
                                    genderColumnIdx = idx;
                                    break;
                                }
                            }
                            if (genderColumnIdx == -1) {
                                throw new ArgumentException("There is no column named GENDER in the header line "+line);
                            }
                            // The header line itself is not stored as a sample.
                            continue;
                        }
                    }
                    // Each data line must have the same field count as the first line, whether
                    // that line was a header or data.
                    if (fields.length!=numColumns) {
                        throw new ArgumentException("All lines must have the same # columns of " + numColumns + ", '" + line + "' has " + fields.length + " columns");
                    }
                    String sample = fields[0];
                    Gender gender = Gender.parse(fields[genderColumnIdx]);
                    if (gender == null) {
                        throw new ArgumentException("Unrecognized gender for sample " + sample + ": " + fields[genderColumnIdx]);
                    }
                    Gender oldGender = genderMap.get(sample);
                    // A repeated sample with the same gender is accepted, even across files,
                    // because all files share one map; only a different gender is rejected.
                    if (oldGender != null && oldGender!=gender) {
                        throw new ArgumentException("Duplicate genders provided for sample: " + sample);
                    }
                    genderMap.put(sample,gender);
                }
            } finally {
                reader.close();
            }
        } catch (IOException exc) { throw new ArgumentException("Error reading input file "+fileLocation+": "+exc.getMessage(),exc); }
    }
}
