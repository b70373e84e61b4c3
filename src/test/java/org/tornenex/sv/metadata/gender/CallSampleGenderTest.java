/*
 * Checks sex chromosome dosage calls and the expected-depth arithmetic they rest on. The first
 * test writes a reference, a ploidy map with male and female rows for chrX and chrY, a depth.dat
 * giving each read group 0.2 fragments per base, and a BAM whose reads per 10 bases follow each
 * sample's copy numbers; CallSampleGender reports dosage, karyotype and gender for every sample,
 * then, with a BED file and -sample, for one sample over part of the sex chromosomes. The second
 * test drives ReadDepthAlgorithm directly, calling initialize after each change of fragments per
 * base, chimerism correction, excluded read groups or GC profiles and before each query.
 */
package org.tornenex.sv.metadata.gender;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.apps.CallSampleGender;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.genotyping.ReadDepthAlgorithm;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.gc.GCProfileMapLoader;
import org.tornenex.sv.metadata.isize.ChimerismData;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.io.FileLocation;

/**
 * chr1 (1000 bases), chrX (1000), chrY (500): per copy, one 10-base read every 10 bases.
 * SM has chrX and chrY at half the chr1 depth, plus a third X copy at chrX:501-1000; SF has chrX at the chr1 depth.
 * depth.dat gives both 0.2 fragments per (diploid) base, i.e. 0.1 reads per base per copy.
 */
public class CallSampleGenderTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Writes text under the temporary root and returns the file, so later lines can both use and
     * overwrite it.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(mTemp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void callsGenderFromSexChromosomeDosage() throws Exception {
        String[] names = { "chr1", "chrX", "chrY" };
        int[] lengths = { 1000, 1000, 500 };
        StringBuilder fasta = new StringBuilder();
        StringBuilder fai = new StringBuilder();
        SAMFileHeader header = new SAMFileHeader();
        for (int i = 0; i < 3; i++) {
            // The sequence offset is the FASTA length so far plus the 6 bytes of a header such as
            // ">chr1" and its newline; each sequence is one line of its full length, plus one byte
            // for the newline.
            fai.append(String.format("%s\t%d\t%d\t%d\t%d\n", names[i], lengths[i], fasta.length() + 6, lengths[i], lengths[i] + 1));
            // Every length is a multiple of 4, so the ACGT repeats fill each sequence exactly.
            fasta.append('>').append(names[i]).append('\n').append("ACGT".repeat(lengths[i] / 4)).append('\n');
            header.addSequence(new SAMSequenceRecord(names[i], lengths[i]));
        }
        File ref = write("ref.fasta", fasta.toString());
        write("ref.fasta.fai", fai.toString());
        // A female has no chrY copies; other sequences fall to the wildcard ploidy 2.
        File ploidyMap = write("ploidy.map", "chrX 1 1000 M 1\nchrX 1 1000 F 2\nchrY 1 500 M 1\nchrY 1 500 F 0\n* * * * 2\n");
        File md = mTemp.newFolder("md");
        Files.writeString(new File(md, "depth.dat").toPath(), "SAMPLE\tLIBRARY\tREADGROUP\tREAD_COUNT\tBASE_COUNT\tFRAGMENTS_PER_BASE\n"
            + "SF\tLF\tRGF\t200\t1000\t0.200000\nSM\tLM\tRGM\t200\t1000\t0.200000\n");

        for (String sample : new String[] { "SM", "SF" }) {
            // The second letter of the sample gives read groups RGM and RGF, matching depth.dat
            // and the RG tags below.
            SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG" + sample.charAt(1));
            readGroup.setSample(sample);
            readGroup.setLibrary("L" + sample.charAt(1));
            header.addReadGroup(readGroup);
        }
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        File bam = new File(mTemp.getRoot(), "reads.bam");
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
        // copies[s][seq] is the read count per 10 bases: SM has 2, 1, 1 on chr1, chrX, chrY; SF
        // has 2, 2, 0.
        int[][] copies = { { 2, 1, 1 }, { 2, 2, 0 } };
        for (int seq = 0; seq < 3; seq++) {
            for (int pos = 1; pos <= lengths[seq]; pos += 10) {
                for (int s = 0; s < 2; s++) {
                    // SM gains a third X copy past chrX:500, so there its chrX count is 2 against
                    // chr1's 2.
                    int count = copies[s][seq] + ((s == 0 && seq == 1 && pos > 500) ? 1 : 0);
                    for (int c = 0; c < count; c++) {
                        SAMRecord read = new SAMRecord(header);
                        read.setReadName("r" + seq + "_" + pos + "_" + s + c);
                        read.setReferenceIndex(seq);
                        // Each copy starts one base later, so reads at one position differ in
                        // start as well as name.
                        read.setAlignmentStart(pos + c);
                        read.setMappingQuality(60);
                        read.setCigarString("10M");
                        read.setReadString("ACGTACGTAC");
                        read.setBaseQualityString("IIIIIIIIII");
                        read.setAttribute("RG", s == 0 ? "RGM" : "RGF");
                        writer.addAlignment(read);
                    }
                }
            }
        }
        writer.close();

        // The empty output slot is replaced by the real path on the next lines.
        String[] args = { "-R", ref.getPath(), "-I", bam.getPath(), "-md", md.getPath(), "-ploidyMapFile", ploidyMap.getPath(), "-O", "" };
        File out = new File(mTemp.getRoot(), "gender.txt");
        args[args.length - 1] = out.getPath();
        assertEquals(0, CommandLineProgram.runAndReturnResult(new CallSampleGender(), args));
        String header1 = "SAMPLE\tDOSAGE_X\tDOSAGE_Y\tKARYOTYPE\tGENDER";
        // SM's chrX has 1 copy over bases 1-500 and 2 over 501-1000, averaging 1.50, with chrY at
        // 1.00, called XXY with gender NA; SF has 2.00 and 0.00, called XX and Female.
        assertEquals(Arrays.asList(header1, "SM\t1.50\t1.00\tXXY\tNA", "SF\t2.00\t0.00\tXX\tFemale"), Files.readAllLines(out.toPath()));

        // The BED regions (0-based starts) limit the call to chrX:1-500 and chrY:101-500
        File bed = write("gender.bed", "track name=gender\n# sex chromosomes\nchrX\t0\t500\nchrY\t100\t500\n");
        // Grows the array by four and puts the BED file and sample options after the output path.
        args = Arrays.copyOf(args, args.length + 4);
        System.arraycopy(new String[] { "-genderBedFile", bed.getPath(), "-sample", "SM" }, 0, args, args.length - 4, 4);
        assertEquals(0, CommandLineProgram.runAndReturnResult(new CallSampleGender(), args));
        // Over chrX:1-500 SM has one X copy and chrY keeps 1, so the call becomes XY and Male, and
        // only SM is reported.
        assertEquals(Arrays.asList(header1, "SM\t1.00\t1.00\tXY\tMale"), Files.readAllLines(out.toPath()));
    }

    /**
     * Expected reads per copy: half the fragments per base of each read group of the sample over the unmasked
     * bases, less the chimeric fraction when corrected; excluded read groups are left out.
     */
    @Test
    public void computesExpectedDepth() throws Exception {
        // Bases 11-20 of c1 are masked, leaving 40 of the 50 bases in c1:1-50.
        write("mask.fasta", ">c1\n" + "0".repeat(10) + "1".repeat(10) + "0".repeat(80) + "\n");
        GenomeMask mask = GenomeMask.open(new File(mTemp.getRoot(), "mask.fasta"));
        ReadGroupPath rg1 = new ReadGroupPath("S", "L1", "RG1");
        ReadGroupPath rg2 = new ReadGroupPath("S", "L2", "RG2");
        ReadDepthAlgorithm algorithm = new ReadDepthAlgorithm();
        // Sample T has only RG3; RG3 is not in the chimerism map.
        algorithm.setFragmentsPerBaseMap(Map.of(rg1, 0.2, rg2, 0.1, new ReadGroupPath("T", "L3", "RG3"), 0.5));
        // 25 cross-chromosome pairs of 100 leave a factor of 0.75 on RG1 when correction is on.
        algorithm.setChimerismMap(Map.of(rg1, new ChimerismData(100, 25)));
        algorithm.setUseChimerismCorrection(true);
        algorithm.initialize();
        GenomeInterval interval = new GenomeInterval("c1", 1, 50);
        // S gets 0.2 * 0.75 * 40 + 0.1 * 40 = 6 + 4 = 10 and T gets 0.5 * 40 = 20 over the
        // unmasked bases.
        assertEquals(Map.of("S", 0.2 * 0.75 * 40 + 0.1 * 40, "T", 0.5 * 40), algorithm.getExpectedDepth(interval, Arrays.asList("S", "T"), mask));
        // With no mask all 50 bases count: 7.5 + 5 = 12.5.
        assertEquals(0.2 * 0.75 * 50 + 0.1 * 50, algorithm.getExpectedDepth(interval, "S", null), 1e-9);

        // Excluding RG1 leaves only RG2 for S, and correction is off: 0.1 * 40 = 4.
        algorithm.setExcludedReadGroups(Collections.singleton("RG1"));
        algorithm.setUseChimerismCorrection(false);
        algorithm.initialize();
        assertEquals(0.1 * 40, algorithm.getExpectedDepth(interval, "S", mask), 1e-9);

        // GC bias (window half width 2) of the read group's profile, else of its library's: on ACGT repeats,
        // windows hold 2 or 3 G+C, of bias (2/6)/(1/6) = 2 and (4/6)/(1/6) = 4
        write("ref.fasta", ">c1\n" + "ACGT".repeat(25) + "\n");
        // One line of 100 bases after the 4-byte header.
        write("ref.fasta.fai", "c1\t100\t4\t100\t101\n");
        File zip = new File(mTemp.getRoot(), "gcprofiles.zip");
        // S/L1 is a library profile that RG1 falls back to; S/L2/RG2 is RG2's own profile; both
        // hold the same bytes.
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : new String[] { "S/L1/gcprofile.txt", "S/L2/RG2/gcprofile.txt" }) {
                stream.putNextEntry(new ZipEntry(entry));
                stream.write("2\t1\n0\t0\t1\n0\t0\t1\n0\t2\t1\n0\t4\t1\n0\t0\t1\n0\t0\t1\n".getBytes());
            }
        }
        // Null brings RG1 back, and chimerism correction stays off from the previous step.
        algorithm.setExcludedReadGroups(null);
        algorithm.setGCProfileMap(new GCProfileMapLoader().loadProfileMap(new FileLocation(zip)));
        algorithm.setReferenceSequenceFile(IndexedFastaFile.open(new File(mTemp.getRoot(), "ref.fasta")));
        algorithm.initialize();
        // Across c1:11-30 ten positions have bias 2 and ten bias 4, so (0.2 + 0.1) * 60 = 18.
        assertEquals((0.2 + 0.1) * (10 * 2 + 10 * 4), algorithm.getExpectedDepth(new GenomeInterval("c1", 11, 30), "S", null), 1e-9);
        // each read group's position is corrected, also when the window is already there; windows past the end have no bias
        assertEquals((0.2 + 0.1) * 2, algorithm.getExpectedDepth(new GenomeInterval("c1", 11, 11), "S", null), 1e-9);
        // The windows at 99 and 100 reach past base 100, so both positions add nothing.
        assertEquals(0, algorithm.getExpectedDepth(new GenomeInterval("c1", 99, 100), "S", null), 1e-9);
    }
}
