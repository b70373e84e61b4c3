package org.tornenex.sv.metadata.spans;

import java.util.Map;
import java.util.SortedMap;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.common.BaseCoverageFile;
import org.tornenex.sv.util.io.FileLocation;

/**
 * The read span coverage file (spans.dat): bases spanned by read pairs, per read group.
 */
public class ReadSpanCoverageFile extends BaseCoverageFile<Long> {

    private static final String[] DATA_COLUMN_NAMES = { "SPAN_COVERAGE" };

    public ReadSpanCoverageFile() {
        setDataColumnNames(DATA_COLUMN_NAMES);
    }

    public ReadSpanCoverageFile(Map<ReadGroupPath, Long> map) {
        super(map);
        setDataColumnNames(DATA_COLUMN_NAMES);
    }

    /** Reads a read span coverage file. */
    public static ReadSpanCoverageFile open(FileLocation inputFile) {
        ReadSpanCoverageFile result = new ReadSpanCoverageFile();
        result.read(inputFile);
        return result;
    }

    /** Returns the map from read group to span coverage. */
    public SortedMap<ReadGroupPath, Long> getMap() {
        return getCoverageMap();
    }

    @Override
    protected String[] formatCoverageColumns(Long data) {
        return new String[] { data.toString() };
    }

    @Override
    protected Long parseCoverageColumns(String[] dataColumns) {
        if (dataColumns.length != 1) {
            throw new RuntimeException("Invalid read span data - # of data columns is " + dataColumns.length);
        }
        return Long.parseLong(dataColumns[0]);
    }
}
