/*
 * Checks how genome masks, stored as FASTA text of 0s and 1s, are read: single files, unions of
 * files, an in-memory mask over given intervals, and a composite of masks. Each answers bit-set
 * queries over an interval and single-position queries. Bit i of a returned set stands for the
 * interval's start+i, and a sequence the mask lacks gives null or false.
 */
package org.tornenex.sv.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

public class GenomeMaskTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File file = mTemp.newFile(name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static BitSet bits(int... indexes) {
        BitSet bitSet = new BitSet();
        for (int index : indexes) {
            bitSet.set(index);
        }
        return bitSet;
    }

    @Test
    public void readsMaskFileByPosition() throws Exception {
        // With four bases per line, chr1 reads 0,1,1,0,0,0,1,0, so chr1:2-7 has ones at positions
        // 2, 3 and 7, which are bits 0, 1 and 5.
        File maskFile = write("a.mask.fasta", ">chr1\n0110\n0010\n>chr2\n1100\n");
        GenomeMask mask = GenomeMask.open(maskFile);
        // Opening indexes the mask file and leaves a .fai beside it.
        assertTrue(new File(maskFile + ".fai").exists());
        assertEquals(bits(0, 1, 5), mask.getBitMask(new GenomeInterval("chr1", 2, 7)));
        assertTrue(mask.getMaskBit("chr1", 7));
        assertFalse(mask.getMaskBit("chr1", 8));
        assertNull(mask.getBitMask(new GenomeInterval("chr3", 1, 2)));
        assertFalse(mask.getMaskBit("chr3", 1));
        mask.close();
    }

    @Test
    public void unionOfMasks() throws Exception {
        File maskFile1 = write("a.mask.fasta", ">chr1\n0110\n0010\n>chr2\n1100\n");
        File maskFile2 = write("b.mask.fasta", ">chr1\n1000\n0001\n");
        GenomeMask union = GenomeMask.open(Arrays.asList(maskFile1, maskFile2));
        // The second file adds chr1 positions 1 and 8 to the first file's 2, 3 and 7; chr2 comes
        // from the first file alone.
        assertEquals(bits(0, 1, 2, 6, 7), union.getBitMask(new GenomeInterval("chr1", 1, 8)));
        assertEquals(bits(0, 1), union.getBitMask(new GenomeInterval("chr2", 1, 4)));
        assertNull(union.getBitMask(new GenomeInterval("chrZ", 1, 4)));
        assertTrue(union.getMaskBit("chr1", 8));

        // An in-memory mask: bits only within its intervals, over the reference's sequences
        IndexedFastaFile reference = IndexedFastaFile.open(maskFile1);
        GenomeMask bitMask = new GenomeMaskBitMask(reference,
            Arrays.asList(new GenomeInterval("chr2", 3, 5)), Arrays.asList(bits(0, 2)));
        // Bits 0 and 2 of chr2:3-5 mask positions 3 and 5; the query 1-4 sees only position 3,
        // which is bit 2.
        assertEquals(bits(2), bitMask.getBitMask(new GenomeInterval("chr2", 1, 4)));
        assertNull(bitMask.getBitMask(new GenomeInterval("chrZ", 1, 4)));
        GenomeMask composite = new GenomeMaskCompositeMask(Arrays.asList(union, bitMask));
        // The composite ORs its parts: the union's positions 1 and 2 and bitMask's position 3.
        assertEquals(bits(0, 1, 2), composite.getBitMask(new GenomeInterval("chr2", 1, 4)));
        assertTrue(composite.getMaskBit("chr2", 3));
        assertFalse(composite.getMaskBit("chr2", 4));
        composite.close();
    }

    @Test
    public void refusesMaskOfAnotherReference() throws Exception {
        File maskFile = write("a.mask.fasta", ">chr1\n0110\n0010\n");
        File refFile = write("ref.fasta", ">chr1\nACGTACGTA\n");
        // This reference's chr1 has 9 bases against the mask's 8, and the error names that
        // sequence.
        write("ref.fasta.fai", "chr1\t9\t6\t9\t10\n");
        try {
            GenomeMask.open(maskFile, IndexedFastaFile.open(refFile));
            fail("mask of another reference accepted");
        } catch (ArgumentException exc) {
            assertTrue(exc.getMessage().contains("chr1"));
        }
    }
}
