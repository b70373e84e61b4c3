/*
 * Runs the command-line front end on small BAMs written with htsjdk and checks three things: step
 * segmentation's depth and score rows, exit code 1 with its messages for bad arguments, and how
 * the engine treats a walker that is done before its first read. Each test builds its own
 * coordinate-sorted, indexed BAM through the read helper, so the expected depths follow from the
 * loops that add the reads.
 */
package org.tornenex.sv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.gatk.engine.GenomeAnalysisEngine;
import org.tornenex.gatk.engine.arguments.GATKArgumentCollection;
import org.tornenex.gatk.engine.walkers.ReadWalker;
import org.tornenex.gatk.utils.contexts.ReferenceContext;
import org.tornenex.gatk.utils.refdata.RefMetaDataTracker;
import org.tornenex.gatk.utils.sam.GATKSAMRecord;
import org.tornenex.sv.breakpoint.StepSegmentationWalker;
import org.tornenex.sv.commandline.CommandLineProgram;

public class SVCommandLineTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Read midpoints (start+24) have depth 4 at 125..224 and 2 at 225..324 (a single read and the left read of a pair);
     * the right mates, filtered reads and a read outside -L must not count, nor reads inside both -L intervals twice.
     */
    @Test
    public void testStepSegmentation() throws Exception {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 1000));
        SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG1");
        readGroup.setSample("S1");
        header.addReadGroup(readGroup);
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        File bam = mTemp.newFile("reads.bam");
        // With presorted false the writer sorts records by coordinate, so right mates added at
        // start+300 still land in place; setCreateIndex writes a .bai beside the BAM.
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
        for (int start = 101; start <= 300; start++) {
            // Starts 101..200 get four plain reads each and starts 201..300 get one, giving
            // midpoint depth 4 at 125..224.
            for (int k = 0; k < (start <= 200 ? 4 : 1); k++) {
                writer.addAlignment(read(header, "a" + start + "_" + k, start, 0, 60));
            }
            if (start > 200) {
                // A properly paired first read with a reversed mate; the mate's midpoints 525..624
                // fall inside the second -L interval, yet they must add no depth.
                SAMRecord left = read(header, "p" + start, start, 0x1 | 0x2 | 0x20 | 0x40, 60);
                SAMRecord right = read(header, "p" + start, start + 300, 0x1 | 0x2 | 0x10 | 0x80, 60);
                left.setMateReferenceIndex(0);
                left.setMateAlignmentStart(start + 300);
                right.setMateReferenceIndex(0);
                right.setMateAlignmentStart(start);
                writer.addAlignment(left);
                writer.addAlignment(right);
            }
        }
        // Each of these reads is dropped by one filter: duplicate 0x400, mapping quality 5 under
        // -minMapQ 10, secondary 0x100, QC failure 0x200, supplementary 0x800, unmapped 0x4; the
        // read at 800 lies outside both intervals.
        writer.addAlignment(read(header, "dup", 150, 0x400, 60));
        writer.addAlignment(read(header, "lowq", 160, 0, 5));
        writer.addAlignment(read(header, "secondary", 170, 0x100, 60));
        writer.addAlignment(read(header, "qcfail", 180, 0x200, 60));
        writer.addAlignment(read(header, "supplementary", 190, 0x800, 60));
        writer.addAlignment(read(header, "unmapped", 210, 0x4, 0));
        writer.addAlignment(read(header, "outside", 800, 0, 60));
        writer.close();

        StringWriter log = new StringWriter();
        // Copies the walker's log into a string, which is matched against the best-fit message at
        // the end.
        Logger.getLogger(StepSegmentationWalker.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        File out = new File(mTemp.getRoot(), "steps.txt");
        // The -L intervals overlap at 200..250, and the depths checked below show each read there
        // counted once.
        String[] args = { "-T", "StepSegmentation", "-I", bam.getPath(), "-L", "chr1:100-250", "-L", "chr1:200-700",
                          "-minMapQ", "10", "-O", out.getPath() };
        assertEquals(0, CommandLineProgram.runAndReturnResult(new SVCommandLine(), args));

        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals(201, lines.size());
        assertEquals("POS\tDEPTH\tSCORE", lines.get(0));
        for (int pos = 125; pos <= 324; pos++) {
            // A header line comes before the rows, so position pos is at index pos-124.
            String[] fields = lines.get(pos - 124).split("\t");
            assertEquals(Arrays.asList(String.valueOf(pos), pos <= 224 ? "4" : "2"), Arrays.asList(fields[0], fields[1]));
            // Only the step at 224 splits the values into 100 fours and 100 twos, which leaves no
            // deviation.
            assertEquals(pos == 224, fields[2].equals("0.000"));
        }
        // At the first position, the squared deviations of the other 199 values (99 fours, 100 twos) from their mean
        double mean = 596.0 / 199;
        assertEquals(String.format("%1.3f", 99 * Math.pow(4 - mean, 2) + 100 * Math.pow(2 - mean, 2)), lines.get(1).split("\t")[2]);
        // (?s) lets .* cross line breaks; the bracket holds the two segment means.
        assertTrue(log.toString(), log.toString().matches("(?s).*Best step fit at 224: [-0-9.E]+\\[4\\.00, 2\\.00\\].*"));
    }

    @Test
    public void testBadArguments() throws Exception {
        // Errors go to a buffer, and finally restores the old stream even when an assertion fails;
        // the buffer accumulates, so each check also sees earlier messages.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            File bam = mTemp.newFile("empty.bam");
            assertEquals(1, CommandLineProgram.runAndReturnResult(new SVCommandLine(), new String[] { "-T", "NoSuchWalker", "-I", bam.getPath() }));
            assertTrue(captured.toString().contains("Unknown walker (-T): NoSuchWalker"));
            // No -I is given, so the run stops on the missing required argument.
            assertEquals(1, CommandLineProgram.runAndReturnResult(new SVCommandLine(), new String[] { "-T", "StepSegmentationWalker" }));
            assertTrue(captured.toString().contains("(-I) is required"));
            assertEquals(1, CommandLineProgram.runAndReturnResult(new SVCommandLine(), new String[] { "-T", "StepSegmentationWalker", "-I", bam.getPath(), "-x", "1" }));
            assertTrue(captured.toString().contains("Unknown argument: -x"));
        } finally {
            System.setErr(err);
        }
    }

    /** A walker that is done at once sees no read, but is initialized and gets onTraversalDone. */
    @Test
    public void testIsDoneStopsTraversal() throws Exception {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 1000));
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        File bam = mTemp.newFile("done.bam");
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
        writer.addAlignment(read(header, "r1", 100, 0, 60));
        writer.close();
        GATKArgumentCollection arguments = new GATKArgumentCollection();
        arguments.samFiles.add(bam.getPath());
        // Counts the initialize and map calls, and keeps the sum given to onTraversalDone.
        int[] calls = new int[3];
        ReadWalker<Integer, Integer> walker = new ReadWalker<Integer, Integer>() {
            public void initialize() { calls[0]++; }
            public boolean isDone() { return true; }
            public Integer map(ReferenceContext ref, GATKSAMRecord read, RefMetaDataTracker tracker) { calls[1]++; return 1; }
            public Integer reduceInit() { return 7; }
            public Integer reduce(Integer value, Integer sum) { return sum + value; }
            public void onTraversalDone(Integer sum) { calls[2] = sum; }
        };
        new GenomeAnalysisEngine(arguments).execute(walker);
        // With no read mapped, the sum that reaches onTraversalDone is still reduceInit's 7.
        assertEquals(Arrays.asList(1, 0, 7), Arrays.asList(calls[0], calls[1], calls[2]));
    }

    /**
     * Builds a 50-base read on chr1 in read group RG1, covering start..start+49 with its midpoint
     * at start+24.
     */
    private static SAMRecord read(SAMFileHeader header, String name, int start, int flags, int mapq) {
        SAMRecord read = new SAMRecord(header);
        read.setReadName(name);
        read.setFlags(flags);
        read.setReferenceIndex(0);
        read.setAlignmentStart(start);
        read.setMappingQuality(mapq);
        // An unmapped read gets CIGAR '*' but keeps its reference and start, so it sorts among the
        // mapped reads at 210.
        read.setCigarString((flags & 0x4) != 0 ? "*" : "50M");
        read.setReadString("ACGTACGTAC".repeat(5));
        read.setBaseQualityString("I".repeat(50));
        read.setAttribute("RG", "RG1");
        return read;
    }
}
