/*
 * Builds a read-count file for two samples over a two-sequence reference, indexes it, and checks
 * PrintReadCounts output per interval and sample. The checks cover the mapping-quality filter and
 * single-sample selection.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.depth.ReadCountFileReader;
import org.tornenex.sv.metadata.depth.ReadCountFileWriter;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.FileLocation;

public class PrintReadCountsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void printsCountsPerIntervalAndSample() throws Exception {
        File ref = mTemp.newFile("ref.fasta");
        Files.writeString(ref.toPath(), ">chr1\n" + "A".repeat(300) + "\n>chr2\n" + "C".repeat(100) + "\n");
        // chr1's data starts at byte 6 and takes one 301-byte line. After ">chr2\n", chr2's data
        // starts at 6 + 301 + 6 = 313.
        Files.writeString(new File(ref + ".fai").toPath(), "chr1\t300\t6\t300\t301\nchr2\t100\t313\t100\t101\n");
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 300));
        header.addSequence(new SAMSequenceRecord("chr2", 100));
        for (String sample : new String[] { "S1", "S2" }) {
            SAMReadGroupRecord readGroup = new SAMReadGroupRecord("rg" + sample);
            readGroup.setSample(sample);
            readGroup.setLibrary("L" + sample);
            header.addReadGroup(readGroup);
        }
        File rcFile = new File(mTemp.getRoot(), "rccache.bin");
        ReadCountFileWriter writer = new ReadCountFileWriter(rcFile);
        // read groups deliberately not in sorted order
        writer.writeHeader(IndexedFastaFile.open(ref),
            Arrays.asList(new GenomeInterval("chr1", 1, 300), new GenomeInterval("chr2", 1, 100)),
            Arrays.asList(new ReadGroupPath("S2", "LS2", "rgS2"), new ReadGroupPath("S1", "LS1", "rgS1")));
        // Each row gives sample, sequence, alignment start and mapping quality. The start is also
        // the position passed to addReadCount.
        Object[][] reads = { { "S1", "chr1", 10, 20 }, { "S1", "chr1", 10, 5 }, { "S1", "chr1", 150, 30 },
                             { "S2", "chr1", 150, 40 }, { "S2", "chr2", 50, 30 } };
        for (Object[] read : reads) {
            SAMRecord record = new SAMRecord(header);
            record.setAttribute("RG", "rg" + read[0]);
            record.setReferenceName((String) read[1]);
            record.setAlignmentStart((Integer) read[2]);
            record.setMappingQuality((Integer) read[3]);
            record.setReadString("ACGTACGTAC");
            record.setCigarString("10M");
            writer.addReadCount(record, (Integer) read[2]);
        }
        writer.close();
        ReadCountFileReader reader = ReadCountFileReader.open(new FileLocation(rcFile));
        // The index is built on the closed file before PrintReadCounts reads it by interval.
        reader.createIndex(16);
        reader.close();

        File out = new File(mTemp.getRoot(), "out.txt");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new PrintReadCounts(), new String[] {
            "-I", rcFile.getPath(), "-L", "chr1:1-100", "-L", "chr1:101-300", "-L", "chr2", "-O", out.getPath() }));
        // Columns come out as S1, S2 although the file's header lists S2 first. chr1:1-100 counts
        // one S1 read, because of the two reads at 10 the one with mapping quality 5 is left out
        // by default. Position 150 falls in 101-300 for both samples, and the bare name chr2
        // covers 1-100.
        assertEquals("CHROM\tSTART\tEND\tS1\tS2\nchr1\t1\t100\t1\t0\nchr1\t101\t300\t1\t1\nchr2\t1\t100\t0\t1\n",
            Files.readString(out.toPath()));

        assertEquals(0, CommandLineProgram.runAndReturnResult(new PrintReadCounts(), new String[] {
            "-I", rcFile.getPath(), "-L", "chr1:5-10", "-sample", "S1", "-minMapQ", "0", "-O", out.getPath() }));
        // With -minMapQ 0 both S1 reads at position 10 count, giving 2. -sample S1 leaves a single
        // sample column.
        assertEquals("CHROM\tSTART\tEND\tS1\nchr1\t5\t10\t2\n", Files.readString(out.toPath()));
    }
}
