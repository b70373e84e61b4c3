/*
 * Builds metadata by running ComputeMetadataWalker on MetadataTestData. It then runs
 * ComputeDepthProfiles over intervals, a read-group filter and a padded VCF site, and
 * ComputeReadDepthStatistics over merged, masked bins. A last test drives ReadDepthProfiler,
 * GCCounter and StatUtilities directly on a 23-base reference that has an N gap.
 */
package org.tornenex.sv.apps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.genotyping.ReadDepthProfiler;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetadataTestData;
import org.tornenex.sv.stats.StatUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gc.GCCounter;

/**
 * ComputeDepthProfiles and ComputeReadDepthStatistics on the metadata ComputeMetadataWalker makes of
 * MetadataTestData (no GC profiles, so a bin expects fragments per base / 2 per copy and base).
 */
public class DepthProfileProgramsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mReference;

    private File writeMetadata() throws Exception {
        // The returned files are the reference, the ploidy map and the reads, in that order.
        // mReference is set here, so profile() works only after writeMetadata has run.
        File[] files = MetadataTestData.write(mTemp.getRoot());
        mReference = files[0];
        File md = mTemp.newFolder("md");
        assertEquals(0, MetadataTestData.runWalker("-T", "ComputeMetadataWalker", "-R", mReference.getPath(),
            "-I", files[2].getPath(), "-md", md.getPath(), "-ploidyMapFile", files[1].getPath(), "-computeGCProfiles", "false",
            "-depthFile", new File(md, "depth.dat").getPath(), "-spanFile", new File(md, "spans.dat").getPath(),
            "-readCountFile", new File(md, "rccache.bin").getPath()));
        return md;
    }

    private int profile(File md, File out, String... args) throws Exception {
        // Puts reference, metadata directory and output ahead of the caller's arguments.
        List<String> list = new ArrayList<>(Arrays.asList("-R", mReference.getPath(), "-md", md.getPath(), "-O", out.getPath()));
        list.addAll(Arrays.asList(args));
        return CommandLineProgram.runAndReturnResult(new ComputeDepthProfiles(), list.toArray(new String[0]));
    }

    private File file(String name) {
        return new File(mTemp.getRoot(), name);
    }

    /**
     * Bins hold "GC bases,bases" and per sample "reads starting in the bin,expected" (fragments per base
     * 0.01065 and 0.0063), only for samples with an included read group; a VCF site is profiled over
     * POS+CIPOS-padding to END+CIEND+padding.
     */
    @Test
    public void computeDepthProfiles() throws Exception {
        File md = writeMetadata();
        // A 1000-base bin expects 1000 × 0.01065 / 2 = 5.3250 reads for S1 and 1000 × 0.0063 / 2 =
        // 3.1500 for S2.
        assertEquals(0, profile(md, file("p.dat"), "-L", "chr1:1-3000", "-profileBinSize", "1000", "-compressOutputFile", "false"));
        assertEquals(Arrays.asList("BIN\tCHR\tSTART\tEND\tELENGTH\tGCRATIO\tS1\tS2",
                                   "B1\tchr1\t1\t1000\t1000\t521,1000\t18,5.3250\t0,3.1500",
                                   "B2\tchr1\t1001\t2000\t1000\t463,1000\t23,5.3250\t0,3.1500",
                                   "B3\tchr1\t2001\t3000\t1000\t485,1000\t22,5.3250\t0,3.1500"), Files.readAllLines(file("p.dat").toPath()));

        // a sample without an included read group is not profiled
        assertEquals(0, profile(md, file("rg.dat"), "-L", "chr1:1-1000", "-includeReadGroup", "RG1", "-compressOutputFile", "false"));
        assertEquals(Arrays.asList("BIN\tCHR\tSTART\tEND\tELENGTH\tGCRATIO\tS1", "B1\tchr1\t1\t1000\t1000\t521,1000\t18,5.3250"),
                     Files.readAllLines(file("rg.dat").toPath()));

        // The site runs from 1100 - 100 - 10 = 990 to 2900 + 100 + 10 = 3010. Binning from 990
        // leaves a last bin of 2990-3010, 21 bases, which expects 21 × 0.01065 / 2 = 0.1118.
        Files.writeString(file("s.vcf").toPath(), "##fileformat=VCFv4.1\n##contig=<ID=chr1,length=10000>\n"
            + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\nchr1\t1100\tDEL1\tN\t<DEL>\t.\t.\tEND=2900;CIPOS=-100,50;CIEND=-20,100\n");
        assertEquals(0, profile(md, file("v.dat"), "-vcf", file("s.vcf").getPath(), "-profileBinSize", "1000",
                                "-profileSitePadding", "10", "-compressOutputFile", "false"));
        assertEquals(Arrays.asList("B1\tchr1\t990\t1989\t1000\t469,1000\t22,5.3250\t0,3.1500",
                                   "B2\tchr1\t1990\t2989\t1000\t477,1000\t23,5.3250\t0,3.1500",
                                   "B3\tchr1\t2990\t3010\t21\t16,21\t0,0.1118\t0,0.0662"),
                     Files.readAllLines(file("v.dat").toPath()).subList(1, 4));
        // neither -L nor -vcf
        assertEquals(1, profile(md, file("x.dat")));
    }

    /**
     * Over the 10 bins of chr2 (S1 reads in the first half, S2 in the second), windows of 1 and 2 bins; the
     * mask covers 50 bases of bin 1, so that bin is left out (masked fraction 0.05 passes only for 2 bins).
     */
    @Test
    public void computeReadDepthStatistics() throws Exception {
        File md = writeMetadata();
        // The output is left compressed, and the statistics program reads it back from the .gz
        // file.
        assertEquals(0, profile(md, file("p.dat.gz"), "-L", "chr2", "-profileBinSize", "1000"));
        // The mask marks the first 60 bases of chr2.
        Files.writeString(file("mask.fasta").toPath(), ">chr2\n" + "1".repeat(60) + "0".repeat(9940) + "\n");
        File out = file("stats.txt");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ComputeReadDepthStatistics(), new String[] {
            "-profileFile", file("p.dat.gz").getPath(), "-md", md.getPath(), "-genomeMaskFile", file("mask.fasta").getPath(),
            "-binsToMerge", "2,1", "-O", out.getPath() }));
        // FPB is half the fragments per base, for example 0.01065 / 2. Medians match single-read
        // bins: 1/5.325 = 0.18779 for one bin, and 20/10.65 = 1.87793 for two.
        assertEquals(Arrays.asList("SAMPLE\tINTERVAL\tBASES\tFPB\tMERGE\tBINS\tMEDIAN\tMAD\tRDVAR",
                                   "S1\tNA\t9000\t0.005325\t1\t9\t0.18779\t0.18779\t0.18779",
                                   "S1\tNA\t10000\t0.005325\t2\t5\t1.87793\t1.87793\t37.55869",
                                   "S2\tNA\t9000\t0.003150\t1\t9\t0.31746\t0.31746\t0.31746",
                                   "S2\tNA\t10000\t0.003150\t2\t5\t0.15873\t0.15873\t0.15873"), Files.readAllLines(out.toPath()));

        // fractional effective lengths add up
        Files.writeString(file("f.dat").toPath(), "BIN\tCHR\tSTART\tEND\tELENGTH\tGCRATIO\tS1\n"
            + "B1\tchr1\t1\t1000\t999.5\t400,1000\t1,2\nB2\tchr1\t1001\t2000\t999.5\t400,1000\t3,4\n");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new ComputeReadDepthStatistics(), new String[] {
            "-profileFile", file("f.dat").getPath(), "-md", md.getPath(), "-O", out.getPath() }));
        // The ratios are 1/2 and 3/4. Their median is 0.625, and the MAD is 0.125.
        assertEquals("S1\tNA\t1999\t0.005325\t1\t2\t0.62500\t0.12500\t0.08316", Files.readAllLines(out.toPath()).get(1));
    }

    /**
     * Bins skip masked bases and break at reference gaps longer than the limit; N is in neither count of the GC content;
     * medians leave out NaN.
     */
    @Test
    public void binsGCAndMedians() throws Exception {
        File ref = file("c.fasta");
        // c1 is five each of A and C, three N, then five each of G and T. Its index gives offset
        // 4, just after ">c1\n", and 24 bytes per 23-base line.
        Files.writeString(ref.toPath(), ">c1\nAAAAACCCCCNNNGGGGGTTTTT\n");
        Files.writeString(file("c.fasta.fai").toPath(), "c1\t23\t4\t23\t24\n");
        // Positions 3 and 4 are masked.
        Files.writeString(file("m.fasta").toPath(), ">c1\n00110000000000000000000\n");
        ReadDepthProfiler profiler = new ReadDepthProfiler();
        IndexedFastaFile reference = IndexedFastaFile.open(ref);
        profiler.setReferenceFile(reference);
        profiler.setGenomeMask(GenomeMask.open(file("m.fasta")));
        GenomeInterval c1 = new GenomeInterval("c1", 1, 23);
        // Bins hold 3 unmasked bases, so 1-5 has three because 3-4 are skipped. The N run at 11-13
        // is longer than the limit of 2, so the bin ends at 9-10 and the next one starts at 14.
        // The last bin, 23-23, is short.
        assertEquals("[c1:1-5, c1:6-8, c1:9-10, c1:14-16, c1:17-19, c1:20-22, c1:23-23]",
                     profiler.generateBinIntervals(c1, 3, 0, 2).toString());
        // A limit of 3 lets the 3-N run sit inside a bin, so 9-14 holds bases 9, 10 and 14.
        assertEquals("[c1:1-5, c1:6-8, c1:9-14, c1:15-17, c1:18-20, c1:21-23]", profiler.generateBinIntervals(c1, 3, 0, 3).toString());
        // Bins of 4 bases overlapping by 2 start every 2 bases, and the last one, 22-23, is cut at
        // the interval end.
        assertEquals("[c1:14-17, c1:16-19, c1:18-21, c1:20-23, c1:22-23]",
                     profiler.generateBinIntervals(new GenomeInterval("c1", 14, 23), 4, 2, 3).toString());

        GCCounter counter = new GCCounter(reference);
        // The 5 C and 5 G give 10 GC bases. The 3 N count in neither the GC total nor the 20
        // bases.
        assertEquals(10, counter.getGCContent(c1).getGCBaseCount());
        assertEquals(20, counter.getGCContent(c1).getBaseCount());
        // 11-13 is all N, so the fraction has a zero denominator and is NaN.
        assertEquals(Double.NaN, counter.getGCFraction("c1", 11, 13), 0);

        // Without NaN the values are 1, 2, 3 and 10, so the median is 2.5. Their deviations from
        // 2.5 are 0.5, 0.5, 1.5 and 7.5, and the median of those is 1.0.
        assertEquals(2.5, StatUtilities.computeMedian(new double[] { 3, Double.NaN, 1, 2, 10 }), 0);
        assertEquals(1.0, StatUtilities.computeMAD(new double[] { 3, Double.NaN, 1, 2, 10 }, 2.5), 0);
        // When every value is NaN, no value remains and the median is NaN.
        assertEquals(Double.NaN, StatUtilities.computeMedian(new double[] { Double.NaN }), 0);
    }
}
