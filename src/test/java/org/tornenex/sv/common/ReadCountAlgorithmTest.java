/*
 * Tests ReadCountAlgorithm's per-read filter and the counts ReadCountCache serves from a file
 * written by ReadCountFileWriter. The shared header has two 300-base sequences and read groups
 * rgS1 and rgS2 for samples S1 and S2. The first test walks a read past each rule: interval
 * bounds, mapping quality, aligned length, excluded read group, mask, flags and mate distance. The
 * second writes random reads and indexes the file. It then compares the cache's counts for several
 * queries with counts recomputed from the same reads, using the default algorithm and an S2-only
 * mask.
 */
package org.tornenex.sv.common;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.depth.ReadCountFileReader;
import org.tornenex.sv.metadata.depth.ReadCountFileWriter;
import org.tornenex.sv.metadata.isize.InsertRadiusMap;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.FileLocation;

public class ReadCountAlgorithmTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Filled in by the constructor; JUnit builds a new instance per test, so each test gets a
     * fresh header.
     */
    private final SAMFileHeader mHeader = new SAMFileHeader();

    public ReadCountAlgorithmTest() {
        mHeader.addSequence(new SAMSequenceRecord("chr1", 300));
        mHeader.addSequence(new SAMSequenceRecord("chr2", 300));
        for (String sample : new String[] { "S1", "S2" }) {
            SAMReadGroupRecord readGroup = new SAMReadGroupRecord("rg" + sample);
            readGroup.setSample(sample);
            readGroup.setLibrary("L" + sample);
            mHeader.addReadGroup(readGroup);
        }
    }

    /**
     * An unpaired, flag-0 read on chr1 with 50 bases; the CIGAR controls how many of them count as
     * aligned.
     */
    private SAMRecord read(String sample, int pos, int mapq, String cigar) {
        SAMRecord record = new SAMRecord(mHeader);
        record.setAttribute("RG", "rg" + sample);
        record.setReferenceName("chr1");
        record.setAlignmentStart(pos);
        record.setMappingQuality(mapq);
        record.setReadString("A".repeat(50));
        record.setCigarString(cigar);
        return record;
    }

    /** A mask file with chr1 positions 100 and 200 masked. */
    private GenomeMask openMask() throws Exception {
        char[] bits = "0".repeat(300).toCharArray();
        // Array indexes 99 and 199 are 1-based positions 100 and 200; chr2 stays fully unmasked.
        bits[99] = '1';
        bits[199] = '1';
        File maskFile = mTemp.newFile();
        Files.writeString(maskFile.toPath(), ">chr1\n" + new String(bits) + "\n>chr2\n" + "0".repeat(300) + "\n");
        return GenomeMask.open(maskFile);
    }

    @Test
    public void countsOnlyQualifyingReadsStartingInTheInterval() throws Exception {
        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        // 30M20S aligns only 30 bases, below 40, so it is refused.
        algorithm.setMinimumAlignedLength(40);
        // Exclusion is by read-group id, so every S2 read is refused.
        algorithm.setExcludedReadGroups(Collections.singleton("rgS2"));
        algorithm.setGenomeMask(openMask());
        InsertRadiusMap radiusMap = new InsertRadiusMap(Collections.emptyMap(), 3);
        // Only S1's read group gets a radius, 500.
        radiusMap.put(new ReadGroupPath("S1", "LS1", "rgS1"), 500);
        algorithm.setInsertRadiusMap(radiusMap);
        // The interval is inclusive at both ends: a start of 50 counts, 49 and 251 do not.
        GenomeInterval interval = new GenomeInterval("chr1", 50, 250);

        // MAPQ 10 equals the default minimum and passes; 9 is refused below.
        assertEquals(true, algorithm.shouldCountRecord(read("S1", 50, 10, "50M"), interval));
        assertEquals(false, algorithm.shouldCountRecord(read("S1", 49, 60, "50M"), interval));
        assertEquals(false, algorithm.shouldCountRecord(read("S1", 251, 60, "50M"), interval));
        assertEquals(false, algorithm.shouldCountRecord(read("S1", 60, 9, "50M"), interval));   // default minimum is 10
        assertEquals(false, algorithm.shouldCountRecord(read("S1", 60, 60, "30M20S"), interval));
        assertEquals(false, algorithm.shouldCountRecord(read("S2", 60, 60, "50M"), interval));
        // The read starting at 100 is refused because 100 is masked. Reads starting at 60 also
        // cover 100 yet are counted below, so only the start position is checked against the mask.
        assertEquals(false, algorithm.shouldCountRecord(read("S1", 100, 60, "50M"), interval));
        int[] flags = { 0x400, 0x100, 0x800, 0x200, 0x4 };   // duplicate, secondary, supplementary, QC fail, unmapped
        for (int flag : flags) {
            SAMRecord record = read("S1", 60, 60, "50M");
            record.setFlags(flag);
            assertEquals(false, algorithm.shouldCountRecord(record, interval));
        }
        // pairs: within the radius, beyond it, mate on another sequence
        Object[][] pairs = { { "chr1", 450, true }, { "chr1", -501, false }, { "chr2", 100, false } };
        for (Object[] pair : pairs) {
            SAMRecord record = read("S1", 60, 60, "50M");
            record.setReadPairedFlag(true);
            record.setMateReferenceName((String) pair[0]);
            record.setMateAlignmentStart(200);
            record.setInferredInsertSize((Integer) pair[1]);
            assertEquals(pair[2], algorithm.shouldCountRecord(record, interval));
        }
        // Lowering the minimum to 0 lets a MAPQ-0 read through.
        algorithm.setMinimumMappingQuality(0);
        assertEquals(true, algorithm.shouldCountRecord(read("S1", 60, 0, "50M"), interval));
    }

    @Test
    public void cacheFileRoundTripMatchesDirectCounts() throws Exception {
        File ref = mTemp.newFile("ref.fasta");
        Files.writeString(ref.toPath(), ">chr1\n" + "A".repeat(300) + "\n>chr2\n" + "A".repeat(300) + "\n");
        // chr1's bases start after ">chr1\n" at byte 6; chr2's start at 6 + 301 + 6 = 313.
        Files.writeString(new File(ref + ".fai").toPath(), "chr1\t300\t6\t300\t301\nchr2\t300\t313\t300\t301\n");
        File rcFile = new File(mTemp.getRoot(), "rccache.bin");
        ReadCountFileWriter writer = new ReadCountFileWriter(rcFile);
        writer.setCacheWindowSize(16);
        // Positions 151-160 fall between the two file intervals, so the loop adds no reads there.
        List<GenomeInterval> fileIntervals = Arrays.asList(new GenomeInterval("chr1", 20, 150), new GenomeInterval("chr1", 161, 300));
        writer.writeHeader(IndexedFastaFile.open(ref), fileIntervals,
            Arrays.asList(new ReadGroupPath("S1", "LS1", "rgS1"), new ReadGroupPath("S2", "LS2", "rgS2")));
        Random random = new Random(7);
        List<SAMRecord> reads = new ArrayList<SAMRecord>();
        for (int pos = 20; pos <= 300; pos++) {
            // Seeded with 7, the loop gives 0-3 reads per position, each in a random sample with
            // MAPQ 0-29, so some fall below the default minimum of 10.
            for (int n = random.nextInt(4); n > 0 && (pos <= 150 || pos > 160); n--) {
                SAMRecord record = read(random.nextBoolean() ? "S1" : "S2", pos, random.nextInt(30), "50M");
                reads.add(record);
                writer.addReadCount(record, pos);
            }
        }
        writer.close();
        ReadCountFileReader reader = ReadCountFileReader.open(new FileLocation(rcFile));
        reader.createIndex(7);
        reader.close();

        ReadCountCache cache = ReadCountCache.open(Collections.singletonList(new FileLocation(rcFile)), null);
        assertEquals(Arrays.asList("S1", "S2"), cache.getSampleList());
        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        GenomeMask mask = openMask();
        Map<String,GenomeMask> perSampleMasks = new HashMap<String,GenomeMask>();
        perSampleMasks.put("S2", mask);
        // The queries are all of chr1 by range, a single base, a range covering both masked
        // positions and the gap, whole chr1 by name, and chr2, which has no reads and expects 0.
        List<GenomeInterval> queries = Arrays.asList(new GenomeInterval("chr1", 1, 300), new GenomeInterval("chr1", 33, 33),
            new GenomeInterval("chr1", 90, 210), new GenomeInterval("chr1"), new GenomeInterval("chr2"));
        for (GenomeInterval query : queries) {
            Map<String,Number> counts = cache.getReadCounts(Collections.singletonList(query), new HashSet<String>(Arrays.asList("S1", "S2")),
                algorithm, null, perSampleMasks);
            for (String sample : new String[] { "S1", "S2" }) {
                long expected = 0;
                for (SAMRecord record : reads) {
                    int pos = record.getAlignmentStart();
                    // A start of 0 marks a whole-sequence interval, as built from the name alone.
                    boolean inQuery = query.getSequenceName().equals("chr1") && (query.getStart() == 0 || (pos >= query.getStart() && pos <= query.getEnd()));
                    // The mask is given only for S2, so S1 still counts reads starting at 100 and
                    // 200.
                    boolean masked = sample.equals("S2") && (pos == 100 || pos == 200);
                    if (inQuery && !masked && record.getMappingQuality() >= 10 && record.getReadGroup().getSample().equals(sample)) {
                        expected++;
                    }
                }
                assertEquals(query + " " + sample, expected, counts.get(sample).longValue());
            }
        }
        cache.close();
    }
}
