/*
 * Exercises the insert-size data model and its two binary files. Reads added one by one to an
 * InsertSizeHistogram show which of them count toward the size histogram, the mapped-pair map and
 * the cross-chromosome count. The histogram is then appended twice to one file and read back
 * merged. A hand-filled histogram feeds both distribution implementations, whose statistics must
 * survive a write and read of the distribution file, and then feeds the radius map built from
 * them.
 */
package org.tornenex.sv.metadata.isize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.FileLocation;

public class InsertSizeHistogramFileTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Builds one read of a pair at chr1:100 with its mate at 300 on mateChr. The RG1 tag is
     * resolved through the header's read group, which is how the counts end up keyed by the
     * S1/L1/RG1 path.
     */
    private static SAMRecord pairRead(SAMFileHeader header, boolean first, String mateChr, int isize, boolean duplicate) {
        SAMRecord record = new SAMRecord(header);
        record.setReadPairedFlag(true);
        record.setFirstOfPairFlag(first);
        record.setSecondOfPairFlag(!first);
        record.setReferenceName("chr1");
        record.setAlignmentStart(100);
        record.setMateReferenceName(mateChr);
        record.setMateAlignmentStart(300);
        record.setInferredInsertSize(isize);
        record.setDuplicateReadFlag(duplicate);
        record.setAttribute("RG", "RG1");
        return record;
    }

    @Test
    public void countsPairsAndRoundTripsAppendedFile() throws Exception {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 10000));
        header.addSequence(new SAMSequenceRecord("chr2", 10000));
        SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG1");
        readGroup.setSample("S1");
        readGroup.setLibrary("L1");
        header.addReadGroup(readGroup);
        InsertSizeHistogram histogram = new InsertSizeHistogram();
        histogram.addRecord(pairRead(header, true, "chr1", 250, false));
        histogram.addRecord(pairRead(header, false, "chr1", -250, false));   // second read: same pair
        histogram.addRecord(pairRead(header, true, "chr1", 250, true));     // duplicate
        histogram.addRecord(pairRead(header, true, "chr2", 0, false));      // cross-chromosome
        SAMRecord mateUnmapped = pairRead(header, true, "chr1", 0, false);
        mateUnmapped.setMateUnmappedFlag(true);
        histogram.addRecord(mateUnmapped);
        ReadGroupPath rg = new ReadGroupPath("S1", "L1", "RG1");
        // Of the five reads, only the first of the 250 pair reaches the histogram; its mate, the
        // duplicate, the cross-chromosome read and the mate-unmapped read add nothing. The
        // mapped-pair count of 2 is that pair plus the cross-chromosome one.
        assertEquals(Collections.singletonMap(250, 1L), histogram.getHistogram());
        assertEquals(Collections.singletonMap(rg, 2L), histogram.getMappedPairMap());
        assertEquals(1L, histogram.getCrossSequenceCount());

        // Two writes append; a path stored twice is merged; a zero-length file holds nothing
        File file = mTemp.newFile("isd.hist.bin");
        FileLocation location = new FileLocation(file);
        // A zero-length file yields no entries rather than failing.
        assertFalse(new InsertSizeHistogramFile(location).iterator().hasNext());
        ReadGroupPath library = new ReadGroupPath("S1", "L1", null);
        // Each pass opens, appends and closes, so the file ends up with two records under the same
        // library key.
        for (int i = 0; i < 2; i++) {
            InsertSizeHistogramFile histFile = new InsertSizeHistogramFile(location);
            histFile.addHistogram(library, histogram);
            histFile.close();
        }
        // Reading sums records with equal keys: the 250 bin goes 1 + 1 = 2, the mapped pairs go 2
        // + 2 = 4, and the cross-chromosome map doubles to 2.
        Map<ReadGroupPath,InsertSizeHistogram> map = new InsertSizeHistogramFile(location).getHistogramMap();
        assertEquals(Collections.singleton(library), map.keySet());
        assertEquals(Collections.singletonMap(250, 2L), map.get(library).getHistogram());
        assertEquals(Collections.singletonMap(rg, 4L), map.get(library).getMappedPairMap());
        assertEquals(Collections.singletonMap(rg, 2L), map.get(library).getCrossChromPairMap());
    }

    @Test
    public void distributionStatisticsAndFile() throws Exception {
        // |isize| 150: 60 pairs, 250: 40 pairs, plus 10 cross-chromosome pairs
        InsertSizeHistogram histogram = new InsertSizeHistogram();
        // Negative and positive sizes are pooled by absolute value, so -150 and 150 give 60 pairs
        // at 150. With 40 pairs at 250 that makes the 100 pairs getPairCount reports, while the
        // 110 mapped pairs also include the 10 cross-chromosome ones.
        histogram.getHistogram().put(-150, 30L);
        histogram.getHistogram().put(150, 30L);
        histogram.getHistogram().put(250, 40L);
        histogram.getMappedPairMap().put(new ReadGroupPath("S", "L", "RG"), 110L);
        histogram.getCrossChromPairMap().put(new ReadGroupPath("S", "L", "RG"), 10L);
        ReadGroupPath a = new ReadGroupPath("S", "A", null);
        ReadGroupPath b = new ReadGroupPath("S", "B", null);
        ReadGroupPath empty = new ReadGroupPath("S", "E", null);
        Map<ReadGroupPath,EmpiricalInsertSizeDistribution> map = new TreeMap<>();
        map.put(a, EmpiricalInsertSizeDistribution.create(histogram));
        // init sets a static choice of implementation: after init(2), create returns
        // EmpiricalInsertSizeDistribution2. The finally restores 1 so the setting cannot leak into
        // later tests, even if create throws.
        EmpiricalInsertSizeDistribution.init(2);
        try {
            map.put(b, EmpiricalInsertSizeDistribution.create(histogram));
            map.put(empty, EmpiricalInsertSizeDistribution.create(new InsertSizeHistogram()));
        } finally {
            EmpiricalInsertSizeDistribution.init(1);
        }
        File file = new File(mTemp.getRoot(), "isd.dist.bin");
        // Both implementations must read back with the same statistics, which the loop below
        // checks for each.
        InsertSizeDistributionFile.write(file, map);
        Map<ReadGroupPath,EmpiricalInsertSizeDistribution> read = new InsertSizeDistributionFile(new FileLocation(file)).getDistributionMap();
        assertTrue(read.get(a) instanceof EmpiricalInsertSizeDistribution1);
        assertTrue(read.get(b) instanceof EmpiricalInsertSizeDistribution2);
        for (ReadGroupPath path : new ReadGroupPath[] { a, b }) {
            EmpiricalInsertSizeDistribution eisd = read.get(path);
            assertEquals(100, eisd.getPairCount());
            assertEquals(150, eisd.getMedian());
            assertEquals(50.1667, eisd.getRobustSD(), 1e-4);   // (250.1 - 149.767) / 2
            assertEquals(402, eisd.getBinCount());              // up to ceil(150 + 5 * RSD)
            // The probability is the bin's share, 60 / 100 at 150. The tail from 151 upward holds
            // the 40 pairs at 250, so it is 0.4.
            assertEquals(0.6, eisd.getProbability(150), 1e-6);
            assertEquals(0.4, eisd.getProbabilityTail(151), 1e-6);
        }
        assertEquals(0, read.get(empty).getPairCount());
        // Radius: median + ceil(n * RSD)
        Map<ReadGroupPath,Integer> radius = new InsertRadiusMap(read, 3);
        assertEquals(Integer.valueOf(301), radius.get(a));
        assertEquals(Integer.valueOf(0), radius.get(empty));
    }
}
