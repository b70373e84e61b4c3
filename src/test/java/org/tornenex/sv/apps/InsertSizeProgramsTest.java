/*
 * Writes a histogram file with one library per sample in setUp, then runs the insert-size programs
 * on it. It checks statistics, a filtered histogram listing, a listing of distributions built from
 * the same histograms, and a PDF plot. The histogram helper fills both the size counts and the
 * pair counters that each histogram carries.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertSizeDistributionFile;
import org.tornenex.sv.metadata.isize.InsertSizeHistogram;
import org.tornenex.sv.metadata.isize.InsertSizeHistogramFile;
import org.tornenex.sv.util.io.FileLocation;

public class InsertSizeProgramsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mHistFile;
    private File mOutFile;

    /** Library L1: 10 pairs at 100, 80 at 200, 10 at 300 (and 5 cross-chromosome); L2: 30 at -150, 30 at 150, 40 at 250. */
    @Before
    public void writeHistograms() throws Exception {
        mHistFile = new File(mTemp.getRoot(), "isd.hist.bin");
        mOutFile = new File(mTemp.getRoot(), "out.txt");
        InsertSizeHistogramFile file = new InsertSizeHistogramFile(new FileLocation(mHistFile));
        // The file-level paths have no read group, so every output row shows READGROUP NA.
        file.addHistogram(new ReadGroupPath("S1", "L1", null), histogram(5, 100, 10, 200, 80, 300, 10));
        file.addHistogram(new ReadGroupPath("S2", "L2", null), histogram(0, -150, 30, 150, 30, 250, 40));
        file.close();
    }

    /**
     * Takes alternating size and count values. The mapped-pair total is the cross-chromosome count
     * plus all histogram counts, stored under a fixed read-group key. The cross-chromosome counter
     * is set only when that count is non-zero. For L1 the mapped total is 5 + 100 = 105.
     */
    static InsertSizeHistogram histogram(long crossCount, long... sizesAndCounts) {
        InsertSizeHistogram histogram = new InsertSizeHistogram();
        long total = crossCount;
        for (int i = 0; i < sizesAndCounts.length; i += 2) {
            histogram.getHistogram().put((int) sizesAndCounts[i], sizesAndCounts[i + 1]);
            total += sizesAndCounts[i + 1];
        }
        ReadGroupPath readGroup = new ReadGroupPath("S", "L", "RG");
        histogram.getMappedPairMap().put(readGroup, total);
        if (crossCount > 0) {
            histogram.getCrossChromPairMap().put(readGroup, crossCount);
        }
        return histogram;
    }

    /**
     * Callers pass -O mOutFile themselves. A non-zero status fails the test before the file is
     * read.
     */
    private List<String> run(CommandLineProgram program, String... args) throws Exception {
        assertEquals(0, CommandLineProgram.runAndReturnResult(program, args));
        return Files.readAllLines(mOutFile.toPath());
    }

    @Test
    public void computeInsertStatistics() throws Exception {
        // S1's NPAIRS is 100, the sum of its histogram counts, not its mapped total of 105. For
        // the median, S2's 30 pairs at -150 and 30 at 150 reach half of 100 at 150. S1's
        // cumulative count reaches half at 200.
        assertEquals(Arrays.asList("SAMPLE\tLIBRARY\tREADGROUP\tNPAIRS\tNBINS\tMEDIAN\tRSD\tMASS5\tMASS10",
                                   "S1\tL1\tNA\t100\t204\t200\t0.425\t0.100\t0.100",
                                   "S2\tL2\tNA\t100\t402\t150\t50.167\t0.000\t0.000"),
            run(new ComputeInsertStatistics(), "-I", mHistFile.getPath(), "-O", mOutFile.getPath(), "-computeTailMass", "true"));
    }

    @Test
    public void printInsertSizeHistograms() throws Exception {
        // -sample S2 keeps only S2's rows, one per stored size in increasing order, negative sizes
        // included.
        assertEquals(Arrays.asList("SAMPLE\tLIBRARY\tREADGROUP\tISIZE\tCOUNT",
                                   "S2\tL2\tNA\t-150\t30", "S2\tL2\tNA\t150\t30", "S2\tL2\tNA\t250\t40"),
            run(new PrintInsertSizeHistograms(), "-I", mHistFile.getPath(), "-O", mOutFile.getPath(), "-sample", "S2"));
    }

    @Test
    public void printInsertSizeDistributions() throws Exception {
        File distFile = new File(mTemp.getRoot(), "isd.dist.bin");
        Map<ReadGroupPath,EmpiricalInsertSizeDistribution> map = new LinkedHashMap<>();
        // Reads back the histograms just written and builds one distribution per read-group path.
        // The LinkedHashMap keeps the file's order.
        new InsertSizeHistogramFile(new FileLocation(mHistFile)).getHistogramMap()
            .forEach((path, histogram) -> map.put(path, EmpiricalInsertSizeDistribution.create(histogram)));
        InsertSizeDistributionFile.write(distFile, map);
        List<String> lines = run(new PrintInsertSizeDistributions(), "-I", distFile.getPath(), "-O", mOutFile.getPath(), "-library", "L1");
        // After the header comes one row per bin of L1's distribution, 204 in all.
        assertEquals(1 + 204, lines.size());
        // Rows whose value prints as 0.0 are filtered out, leaving the header and sizes 100 and
        // 200.
        assertEquals(Arrays.asList("SAMPLE\tLIBRARY\tREADGROUP\tISIZE\tVALUE", "S1\tL1\tNA\t100\t0.1", "S1\tL1\tNA\t200\t0.8"),
            lines.stream().filter(line -> !line.endsWith("\t0.0")).collect(Collectors.toList()));
    }

    @Test
    public void plotInsertSizeDistributions() throws Exception {
        File pdf = new File(mTemp.getRoot(), "isize.pdf");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new PlotInsertSizeDistributions(),
            new String[] { "-I", mHistFile.getPath(), "-O", pdf.getPath() }));
        // ISO-8859-1 maps each byte to one char, so the file's first bytes can be compared with
        // the PDF signature "%PDF".
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}
