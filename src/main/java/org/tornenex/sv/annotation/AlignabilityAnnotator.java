/*
 * Annotates each variant with how many bases of its reference-allele interval are alignable and
 * what fraction of the interval that is, using a genome mask taken from the arguments. initialize
 * must run first: it checks that a reference and a mask were supplied, keeps the mask, and writes
 * the report header when reporting is on. annotate then finds the variant's interval, counts the
 * set mask bits over it, and returns both INFO values, optionally writing a matching tab-separated
 * report row.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * GATK annotator that reports the number and fraction of alignable bases on the reference allele
 * of a variant. The alignable calculation uses the supplied genome mask file.
 * <p/>
 * Output annotations:
 * <br/>
 * GSALIGNLENGTH - The number of alignable bases on the reference allele.
 * <br/>
 * GSALIGNDENSITY - The fraction of bases on the reference allele that are alignable.
 *
 */
public class AlignabilityAnnotator extends SVAnnotator {

    /**
     * Set only in initialize; annotate and computeAlignableLength dereference it, so they depend
     * on initialize having run.
     */
    private GenomeMask mGenomeMask = null;

    @Override
    public void initialize() {
        super.initialize();
        // Both the reference and the genome mask are required; a missing one aborts with
        // ArgumentException before any variant is annotated.
        if (getReferenceFile() == null) {
            throw new ArgumentException("Required reference sequence not supplied");
        }
        if (getArguments().getGenomeMask() == null) {
            throw new ArgumentException("Required -genomeMaskFile argument not supplied");
        } else {
            mGenomeMask = getArguments().getGenomeMask();
        }

        // The header is written once here so that it comes before every row from annotate; its
        // columns must stay in the same order as those of writeReportLine.
        if (getWriteReport()) {
            writeReportHeader();
        }
    }

    @Override
    public List<VCFHeaderLine> getDescriptions() {
        // These IDs must match the keys that annotate puts into its map, or the INFO values will
        // have no header description.
        return Arrays.asList(
                new VCFInfoHeaderLine("GSALIGNLENGTH", 1, VCFHeaderLineType.Integer, "Alignable length of reference allele"),
                new VCFInfoHeaderLine("GSALIGNDENSITY", 1, VCFHeaderLineType.Float, "Density of alignable bases on reference allele"));
    }

    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        GenomeInterval vcInterval = getInterval(vc);

        int intervalLength = vcInterval.getLength();
        int alignLength = computeAlignableLength(vcInterval);
        // A zero-length interval yields NaN instead of a division by zero; for example, 750
        // alignable bases out of 1000 gives 0.75.
        double density = intervalLength == 0 ? Double.NaN : (double) alignLength / (double) intervalLength;

        if (getWriteReport()) {
            writeReportLine(vc, vcInterval, intervalLength, alignLength, density);
        }

        map.put("GSALIGNLENGTH", alignLength);
        // The density goes through formatDouble with the same %1.3f pattern the report row uses,
        // so the INFO value and the report agree.
        map.put("GSALIGNDENSITY", formatDouble("%1.3f", density));
        return map;
    }

    private GenomeInterval getInterval(VariantContext vc) {
        // get base interval
        return VariantContextUtilities.getMinimumInterval(vc);
    }

    private void writeReportHeader() {
        PrintWriter writer = getReportWriter();
        writer.println("ID\tCHR\tSTART\tEND\tLENGTH\tGSALIGNLENGTH\tGSALIGNDENSITY");
    }

    private void writeReportLine(VariantContext vc, GenomeInterval vcInterval, int length, int alignLength,
                                    double density) {
        PrintWriter writer = getReportWriter();
        writer.println(vc.getID() + '\t' +
                vcInterval.getSequenceName() + '\t' +
                vcInterval.getStart() + '\t' +
                vcInterval.getEnd() + '\t' +
                length + '\t' +
                alignLength + '\t' +
                formatDouble("%1.3f", density));
    }

    /**
     * Alignable length is the interval length minus the set bits of the mask over that interval,
     * so each set bit counts as one non-alignable base; for example, 1000 bases with 250 set bits
     * gives 750.
     */
    private int computeAlignableLength(GenomeInterval interval) {
        int intervalLength = interval.getLength();
        BitSet bitSet = mGenomeMask.getBitMask(interval);
        int repeatLength = bitSet.cardinality();
        return intervalLength - repeatLength;
    }
}
