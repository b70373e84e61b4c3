/*
 * Runs PrintGCContent over intervals of a one-sequence reference with a genome mask. It also runs
 * PrintGCProfiles over a profile zip, built by feeding synthetic reads to GCProfileAlgorithm. Each
 * program's tab-separated output is compared line by line. Both tests rest on the FASTA and index
 * written in setUp. The run helper adds the output option, requires exit status 0 and returns the
 * output lines.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.gc.GCProfileAlgorithm;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * PrintGCContent and PrintGCProfiles with windows of 5 bases (half width 2) on
 * c1 = AAAAAGGGGGAAAAACCCCCNNNNNATATAGCGC: the window of position p is p-2..p+2.
 */
public class GCProgramsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mReference;

    private File write(String name, String text) throws Exception {
        File file = new File(mTemp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Appends -O with the same out.txt on every call, so each run overwrites the previous output.
     * A non-zero status fails the test before the file is read.
     */
    private List<String> run(CommandLineProgram program, String... args) throws Exception {
        File out = new File(mTemp.getRoot(), "out.txt");
        String[] allArgs = Arrays.copyOf(args, args.length + 2);
        allArgs[args.length] = "-O";
        allArgs[args.length + 1] = out.getPath();
        assertEquals(0, CommandLineProgram.runAndReturnResult(program, allArgs));
        return Files.readAllLines(out.toPath());
    }

    @Before
    public void setUp() throws Exception {
        mReference = write("ref.fasta", ">c1\nAAAAAGGGGGAAAAACCCCCNNNNNATATAGCGC\n");
        // The index line gives length 34 and data starting at byte 4, after ">c1\n". It also gives
        // 34 bases per line and 35 bytes per line counting the newline. These must agree with the
        // FASTA text or indexed reads land on the wrong bytes.
        write("ref.fasta.fai", "c1\t34\t4\t34\t35\n");
    }

    @Test
    public void printGCContent() throws Exception {
        // Positions 6 and 7 are masked; windows past the sequence ends or holding N are not counted
        File mask = write("mask.fasta", ">c1\n0000011000000000000000000000000000\n");
        // With 5-base windows a window holds 0 to 5 GC bases, hence NBINS 6. In c1:18-24 only the
        // window centred at 18 (16-20, CCCCC, 5 GC) is free of N, so only BIN6 is 1. Every window
        // in c1:21-23 holds N, so all bins are 0 and the fraction is NA.
        String bins = "\t0\t0\t0\t0\t0\t";
        // In c1:1-10 the windows centred at 1 and 2 start before base 1. Six windows are expected
        // in all, one in each GC bin.
        assertEquals(Arrays.asList("CHROM\tSTART\tEND\tGCFRACTION\tNBINS\tBIN1\tBIN2\tBIN3\tBIN4\tBIN5\tBIN6",
                "c1\t1\t10\t0.500\t6\t1\t1\t1\t1\t1\t1", "c1\t18\t24\t1.000\t6" + bins + "1", "c1\t21\t23\tNA\t6" + bins + "0"),
            run(new PrintGCContent(), "-R", mReference.getPath(), "-L", "c1:1-10", "-L", "c1:18-24", "-L", "c1:21-23",
                "-windowHalfWidth", "2", "-genomeMaskFile", mask.getPath()));
    }

    @Test
    public void printGCProfiles() throws Exception {
        // Reference windows by GC count 0..5: 3 4 4 4 4 2 (21); GC fractions below 0.2 or above 0.8 are dropped
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("c1", 34));
        for (String id : new String[] { "1", "2" }) {
            SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG" + id);
            readGroup.setSample("S" + id);
            readGroup.setLibrary("L" + id);
            header.addReadGroup(readGroup);
        }
        GCProfileAlgorithm algorithm = new GCProfileAlgorithm();
        algorithm.setReferenceFile(IndexedFastaFile.open(mReference));
        algorithm.setMetaData(MetaData.create());
        algorithm.setWindowHalfWidth(2);
        // S1: GC counts 0, 1, 2, 2 and an N window; S2 (out of order): 3, 3, 4, 3
        int[][] reads = { { 1, 3 }, { 1, 4 }, { 1, 5 }, { 1, 15 }, { 1, 22 }, { 2, 6 }, { 2, 16 }, { 2, 17 }, { 2, 10 } };
        for (int[] read : reads) {
            SAMRecord record = new SAMRecord(header);
            record.setReferenceName("c1");
            record.setAlignmentStart(read[1]);
            record.setCigarString("5M");
            record.setAttribute("RG", "RG" + read[0]);
            // Start 22 gives window 20-24, which holds N, so processRecord returns false for that
            // read alone.
            assertEquals(read[1] != 22, algorithm.processRecord(record));
        }
        File zip = new File(mTemp.getRoot(), "gcprofiles.zip");
        algorithm.writeGCProfiles(zip);

        String headerLine = "SAMPLE\tLIBRARY\tREADGROUP\tNBINS\tBIN1\tBIN2\tBIN3\tBIN4\tBIN5\tBIN6";
        // The expected values fit this formula: the bin's share of the sample's accepted reads
        // divided by its share of the 21 reference windows. S2 has 3 of 4 reads at GC 3 against 4
        // of 21 windows: (3/4)/(4/21) = 3.9375, printed 3.938. BIN1 (fraction 0) and BIN6
        // (fraction 1) are dropped, and bins without reads of the sample print NA. Rows are per
        // sample and library, so READGROUP is NA.
        String s2 = "S2\tL2\tNA\t6\tNA\tNA\tNA\t3.938\t1.313\tNA";
        // S1's four accepted reads give (1/4)/(4/21) = 1.3125 at GC 1 and (2/4)/(4/21) = 2.625 at
        // GC 2. The refused N read is not part of its total.
        assertEquals(Arrays.asList(headerLine, "S1\tL1\tNA\t6\tNA\t1.313\t2.625\tNA\tNA\tNA", s2),
            run(new PrintGCProfiles(), "-I", zip.getPath()));
        // -sample S2 keeps the header and only S2's row.
        assertEquals(Arrays.asList(headerLine, s2), run(new PrintGCProfiles(), "-I", zip.getPath(), "-sample", "S2"));
    }
}
