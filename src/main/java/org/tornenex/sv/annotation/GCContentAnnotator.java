/*
 * Computes the GC content of each variant's genomic interval from a reference sequence and returns
 * it as the INFO values GCFRACTION and GCLENGTH. initialize must run first: it rejects a missing
 * reference and builds the counter that every annotate call shares. When reporting is on, it also
 * writes the report header. Each annotate call resolves the interval and queries the counter,
 * writing "NA" for both values when no content comes back. The same formatted values optionally go
 * to a tab-separated report line.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.gatk.utils.help.DocumentedGATKFeature;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.gc.GCContent;
import org.tornenex.sv.util.gc.GCCounter;
import org.tornenex.sv.util.vc.VariantContextUtilities;

/**
 * Annotates the VCF with GCFRACTION and GCLENGTH for intervals that can be evaluated.
 * (see {@link GCCounter} for counting details).
 */
@DocumentedGATKFeature(groupName = "Variant Annotators")
public class GCContentAnnotator extends SVAnnotator {
    /**
     * Stays null until initialize runs, so calling annotate before initialize fails with a
     * NullPointerException.
     */
    private GCCounter mGCCounter = null;

    @Override
    public void initialize() {
        super.initialize();
        if (getReferenceFile() == null)
            throw new ArgumentException("Required reference sequence not supplied");

        mGCCounter = new GCCounter(getReferenceFile());
        // Writing the header here, once, puts it before every line that annotate appends.
        if (getWriteReport()) {
            writeReportHeader();
        }
    }


    /**
     * Specifies the INFO descriptions for GCFRACTION and GCLENGTH.
     */
    @Override
    public List<VCFHeaderLine> getDescriptions() {
        return Arrays.asList(new VCFHeaderLine[]{
               new VCFInfoHeaderLine("GCFRACTION", 1, VCFHeaderLineType.Float, "GC content fraction"),
               new VCFInfoHeaderLine("GCLENGTH", 1, VCFHeaderLineType.Integer, "Denominator of GC content")});
    }

    /**
     * Computes the GC content of the variant interval. Adds GCFRACTION and GCLENGTH to the INFO field.
     *
     * @param vc the VariantContext to annotate/compute annotations for
     * @return INFO annotations
     */
    @Override
    public Map<String, Object> annotate(VariantContext vc) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // The -1 length and NaN fraction mark an interval that could not be evaluated; the
        // formatters turn both into "NA".
        int gcLength = -1;
        double gcFraction = Double.NaN;
        GenomeInterval vcInterval = getInterval(vc);
        GCContent gcContent = mGCCounter.getGCContent(vcInterval);
        if ( gcContent != null ) {
            gcFraction = gcContent.getGCFraction();
            gcLength = gcContent.getBaseCount();
        }

        // The report line is written with the same formatters as the INFO map, so report and VCF
        // values always agree.
        if ( getWriteReport() )
            writeReportLine(vc, vcInterval, gcFraction, gcLength);

        map.put("GCFRACTION", formatGCFraction(gcFraction));
        map.put("GCLENGTH", formatGCLength(gcLength));

        return map;
    }

    private GenomeInterval getInterval(VariantContext vc) {
        return VariantContextUtilities.getInterval(vc);
    }

    private String formatGCFraction(double value) {
        // Rounds to two decimals in the default locale, so 0.4567 becomes "0.46".
        return Double.isNaN(value) ? "NA" : String.format("%1.2f", value);
    }

    private String formatGCLength(int value) {
        // Any negative length prints "NA", while a length of zero prints "0".
        return value < 0 ? "NA" : Integer.toString(value);
    }

    private void writeReportHeader() {
        PrintWriter writer = getReportWriter();
        writer.println("ID\tCHR\tSTART\tEND\tGCFRACTION\tGCLENGTH");
    }

    private void writeReportLine(VariantContext vc, GenomeInterval vcInterval, double gcFraction, int gcLength) {
        PrintWriter writer = getReportWriter();
        // Columns follow the header order written in writeReportHeader.
        writer.println(vc.getID() + '\t' + vcInterval.getSequenceName() + '\t' + vcInterval.getStart() + '\t' +
                       vcInterval.getEnd() + '\t' + formatGCFraction(gcFraction) + '\t' + formatGCLength(gcLength));
    }
}
