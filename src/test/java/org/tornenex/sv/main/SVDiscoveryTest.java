/*
 * Writes a random two-sequence reference and a BAM in which sample S1 lacks chr1:2501-3500. It
 * then computes insert-size metadata into an -md folder, runs deletion discovery on it, and checks
 * the VCF and run files. writeData lays out three kinds of pairs: normal pairs around the gap,
 * pairs spanning it, and pairs that must not form a site; addPair turns each into two mate
 * records. Discovery runs once per traversal mode and once on a locus inside a whole-sequence
 * window.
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
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.metadata.MetadataTestData;

public class SVDiscoveryTest {

    private static final int READ_LENGTH = 50;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Sample S1 lacks chr1:2501-3500: 10 pairs span the junction. Four pairs share their left reads' place but reach
     * 600 bases further: a second cluster. Too short (insert 330 against a minimum of about 341) or alone, other
     * pairs make no site. Both traversal modes find the same sites; a partition names its run files. A locus
     * searched in a whole-sequence window keeps its sites.
     */
    @Test
    public void testDiscoversDeletions() throws Exception {
        File dir = mTemp.getRoot();
        File md = mTemp.newFolder("md");
        writeData(dir);
        // The histograms and chimerism data written into md are what each discovery run reads
        // through -md.
        assertEquals(0, MetadataTestData.runWalker("-T", "ComputeInsertSizeHistogramsWalker", "-R", path(dir, "ref.fasta"),
            "-I", path(dir, "reads.bam"), "-md", md.getPath(), "-O", path(md, "isd.hist.bin"), "-chimerismFile", path(md, "chimerism.dat")));
        // Both -disableGATKTraversal values run on the same data and metadata, each into its own
        // run folder.
        for (String mode : new String[] { "true", "false" }) {
            File run = mTemp.newFolder("run" + mode);
            File vcf = new File(run, "P0001.discovery.vcf.gz");
            assertEquals(0, CommandLineProgram.runAndReturnResult(new SVDiscovery(), new String[] { "-R", path(dir, "ref.fasta"),
                "-I", path(dir, "reads.bam"), "-md", md.getPath(), "-runDirectory", run.getPath(), "-partitionName", "P0001",
                "-O", vcf.getPath(), "-disableGATKTraversal", mode, "-P", "coherence.writeBoundsDataFile:true" }));
            List<VariantContext> sites = new VCFFileReader(vcf, false).iterator().toList();
            // Sorting by descending GSNPAIRS puts the 10-pair site first, whatever order the VCF
            // uses.
            sites.sort(Comparator.comparingInt(vc -> -vc.getAttributeAsInt("GSNPAIRS", 0)));
            assertEquals(2, sites.size());
            VariantContext site = sites.get(0);
            assertEquals(Arrays.asList("DEL", 10, 4), Arrays.asList(site.getAttribute("SVTYPE"), site.getAttributeAsInt("GSNPAIRS", 0),
                                                                     sites.get(1).getAttributeAsInt("GSNPAIRS", 0)));
            assertTrue(site.getID().startsWith("DEL_P0001_"));
            // Each end may lie up to 15 bases from the deleted region's bounds.
            assertTrue(StrictMath.abs(site.getStart() - 2500) <= 15 && StrictMath.abs(site.getEnd() - 3500) <= 15);
            assertEquals(3, Files.readAllLines(new File(run, "P0001.discovery.map.dat").toPath()).size());
            assertTrue(new File(run, "P0001.discovery.clusters.dat").isFile() && new File(run, "P0001.discovery.pairs.bam").isFile());
            // the bounds data file has a column per window length in its header and its rows
            List<String> bounds = Files.readAllLines(new File(run, "P0001.discovery.bounds.dat").toPath());
            assertTrue(bounds.get(0).split("\t").length > 5);
            for (String line : bounds) {
                assertEquals(bounds.get(0).split("\t").length, line.split("\t").length);
            }
        }
        File run = mTemp.newFolder("locus");
        File vcf = new File(run, "locus.vcf");
        // This run has no partition name and writes a plain .vcf; the locus search must keep both
        // sites.
        assertEquals(0, CommandLineProgram.runAndReturnResult(new SVDiscovery(), new String[] { "-R", path(dir, "ref.fasta"),
            "-I", path(dir, "reads.bam"), "-md", md.getPath(), "-runDirectory", run.getPath(), "-O", vcf.getPath(),
            "-searchWindow", "chr1", "-searchLocus", "chr1:2000-4000" }));
        assertEquals(2, new VCFFileReader(vcf, false).iterator().toList().size());
    }

    private static String path(File dir, String name) {
        return new File(dir, name).getPath();
    }

    /** Writes ref.fasta (chr1: 6000 bases, chr2: 3000), its .fai, and reads.bam of sample S1 with .bai. */
    private static void writeData(File dir) throws Exception {
        // A fixed seed makes the bases and insert sizes repeat on every run.
        Random random = new Random(7);
        SAMFileHeader header = new SAMFileHeader();
        StringBuilder fasta = new StringBuilder();
        StringBuilder fai = new StringBuilder();
        for (int seq = 0; seq < 2; seq++) {
            int length = 6000 / (seq + 1);
            header.addSequence(new SAMSequenceRecord("chr" + (seq + 1), length));
            fasta.append(">chr").append(seq + 1).append('\n');
            // Each sequence is one FASTA line, so a .fai row holds name, length, offset of the
            // first base, bases per line and bytes per line: chr1 6000 6 6000 6001, then chr2 at
            // offset 6013.
            fai.append("chr").append(seq + 1).append('\t').append(length).append('\t').append(fasta.length()).append('\t').append(length).append('\t').append(length + 1).append('\n');
            random.ints(length, 0, 4).forEach(base -> fasta.append("ACGT".charAt(base)));
            fasta.append('\n');
        }
        Files.writeString(new File(dir, "ref.fasta").toPath(), fasta);
        Files.writeString(new File(dir, "ref.fasta.fai").toPath(), fai);
        SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG1");
        readGroup.setSample("S1");
        readGroup.setLibrary("L1");
        header.addReadGroup(readGroup);
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        List<SAMRecord> reads = new ArrayList<SAMRecord>();
        for (int seq = 0; seq < 2; seq++) {
            // A pair starts every 8 bases with inserts of 280..320; chr1 keeps only fragments
            // ending by 2500 or starting after 3500, so no normal pair covers the deleted bases.
            for (int pos = 1; pos + 400 < 6000 / (seq + 1); pos += 8) {
                int size = 280 + random.nextInt(41);
                if (seq == 1 || pos + size <= 2500 || pos > 3500) {
                    addPair(header, reads, "n" + reads.size(), seq, pos, size);
                }
            }
        }
        for (int k = 0; k < 10; k++) {
            int size = 285 + random.nextInt(31);
            // With s = size, pos runs from 2553-s to at most 2449, so each left read ends by 2498,
            // while the mate starts at pos+s+950, which is at least 3503.
            int pos = 2553 - size + k * ((size - 104) / 9);
            addPair(header, reads, "d" + k, 0, pos, size + 1000);
            // k = 0, 3, 6 and 9 add four pairs that share those left positions but whose mates lie
            // 600 bases further.
            if (k % 3 == 0) {
                addPair(header, reads, "far" + k, 0, pos, size + 1600);
            }
        }
        for (int k = 0; k < 3; k++) {
            addPair(header, reads, "short" + k, 1, 1000 + 20 * k, 330);
        }
        addPair(header, reads, "lone", 1, 500, 1300);
        // With presorted false the writer sorts the list, built in creation order, by coordinate,
        // and setCreateIndex adds the .bai.
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, new File(dir, "reads.bam"));
        reads.forEach(writer::addAlignment);
        writer.close();
    }

    private static void addPair(SAMFileHeader header, List<SAMRecord> reads, String name, int seq, int pos, int insertSize) {
        // The mate's last base is pos+insertSize-1, the fragment's end: pos 100 and insert 300 put
        // the mate at 350..399.
        int matePos = pos + insertSize - READ_LENGTH;
        for (int end = 0; end < 2; end++) {
            SAMRecord read = new SAMRecord(header);
            read.setReadName(name);
            // The first end is forward with a reversed mate and the second is reversed; neither
            // has the proper-pair flag 0x2.
            read.setFlags(0x1 | (end == 0 ? 0x20 | 0x40 : 0x10 | 0x80));
            read.setReferenceIndex(seq);
            read.setAlignmentStart(end == 0 ? pos : matePos);
            read.setMateReferenceIndex(seq);
            read.setMateAlignmentStart(end == 0 ? matePos : pos);
            // Template length is positive on the left end and negative on its mate.
            read.setInferredInsertSize(end == 0 ? insertSize : -insertSize);
            read.setMappingQuality(60);
            read.setCigarString(READ_LENGTH + "M");
            read.setReadString("ACGTA".repeat(READ_LENGTH / 5));
            read.setBaseQualityString("I".repeat(READ_LENGTH));
            read.setAttribute("RG", "RG1");
            reads.add(read);
        }
    }
}
