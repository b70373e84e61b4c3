/*
 * Writes two span-coverage files that share read group RG1 and merges them with
 * MergeReadSpanCoverage. It checks that counts for the same path are summed, while paths found in
 * only one file pass through unchanged.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.spans.ReadSpanCoverageFile;
import org.tornenex.sv.util.io.FileLocation;

public class MergeReadSpanCoverageTest {

    private static final ReadGroupPath RG1 = new ReadGroupPath("S1", "L1", "RG1");
    private static final ReadGroupPath RG2 = new ReadGroupPath("S1", "L1", "RG2");
    /**
     * LIB2 has a null read group: a library-level path, kept as its own entry next to the read
     * groups.
     */
    private static final ReadGroupPath LIB2 = new ReadGroupPath("S2", "L2", null);

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File writeSpans(String name, Map<ReadGroupPath, Long> map) {
        File file = new File(mTemp.getRoot(), name);
        new ReadSpanCoverageFile(map).write(file);
        return file;
    }

    @Test
    public void sumsSpanCoveragePerReadGroup() throws Exception {
        File a = writeSpans("a.dat", Map.of(RG1, 1000L, LIB2, 50L));
        File b = writeSpans("b.dat", Map.of(RG1, 234L, RG2, 7L));
        File out = new File(mTemp.getRoot(), "spans.dat");
        int status = CommandLineProgram.runAndReturnResult(new MergeReadSpanCoverage(),
            new String[] { "-I", a.getPath(), "-I", b.getPath(), "-O", out.getPath() });
        assertEquals(0, status);
        // RG1 is 1000 + 234. Map equality compares entries only, so the TreeMap's ordering does
        // not affect the check.
        assertEquals(new TreeMap<>(Map.of(RG1, 1234L, RG2, 7L, LIB2, 50L)),
                     ReadSpanCoverageFile.open(new FileLocation(out)).getMap());
    }
}
