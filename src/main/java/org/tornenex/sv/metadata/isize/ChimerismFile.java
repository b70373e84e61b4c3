/*
 * Reads and writes per-read-group chimerism records through BaseCoverageFile, with these overrides
 * supplying the three data column names and the conversion of each record to and from column text.
 * Only the two counts are parsed back in, and the rate is recomputed from them. open builds an
 * instance from a file, and getChimerismMap derives the rate for each read group.
 */
package org.tornenex.sv.metadata.isize;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.common.BaseCoverageFile;
import org.tornenex.sv.util.io.FileLocation;

public class ChimerismFile extends BaseCoverageFile<ChimerismData> {

    private static String[] DATA_COLUMN_NAMES = {
            "MAPPED_PAIR_COUNT",
            "CROSS_CHR_PAIR_COUNT",
            "CHIMERISM_RATE"
    };

    public ChimerismFile() {
        setDataColumnNames(DATA_COLUMN_NAMES);
    }

    public ChimerismFile(Map<ReadGroupPath, ChimerismData> map) {
        super(map);
        setDataColumnNames(DATA_COLUMN_NAMES);
    }

    @Override
    public TreeMap<ReadGroupPath, ChimerismData> getCoverageMap() {
        return super.getCoverageMap();
    }

    @Override
    protected String[] formatCoverageColumns(ChimerismData data) {
        return new String[] {
                String.format("%d", data.getMappedPairCount()),
                String.format("%d", data.getCrossChromPairCount()),
                String.format("%4.8f", data.getChimerismRate())
        };
    }

    @Override
    protected ChimerismData parseCoverageColumns(String[] dataColumns) {
        // The rate column must be present to make three columns, but its text is never read; the
        // rate is derived from the counts.
        if (dataColumns.length != 3) {
            throw new RuntimeException("Invalid ChimerismData data - # of data columns is " + dataColumns.length);
        }
        // Non-integer count text makes Long.parseLong throw NumberFormatException.
        long mappedPairCount = Long.parseLong(dataColumns[0]);
        long crossChromPairCount = Long.parseLong(dataColumns[1]);
        return new ChimerismData(mappedPairCount, crossChromPairCount);
    }

    /**
     * Create a ChimerismFile from a file.
     */
    public static ChimerismFile open(FileLocation inputFile) {
        ChimerismFile result=new ChimerismFile();
        result.read(inputFile);
        return result;
    }

    /**
     * Return a map from ReadGroupPath to ChimerismRate
     */
    public SortedMap<ReadGroupPath,Double> getChimerismMap() {
        SortedMap<ReadGroupPath,Double> map=new TreeMap<>();
        for (Map.Entry<ReadGroupPath,ChimerismData> entry : getCoverageMap().entrySet()) {
            map.put(entry.getKey(),entry.getValue().getChimerismRate());
        }
        // A new map in ReadGroupPath order, returned read-only.
        return Collections.unmodifiableSortedMap(map);
    }

}
