/*
 * Checks ReadPairInsertSizeSelector against an empirical insert size distribution built from one
 * library's pairs of sizes 290 to 310. A DiscoveryContext supplies the metadata, the orientation
 * helper and the per-library distribution map. selector() configures a selector with two standard
 * deviations and optional overall and per-library minimums, and pair() makes first-of-pair records
 * on the shared header.
 */
package org.tornenex.sv.discovery;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertSizeHistogram;
import org.tornenex.sv.util.ReadPairOrientation;

public class ReadPairInsertSizeSelectorTest {

    /**
     * Shared by the test and pair(): the sequence and read group must be added before any record
     * is made, since each record refers to chr1 and RG1.
     */
    private final SAMFileHeader mHeader = new SAMFileHeader();

    /**
     * Inserts 290..310 (median 300, robust SD 7.5): an LR pair is selected from 300 + ceil(2 x 7.5) = 315; a minimum
     * insert size map entry replaces that threshold, an overall minimum raises it; RL pairs are selected at any size.
     */
    @Test
    public void testSelection() {
        mHeader.addSequence(new SAMSequenceRecord("chr1", 10000));
        SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG1");
        readGroup.setSample("S1");
        readGroup.setLibrary("L1");
        mHeader.addReadGroup(readGroup);
        InsertSizeHistogram histogram = new InsertSizeHistogram();
        // Twenty-one sizes, one pair each, so the median is 300.
        for (int size = 290; size <= 310; size++) {
            histogram.addRecord(pair(size, false));
        }
        EmpiricalInsertSizeDistribution distribution = EmpiricalInsertSizeDistribution.create(histogram);
        // The library key, sample S1 and library L1 as in the read group; selector() builds an
        // equal key for its map.
        ReadGroupPath library = new ReadGroupPath("S1", "L1", null);
        DiscoveryContext context = new DiscoveryContext();
        context.setMetaData(MetaData.create());
        context.setOrientationHelper(new ReadPairOrientation());
        context.setInsertSizeDistributionMap(Collections.singletonMap(library, distribution));

        ReadPairInsertSizeSelector selector = selector(context, null, null);
        assertEquals(Arrays.asList(300, 7.5), Arrays.asList(distribution.getMedian(), distribution.getRobustSD()));
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(selector.selectReadPairRecord(pair(314, false)),
            selector.selectReadPairRecord(pair(315, false)), selector.selectReadPairRecord(pair(100, true))));
        // Overall minimum 500 and a map entry of 400 for this library: 400 is selected and 399 is
        // not, so here the library entry wins over the larger overall value.
        selector = selector(context, 500, 400);
        assertEquals(Arrays.asList(false, true), Arrays.asList(selector.selectReadPairRecord(pair(399, false)),
            selector.selectReadPairRecord(pair(400, false))));
        // Without a distribution for the library, the minimum falls back to the overall setting
        // and is null when none is given.
        context.setInsertSizeDistributionMap(Collections.emptyMap());
        assertEquals(Arrays.asList(null, 500), Arrays.asList(selector(context, null, null).getMinimumInsertSize(library),
            selector(context, 500, null).getMinimumInsertSize(library)));
    }

    private static ReadPairInsertSizeSelector selector(DiscoveryContext context, Integer minimum, Integer mapValue) {
        ReadPairInsertSizeSelector selector = new ReadPairInsertSizeSelector();
        selector.setDiscoveryContext(context);
        selector.setMinimumStandardDeviations(2.0);
        selector.setMinimumInsertSize(minimum);
        selector.setMinimumInsertSizeMap(mapValue == null ? null : Collections.singletonMap(new ReadGroupPath("S1", "L1", null), mapValue));
        return selector;
    }

    /** The first read of a pair at chr1:1001 (forward; reverse if rl, its mate forward) with the insert size. */
    private SAMRecord pair(int insertSize, boolean rl) {
        SAMRecord read = new SAMRecord(mHeader);
        read.setReadName("p" + insertSize);
        // 0x1 is paired and 0x40 first of pair; 0x20 marks the mate reverse (an LR pair), 0x10
        // this read reverse (RL).
        read.setFlags(0x1 | 0x40 | (rl ? 0x10 : 0x20));
        read.setReferenceIndex(0);
        read.setAlignmentStart(1001);
        read.setMateReferenceIndex(0);
        // The mate's 50-base alignment ends at 1000 + insertSize, so insert size 315 puts the mate
        // at 1266, ending at 1315.
        read.setMateAlignmentStart(1001 + insertSize - 50);
        read.setInferredInsertSize(insertSize);
        read.setCigarString("50M");
        read.setAttribute("RG", "RG1");
        return read;
    }
}
