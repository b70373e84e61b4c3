package org.tornenex.sv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.apps.ComputeGCProfiles;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.genotyping.GenotypingTestData;
import org.tornenex.sv.util.vcf.VCFReader;

public class SVGenotyperTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File[] mFiles;

    @Before
    public void writeData() throws Exception {
        // Tests replace mFiles[2] and mFiles[4], so the files are rewritten before each test.
        mFiles = GenotypingTestData.write(mTemp.getRoot());
    }

    /**
     * S1 carries the deletion DEL1 on both copies (no reads), S2 on one (half the reads), the others on none;
     * nobody carries DEL2. Copy numbers (CNF) follow; the run files of partition P1 hold the read counts and the sites.
     */
    @Test
    public void testGenotyping() throws Exception {
        File run = new File(mTemp.getRoot(), "run");
        List<VariantContext> sites = run("-runDirectory", run.getPath(), "-partitionName", "P1");
        // Sites come in VCF order, DEL1 then DEL2. Calls are ordered by sample name, S1..S6.
        assertEquals("[1/1, 0/1, 0/0, 0/0, 0/0, 0/0]", calls(sites.get(0), "GT"));
        assertEquals("[0, 1, 2, 2, 2, 2]", calls(sites.get(0), "CNF"));
        assertEquals("[0/0, 0/0, 0/0, 0/0, 0/0, 0/0]", calls(sites.get(1), "GT"));
        assertEquals("[2, 2, 2, 2, 2, 2]", calls(sites.get(1), "CNF"));
        assertEquals("DEL1\t0", Files.readAllLines(new File(run, "P1.genotypes.counts.dat").toPath()).get(1).substring(0, 6));
        assertEquals(Arrays.asList("ID\tPARTITION", "DEL1\tP1", "DEL2\tP1"), Files.readAllLines(new File(run, "P1.genotypes.map.dat").toPath()));
    }

    /**
     * Without depth evidence (effective length below the threshold) the split reads across the DEL1 junction
     * still call it; -L and -sample select the sites and samples written. The reference path of the junction
     * is two thirds of the reads a heterozygote shows, so S1's alternate reads make it surely homozygous (GQ).
     */
    @Test
    public void testSplitReadsAndSelection() throws Exception {
        File run = new File(mTemp.getRoot(), "run");
        // DEL1 is only 1500 bases long, far below the 100000 threshold, so depth gives no
        // evidence.
        List<VariantContext> sites = run("-runDirectory", run.getPath(), "-P", "depth.effectiveLengthThreshold:100000",
                                         "-L", "chr1", "-sample", "S1", "-sample", "S2", "-sample", "S3");
        assertEquals(1, sites.size());
        assertEquals("[1/1, 0/1, 0/0]", calls(sites.get(0), "GT"));
        assertEquals(95, sites.get(0).getGenotype("S1").getGQ());
    }

    /**
     * Depth model options call DEL1 too: the Poisson model (fitted by compute_gmm.R) on the fractional counts of
     * M2 augmentation; GC bias thresholds (per-sample masks from GC profiles) at a site of mask mode NONE.
     */
    @Test
    public void testDepthOptions() throws Exception {
        File run = new File(mTemp.getRoot(), "run");
        // The external EM mode runs compute_gmm.R, so this test needs R.
        List<VariantContext> sites = run("-runDirectory", run.getPath(), "-L", "chr1", "-P", "depth.useGCNormalization:true",
            "-P", "depth.mixtureModel:PMM", "-P", "depth.EMAlgorithmMode:external", "-P", "depth.useM2Augmentation:true");
        assertEquals("[1/1, 0/1, 0/0, 0/0, 0/0, 0/0]", calls(sites.get(0), "GT"));
        // The GC profiles go into the metadata directory, where the GC bias threshold run below
        // reads them.
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ComputeGCProfiles(), new String[] { "-R", mFiles[0].getPath(),
            "-I", mFiles[2].getPath(), "-md", mFiles[3].getPath(), "-O", new File(mFiles[3], "gcprofiles.zip").getPath() }));
        File vcf = new File(mTemp.getRoot(), "none.vcf");
        // Only DEL1 has END=5500; DEL2 (END=4500) keeps its default mask mode.
        Files.writeString(vcf.toPath(), Files.readString(mFiles[4].toPath()).replace("END=5500", "END=5500;GSMASKMODE=NONE"));
        // run() reads mFiles on each call, so the next run uses this VCF.
        mFiles[4] = vcf;
        sites = run("-runDirectory", run.getPath(), "-L", "chr1", "-P", "depth.useGCNormalization:true", "-P", "depth.gcBiasLowThreshold:0.5");
        assertEquals("[0, 1, 2, 2, 2, 2]", calls(sites.get(0), "CNF"));
    }

    /** The same reads, unpaired, are searched for split reads as well. */
    @Test
    public void testUnpairedSplitReads() throws Exception {
        File bam = new File(mTemp.getRoot(), "unpaired.bam");
        try (SamReader reader = SamReaderFactory.makeDefault().open(mFiles[2]);
             SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(reader.getFileHeader(), true, bam)) {
            for (SAMRecord read : reader) {
                // Only the reverse-strand bit is kept; pairing, mate and first/second flags are
                // cleared. The order is unchanged, so the writer is told the records are
                // presorted.
                read.setFlags(read.getFlags() & 0x10);
                writer.addAlignment(read);
            }
        }
        mFiles[2] = bam;
        List<VariantContext> sites = run("-runDirectory", new File(mTemp.getRoot(), "run").getPath(), "-P", "depth.effectiveLengthThreshold:100000", "-L", "chr1");
        assertEquals("[1/1, 0/1, 0/0, 0/0, 0/0, 0/0]", calls(sites.get(0), "GT"));
    }

    /** A write error on the genome mask file of a site (a full disk) stops the run. */
    @Test
    public void testMaskFileWriteError() throws Exception {
        File masks = new File(mTemp.getRoot(), "run/masks");
        masks.mkdirs();
        // Writes to /dev/full fail with "no space left on device", so this needs a system that has
        // it and allows symbolic links.
        Files.createSymbolicLink(new File(masks, "DEL1_M1.bed").toPath(), Paths.get("/dev/full"));
        RuntimeException exc = assertThrows(RuntimeException.class,
            () -> run("-runDirectory", masks.getParent(), "-P", "depth.writeGenomeMaskFiles:true"));
        assertTrue(exc.getMessage().contains("Error writing output"));
    }

    private List<VariantContext> run(String... args) throws Exception {
        File output = new File(mTemp.getRoot(), "out.vcf");
        List<String> list = new ArrayList<>(Arrays.asList("-R", mFiles[0].getPath(), "-I", mFiles[2].getPath(),
            "-md", mFiles[3].getPath(), "-vcf", mFiles[4].getPath(), "-O", output.getPath()));
        list.addAll(Arrays.asList(args));
        // Every call must end with exit code 0 before the output is read.
        assertEquals(0, CommandLineProgram.runAndReturnResult(new SVGenotyper(), list.toArray(new String[0])));
        List<VariantContext> sites = new ArrayList<>();
        try (VCFReader reader = new VCFReader(output)) {
            reader.forEach(sites::add);
        }
        return sites;
    }

    /** The samples' genotypes, or their CNF rounded. */
    private static String calls(VariantContext vc, String key) {
        List<String> calls = new ArrayList<>();
        for (Genotype gt : vc.getGenotypesOrderedByName()) {
            // GT is given as allele indices in the site's allele list; other keys are parsed as
            // numbers and rounded.
            calls.add(key.equals("GT") ? vc.getAlleleIndex(gt.getAllele(0)) + "/" + vc.getAlleleIndex(gt.getAllele(1))
                      : Long.toString(Math.round(Double.parseDouble(gt.getExtendedAttribute(key).toString()))));
        }
        return calls.toString();
    }
}
