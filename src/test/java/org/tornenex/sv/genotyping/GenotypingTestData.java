/*
 * Builds genotyping fixtures on top of MetadataTestData. write() simulates read pairs from each
 * sample's two haplotypes, with the chr1 deletion cut out of as many haplotypes as the sample
 * carries, and read() places each simulated read back on reference coordinates. After the BAM is
 * closed, ComputeMetadataWalker runs over it into md/, and then the two-site VCF is written. The
 * fixed Random seed makes every run produce the same reads.
 */
package org.tornenex.sv.genotyping;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.tornenex.sv.metadata.MetadataTestData;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * Writes genotyping input: the reference and ploidy map of MetadataTestData, genotypes.bam (with .bai) of
 * samples S1..S6 with 50-base read pairs (insert 280..320) at about 20x on chr1 and chr2, where S1 is
 * homozygous and S2 heterozygous for the deletion of chr1:4001-5500 (reads across its junction soft-clipped),
 * the metadata made by ComputeMetadataWalker (md/), and sites.vcf: DEL1 (that deletion, sequence-resolved)
 * and DEL2 (a symbolic deletion of chr2:3001-4500 that no sample carries).
 */
public class GenotypingTestData {

    /**
     * 1-based and inclusive, so the deletion removes 1500 bases.
     */
    public static final int DEL_START = 4001;
    public static final int DEL_END = 5500;
    private static final int READ_LENGTH = 50;

    /** Writes the files into dir; returns { ref.fasta, ploidy.map, genotypes.bam, md, sites.vcf }. */
    public static File[] write(File dir) throws Exception {
        File[] files = MetadataTestData.write(dir);
        IndexedFastaFile reference = IndexedFastaFile.open(files[0]);
        SAMFileHeader header = new SAMFileHeader();
        // The BAM header takes every sequence and its length from the reference.
        for (String name : reference.getSequenceNames()) {
            header.addSequence(new SAMSequenceRecord(name, reference.getSequenceLengthInt(name)));
        }
        for (int s = 1; s <= 6; s++) {
            SAMReadGroupRecord readGroup = new SAMReadGroupRecord("RG" + s);
            readGroup.setSample("S" + s);
            readGroup.setLibrary("L" + s);
            header.addReadGroup(readGroup);
        }
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        File bam = new File(dir, "genotypes.bam");
        // With presorted set to false the writer sorts the records itself, so pairs can be added
        // in generation order under the coordinate sort order declared above; an index is created
        // too.
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
        Random random = new Random(2);
        for (int s = 1; s <= 6; s++) {
            // Number of deleted haplotypes: 2 for S1, 1 for S2, none for S3..S6.
            int delCopies = (s == 1) ? 2 : (s == 2) ? 1 : 0;
            for (int hap = 0; hap < 2; hap++) {
                for (String chr : new String[] { "chr1", "chr2" }) {
                    String ref = reference.getSequence(chr);
                    boolean deleted = chr.equals("chr1") && hap < delCopies;
                    // Keeps reference bases 1-4000 and 5501 onward, so haplotype offsets past 4000
                    // sit 1500 bases left of their reference positions.
                    String seq = deleted ? ref.substring(0, DEL_START - 1) + ref.substring(DEL_END) : ref;
                    // length/10 pairs of two 50-base reads give 10x per haplotype, about 20x over
                    // the two.
                    for (int i = 0; i < seq.length() / 10; i++) {
                        // nextInt(41) gives 0..40, so inserts run from 280 to 320, and the start
                        // keeps the whole fragment inside the haplotype.
                        int insertSize = 280 + random.nextInt(41);
                        int start = random.nextInt(seq.length() - insertSize);
                        // Flags 0x61 make a paired first read with a reverse mate; 0x91 a paired,
                        // reverse second read.
                        SAMRecord first = read(header, s, chr, seq, start, deleted, "p" + s + "_" + hap + chr + "_" + i, 0x61);
                        SAMRecord second = read(header, s, chr, seq, start + insertSize - READ_LENGTH, deleted, first.getReadName(), 0x91);
                        // Each read in turn takes its mate's placed position, so mate data matches
                        // what read() put on the reference.
                        for (SAMRecord[] pair : new SAMRecord[][] { { first, second }, { second, first } }) {
                            pair[0].setMateReferenceName(chr);
                            pair[0].setMateAlignmentStart(pair[1].getAlignmentStart());
                            // Insert size is measured on reference positions, positive on the
                            // first read and negative on the second, so a pair spanning the
                            // junction on a deleted haplotype reports about 1500 bases more than
                            // its simulated insert.
                            pair[0].setInferredInsertSize((pair[0] == first ? 1 : -1) * (second.getAlignmentEnd() - first.getAlignmentStart() + 1));
                            writer.addAlignment(pair[0]);
                        }
                    }
                }
            }
        }
        writer.close();

        File md = new File(dir, "md");
        md.mkdir();
        // Depth, span and read count outputs go into md; GC profiles are skipped.
        MetadataTestData.runWalker("-T", "ComputeMetadataWalker", "-R", files[0].getPath(), "-I", bam.getPath(),
            "-md", md.getPath(), "-ploidyMapFile", files[1].getPath(), "-computeGCProfiles", "false",
            "-depthFile", new File(md, "depth.dat").getPath(), "-spanFile", new File(md, "spans.dat").getPath(),
            "-readCountFile", new File(md, "rccache.bin").getPath());

        File vcf = new File(dir, "sites.vcf");
        String chr1 = reference.getSequence("chr1");
        // DEL1 is sequence-resolved: POS 4000, REF spans reference bases 4000-5500 (the deleted
        // bases plus the one before), ALT is base 4000 alone; DEL2 is symbolic with END=4500.
        Files.write(vcf.toPath(), Arrays.asList("##fileformat=VCFv4.1",
            "##ALT=<ID=DEL,Description=\"Deletion\">",
            "##INFO=<ID=SVTYPE,Number=1,Type=String,Description=\"Type of structural variant\">",
            "##INFO=<ID=END,Number=1,Type=Integer,Description=\"End coordinate of this variant\">",
            "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
            "chr1\t" + (DEL_START - 1) + "\tDEL1\t" + chr1.substring(DEL_START - 2, DEL_END) + "\t" + chr1.charAt(DEL_START - 2) + "\t.\t.\tSVTYPE=DEL;END=" + DEL_END,
            "chr2\t3000\tDEL2\t" + reference.getSequence("chr2", 3000, 3000) + "\t<DEL>\t.\t.\tSVTYPE=DEL;END=4500"));
        return new File[] { files[0], files[1], bam, md, vcf };
    }

    /** A read from position start (0-based) of a haplotype, placed on the reference; a read across the junction is soft-clipped. */
    private static SAMRecord read(SAMFileHeader header, int sample, String chr, String seq, int start, boolean deleted, String name, int flags) {
        SAMRecord read = new SAMRecord(header);
        read.setReadName(name);
        read.setFlags(flags);
        read.setReferenceName(chr);
        // left counts the read's bases before the junction on a deleted haplotype; on an intact
        // one it is READ_LENGTH, so only the first branch applies.
        int left = deleted ? DEL_START - 1 - start : READ_LENGTH;
        if (left >= READ_LENGTH) {
            read.setAlignmentStart(start + 1);
            read.setCigarString(READ_LENGTH + "M");
        } else if (left <= 0) {
            // Wholly after the junction: the 1-based position moves right by the 1500 deleted
            // bases.
            read.setAlignmentStart(start + 1 + DEL_END - DEL_START + 1);
            read.setCigarString(READ_LENGTH + "M");
        } else if (left >= READ_LENGTH / 2) {
            // At least half before the junction: align there and soft-clip the rest; start 3970
            // gives left 30 and 30M20S at 3971.
            read.setAlignmentStart(start + 1);
            read.setCigarString(left + "M" + (READ_LENGTH - left) + "S");
        } else {
            // Otherwise align the tail from 5501 and soft-clip the head; start 3980 gives left 20
            // and 20S30M at 5501.
            read.setAlignmentStart(DEL_END + 1);
            read.setCigarString(left + "S" + (READ_LENGTH - left) + "M");
        }
        read.setMappingQuality(60);
        // Bases come from the haplotype, so the clipped bases are those across the junction, not
        // reference bases.
        read.setReadString(seq.substring(start, start + READ_LENGTH));
        read.setBaseQualityString("I".repeat(READ_LENGTH));
        read.setAttribute("RG", "RG" + sample);
        return read;
    }
}
