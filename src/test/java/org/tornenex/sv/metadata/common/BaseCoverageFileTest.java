/*
 * Round-trips a chimerism file through write and open, checking its tab-separated layout and the
 * rate computed from the two counts, then shows the span coverage reader refusing a line whose
 * data columns do not match its kind.
 */
package org.tornenex.sv.metadata.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.ChimerismData;
import org.tornenex.sv.metadata.isize.ChimerismFile;
import org.tornenex.sv.metadata.spans.ReadSpanCoverageFile;
import org.tornenex.sv.util.io.FileLocation;

public class BaseCoverageFileTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void writesAndReadsReadGroupColumns() throws Exception {
        ReadGroupPath library = new ReadGroupPath("S1", "L1", null);
        ChimerismFile chimerism = new ChimerismFile();
        chimerism.getCoverageMap().put(library, new ChimerismData(200, 5));
        File file = new File(mTemp.getRoot(), "chimerism.dat");
        chimerism.write(file);
        // The rate is 5 / 200 = 0.025, written with eight decimals; the library-level path has no
        // read group, which is written as NA.
        assertEquals(Arrays.asList("SAMPLE\tLIBRARY\tREADGROUP\tMAPPED_PAIR_COUNT\tCROSS_CHR_PAIR_COUNT\tCHIMERISM_RATE",
                                   "S1\tL1\tNA\t200\t5\t0.02500000"), Files.readAllLines(file.toPath()));
        // Looking up with the same library-level path finds the entry, so NA reads back as the
        // absent read group.
        ChimerismData data = ChimerismFile.open(new FileLocation(file)).getCoverageMap().get(library);
        assertEquals(5, data.getCrossChromPairCount());

        // a line whose data columns do not fit the file kind is refused
        Files.writeString(file.toPath(), "SAMPLE\tLIBRARY\tREADGROUP\tSPAN_COVERAGE\nS1\tL1\tRG1\t10\t20\n");
        try {
            ReadSpanCoverageFile.open(new FileLocation(file));
            fail("invalid span line accepted");
        } catch (RuntimeException exc) {
            assertEquals("Invalid read span data - # of data columns is 2", exc.getMessage());
        }
    }
}
