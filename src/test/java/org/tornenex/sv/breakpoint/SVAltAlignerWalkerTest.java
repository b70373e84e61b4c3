/*
 * Builds a random 2000-base chr1 reference and derives the junction of a 100-base deletion with
 * VariantJunctionGenerator. It checks the junction sequences and JunctionFormatter's display, then
 * writes the alt FASTA with JunctionFastaWriter and a matching dictionary. SVAltAlignerWalker then
 * runs over a BAM of one mapped and three unmapped reads. The expected output holds only the
 * unmapped pair that crosses the junction, realigned to DEL1_1 with mate positions, insert sizes,
 * and strand-turned qualities.
 */
package org.tornenex.sv.breakpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.util.SequenceUtil;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.main.SVCommandLine;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * A 100-base deletion after chr1:1000 of a 2000-base reference: its junction (150-base flanks) is written as the
 * alt FASTA, and unmapped reads of the deletion allele are realigned to it.
 */
public class SVAltAlignerWalkerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Set at the start of realignsJunctionReads; ref() must not be called before that.
     */
    private String mChr1;

    /** Returns bases start-end (1-based, inclusive) of chr1. */
    private String ref(int start, int end) {
        // The 1-based inclusive range is converted to Java's 0-based, end-exclusive substring. For
        // example, ref(1000, 1000) is the character at index 999.
        return mChr1.substring(start - 1, end);
    }

    @Test
    public void realignsJunctionReads() throws Exception {
        // Fixed seed 1 keeps the reference, and so every expected position, the same on each run.
        Random random = new Random(1);
        StringBuilder bases = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            bases.append("ACGT".charAt(random.nextInt(4)));
        }
        mChr1 = bases.toString();
        File refFile = new File(mTemp.getRoot(), "ref.fasta");
        Files.writeString(refFile.toPath(), ">chr1\n" + mChr1 + "\n");
        // A FASTA index line: name, length 2000, offset 6 (the bytes of ">chr1\n"), 2000 bases per
        // line, and 2001 bytes per line with the newline.
        Files.writeString(new File(refFile + ".fai").toPath(), "chr1\t2000\t6\t2000\t2001\n");

        // The alt allele FASTA (and its dictionary), as the junction generator and writer make it
        VariantJunctionGenerator generator = new VariantJunctionGenerator(IndexedFastaFile.open(refFile));
        generator.setFlankLength(150);
        // REF is bases 1000-1100 (101 bases) and ALT is only the padding base 1000, so bases
        // 1001-1100 are deleted.
        VariantContext deletion = new VariantContextBuilder(null, "chr1", 1000, 1100,
            Arrays.asList(Allele.create(ref(1000, 1100), true), Allele.create(ref(1000, 1000)))).id("DEL1").make();
        List<JunctionRecord> junctions = generator.computeJunctions(deletion);
        assertEquals(1, junctions.size());
        // The left flank is the 150 bases ending at the padding base (851-1000). The right flank
        // is the 150 bases from 1101, the first base kept after the deletion (1101-1250). Together
        // they make 300 bases.
        assertEquals(ref(851, 1000) + ref(1101, 1250), junctions.get(0).getJunctionSequence());
        // a substitution shares no padding base: the flanks end next to it
        String base = ref(1000, 1000).equals("A") ? "C" : "A";
        // The flanks are 850-999 and 1001-1150, with the ALT base between them, giving 301 bases.
        assertEquals(ref(850, 999) + base + ref(1001, 1150), generator.computeJunctions(new VariantContextBuilder(null, "chr1", 1000, 1000,
            Arrays.asList(Allele.create(ref(1000, 1000), true), Allele.create(base))).id("SUB1").make()).get(0).getJunctionSequence());
        // flanks shorter than the formatter's flank width are shown whole
        generator.setFlankLength(5);
        String[] lines = new JunctionFormatter(IndexedFastaFile.open(refFile)).formatJunctionBases(generator.computeJunctions(deletion).get(0));
        // The expected first line shows 8 reference bases (993-1000) before the bar. The second
        // shows the 5-base flank (996-1000) right-aligned under them with 3 spaces, so both lines
        // are 11 characters up to " | ".
        assertEquals(Arrays.asList(ref(993, 1000) + " | ", "   " + ref(996, 1000) + " | "),
                     Arrays.asList(lines[1].substring(0, 11), lines[2].substring(0, 11)));
        assertTrue(lines[1].endsWith(" | " + ref(1101, 1108)) && lines[2].endsWith(" | " + ref(1101, 1105)));
        File altFile = new File(mTemp.getRoot(), "alt.fasta");
        JunctionFastaWriter writer = new JunctionFastaWriter(new FileWriter(altFile));
        writer.writeJunction(junctions.get(0));
        writer.close();
        // The header gives the id DEL1_1. It maps reference 851-1000 to junction positions 1-150
        // and reference 1101-1250 to 151-300, with a total length of 300.
        assertEquals(">DEL1_1 L:chr1:851-1000:1-150|R:chr1:1101-1250:151-300|LENGTH:300",
                     Files.readAllLines(altFile.toPath()).get(0));
        // The dictionary must list DEL1_1 with the same length as the FASTA, 300.
        Files.writeString(new File(mTemp.getRoot(), "alt.dict").toPath(), "@HD\tVN:1.6\n@SQ\tSN:DEL1_1\tLN:300\n");

        // Unmapped reads: a pair across the junction (mate reverse complemented), a read of the deleted bases,
        // and a mapped read (not realigned)
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 2000));
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        List<SAMRecord> reads = new ArrayList<>();
        reads.add(read(header, "mapped", 0, ref(101, 150), 101));
        // Flags: paired (0x1), unmapped (0x4), mate unmapped (0x8), first of pair (0x40). Its 25 +
        // 25 bases straddle the junction. Since reference 851 is DEL1_1 position 1, base 976 lands
        // at 126.
        reads.add(read(header, "span/1", 0x1 | 0x4 | 0x8 | 0x40, ref(976, 1000) + ref(1101, 1125), 0));
        // Second of pair (0x80). Bases 1151-1200 are reverse complemented, so they align to the
        // minus strand at DEL1_1 position 151 + 50 = 201.
        reads.add(read(header, "span/2", 0x1 | 0x4 | 0x8 | 0x80, SequenceUtil.reverseComplement(ref(1151, 1200)), 0));
        // Bases 1021-1070 lie wholly inside the deleted stretch, so the junction sequence does not
        // contain them.
        reads.add(read(header, "deleted", 0x4, ref(1021, 1070), 0));
        // This is span/2. After it aligns to the minus strand, its bases are turned, so the
        // quality string must come out reversed: 25 'I' then 25 '5'.
        reads.get(2).setBaseQualityString("5".repeat(25) + "I".repeat(25));
        File bam = new File(mTemp.getRoot(), "reads.bam");
        // The true argument declares the records presorted, and the index is created alongside the
        // BAM.
        SAMFileWriter bamWriter = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam);
        reads.forEach(bamWriter::addAlignment);
        bamWriter.close();

        File out = new File(mTemp.getRoot(), "out.bam");
        assertEquals(0, CommandLineProgram.runAndReturnResult(new SVCommandLine(), new String[] {
            "-T", "SVAltAlignerWalker", "-R", refFile.getPath(), "-I", bam.getPath(),
            "-altReference", altFile.getPath(), "-O", out.getPath() }));
        List<String> result = new ArrayList<>();
        List<String> qualities = new ArrayList<>();
        for (SAMRecord record : SamReaderFactory.makeDefault().open(out)) {
            qualities.add(record.getBaseQualityString());
            // The insert size is 201 + 50 - 126 = 125 for the leftmost read and -125 for its mate.
            result.add(String.join(" ", record.getReadName(), record.getReferenceName(), "" + record.getAlignmentStart(),
                record.getCigarString(), record.getReadNegativeStrandFlag() ? "-" : "+", "" + record.getMateAlignmentStart(),
                "" + record.getInferredInsertSize()));
        }
        // the junction is after base 150 of DEL1_1: the first read spans it, its mate lies 50 bases on
        assertEquals(Arrays.asList("span DEL1_1 126 50M + 201 125", "span DEL1_1 201 50M - 126 -125"), result);
        // the mate's base qualities turn with its bases
        assertEquals(Arrays.asList("I".repeat(50), "I".repeat(25) + "5".repeat(25)), qualities);
    }

    /**
     * A pos above 0 makes a mapped read on sequence 0 with a full-length M CIGAR and MAPQ 60. A
     * pos of 0 leaves the read unplaced. All qualities are 'I'.
     */
    private static SAMRecord read(SAMFileHeader header, String name, int flags, String bases, int pos) {
        SAMRecord read = new SAMRecord(header);
        read.setReadName(name);
        read.setFlags(flags);
        read.setReadString(bases);
        read.setBaseQualityString("I".repeat(bases.length()));
        if (pos > 0) {
            read.setReferenceIndex(0);
            read.setAlignmentStart(pos);
            read.setCigarString(bases.length() + "M");
            read.setMappingQuality(60);
        }
        return read;
    }
}
