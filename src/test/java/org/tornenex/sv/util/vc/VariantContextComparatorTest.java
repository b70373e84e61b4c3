/*
 * Sorts <DEL> records by the sequence order of an indexed reference, where chrB comes before chrA,
 * and then by start position. The end is not compared, so two records at chrA:3 ending at 5 and at
 * 9 compare as equal.
 */
package org.tornenex.sv.util.vc;

import static org.junit.Assert.assertEquals;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.vcf.VCFTestFiles;

public class VariantContextComparatorTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static VariantContext variant(String id, String seq, int start, int end) {
        // A symbolic allele with an END attribute lets a record's end differ from its start.
        List<Allele> alleles = Arrays.asList(Allele.create("N", true), Allele.create("<DEL>"));
        return new VariantContextBuilder("test", seq, start, end, alleles).id(id).attribute("END", end).make();
    }

    @Test
    public void ordersBySequenceInReferenceThenByStartOnly() throws Exception {
        VariantContextComparator comparator =
            new VariantContextComparator(IndexedFastaFile.open(VCFTestFiles.writeReference(mTemp.getRoot())));
        List<VariantContext> list = new ArrayList<VariantContext>(Arrays.asList(
            variant("a9", "chrA", 9, 9), variant("b5", "chrB", 5, 5), variant("a2", "chrA", 2, 2),
            variant("b10", "chrB", 10, 10)));
        list.sort(comparator);
        List<String> ids = new ArrayList<String>();
        list.forEach(vc -> ids.add(vc.getID()));
        assertEquals(Arrays.asList("b5", "b10", "a2", "a9"), ids);
        assertEquals(0, comparator.compare(variant("x", "chrA", 3, 5), variant("y", "chrA", 3, 9)));
    }
}
