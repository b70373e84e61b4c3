/*
 * Checks reading read-depth profile files, whose rows are bins giving chromosome, start, end,
 * effective length, a GC field and one observed,expected pair per sample column. writeProfile
 * builds such files over up to four fixed bins. One test selects the bins overlapping an interval
 * through ReadDepthProfileReader, and the other merges the sample columns of several files bin by
 * bin, picking and ordering samples or keeping them all.
 */
package org.tornenex.sv.metadata.depth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.util.GenomeInterval;

public class ReadDepthProfileReaderTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * values[i] holds the tab-joined sample cells of bin i, taken in order from bins.
     */
    private String writeProfile(String name, String samples, String... values) throws Exception {
        StringBuilder text = new StringBuilder("BIN\tCHR\tSTART\tEND\tELENGTH\tGCRATIO\t" + samples + "\n");
        String[] bins = { "chr1\t1\t1000", "chr1\t1001\t2000", "chr1\t2001\t3000", "chr2\t1\t1000" };
        for (int i = 0; i < values.length; i++) {
            // Each bin gets GCRATIO 400,1000, which reads back as GC content 0.4.
            text.append("B" + (i + 1) + "\t" + bins[i] + "\t1000\t400,1000\t" + values[i] + "\n");
        }
        File file = mTemp.newFile(name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void readsBinsWithinInterval() throws Exception {
        String path = writeProfile("p.dat", "S1", "1,2", "3,NA", "5,6", "7,8");
        // chr1:1500-2500 overlaps only the bins 1001-2000 and 2001-3000; chr1:1-1000 and chr2 fall
        // outside, giving 2 bins.
        ReadDepthProfileReader reader = new ReadDepthProfileReader(path, GenomeInterval.parse("chr1:1500-2500"));
        ReadDepthProfile profile = reader.readProfile();
        reader.close();
        assertEquals(2, profile.getBinCount());
        assertEquals(1001, profile.getBinInfo(0).getBinStart());
        assertEquals(0.4, profile.getBinInfo(0).getGCContent(), 1e-9);
        // The bin's cell is 3,NA, so observed is 3 and the NA expected value reads as NaN.
        assertEquals(3, profile.getObservedValues(0)[0], 0);
        assertTrue(Double.isNaN(profile.getExpectedValues(0)[0]));
        assertEquals(2001, profile.getBinInfo(1).getBinStart());

        // a bare sequence name selects the whole sequence; no interval selects all bins
        reader = new ReadDepthProfileReader(path, GenomeInterval.parse("chr2"));
        assertEquals("chr2", reader.next().getBinInfo().getChromosome());
        assertTrue(!reader.hasNext());
        reader.close();
        // Opened with no interval, all four bins are read.
        assertEquals(4, ReadDepthProfile.open(new File(path)).getBinCount());
    }

    @Test
    public void mergesSampleColumnsOfProfiles() throws Exception {
        String a = writeProfile("a.dat", "S1\tS2", "1,2\t3,4", "5,6\t7,8");
        String b = writeProfile("b.dat", "S3", "9,10", "11,12");
        // The sample list takes S3 from b and S1 from a in that order, so bin 2 (index 1) gives
        // observed 11 and 5, expected 12 and 6.
        ReadDepthProfile merged = ReadDepthProfile.open(Arrays.asList(a, b), null, Arrays.asList("S3", "S1"));
        assertArrayEquals(new String[] { "S3", "S1" }, merged.getSamples());
        assertArrayEquals(new double[] { 11, 5 }, merged.getObservedValues(1), 0);
        assertArrayEquals(new double[] { 12, 6 }, merged.getExpectedValues(1), 0);
        // With no sample list all three samples of both files are kept.
        assertEquals(3, ReadDepthProfile.open(Arrays.asList(a, b), null, null).getSampleCount());

        // This file has one bin while a has two, so the merge runs out of rows in it.
        String shorter = writeProfile("c.dat", "S4", "1,1");
        try {
            ReadDepthProfile.open(Arrays.asList(a, shorter), null, null);
            fail("profiles of different lengths were merged");
        } catch (RuntimeException exc) {
            assertTrue(exc.getMessage().contains("ended prematurely"));
        }
    }
}
