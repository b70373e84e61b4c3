/*
 * Annotates each structural variant with the fraction of its bases covered by three repeat
 * classes: Alu, LINE and alpha satellite. The repeats come from one UCSC repeat track file.
 * initialize must run before annotate, because the three track fields stay null until then.
 * getDescriptions declares the three Float INFO fields, and annotate fills them under the same
 * keys. For each track, computeRepeatContent measures the covered fraction, and
 * formatRepeatContent turns it into text.
 */
package org.tornenex.sv.annotation;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.vc.VariantContextUtilities;

public class MobileElementsAnnotator extends SVAnnotator
{
    // UCSC track containing Alu repeats
    private UCSCRepeatTrack mAluTrack = null;

    // UCSC track containing LINE repeats
    private UCSCRepeatTrack mLineTrack = null;

    // UCSC track containing alpha satellite repeats
    private UCSCRepeatTrack mAlphaSatTrack = null;


    @Override
    public void initialize()
    {
        super.initialize();

        // Must have a repeat track file
        if (getArguments().getRepeatTrackFile() == null)
            throw new ArgumentException("Required argument repeatTrackFile not supplied");

        // The three tracks load the same reference and repeat file. Only the string arguments that
        // narrow each one differ.
        mAluTrack = new UCSCRepeatTrack(getArguments().getReferenceFile(), getArguments().getRepeatTrackFile(), "SINE", "Alu", null);
        mLineTrack = new UCSCRepeatTrack(getArguments().getReferenceFile(), getArguments().getRepeatTrackFile(), "LINE", null, null);
        mAlphaSatTrack = new UCSCRepeatTrack(getArguments().getReferenceFile(), getArguments().getRepeatTrackFile(), "Satellite", "centr", "ALR/Alpha");
    }


    @Override
    public List<VCFHeaderLine> getDescriptions()
    {
        return Arrays.asList((VCFHeaderLine)
                             new VCFInfoHeaderLine("GSALUFRACTION", 1, VCFHeaderLineType.Float, "ALU content in this variant"),
                             new VCFInfoHeaderLine("GSLINEFRACTION", 1, VCFHeaderLineType.Float, "LINE content in this variant"),
                             new VCFInfoHeaderLine("GSALPHASATFRACTION", 1, VCFHeaderLineType.Float, "Alpha Satellite content in this variant"));
    }


    @Override
    public Map<String, Object> annotate(VariantContext vc)
    {
        // Values are formatted strings rather than doubles, so an undefined fraction can appear as
        // "NA".
        HashMap<String, Object> map = new HashMap<String, Object>();

        double aluContent = computeRepeatContent(vc, mAluTrack);
        double lineContent = computeRepeatContent(vc, mLineTrack);
        double alphaSatContent = computeRepeatContent(vc, mAlphaSatTrack);

        map.put("GSALUFRACTION", formatRepeatContent(aluContent));
        map.put("GSLINEFRACTION", formatRepeatContent(lineContent));
        map.put("GSALPHASATFRACTION", formatRepeatContent(alphaSatContent));

        return map;
    }


    private double computeRepeatContent(VariantContext vc, UCSCRepeatTrack track)
    {
        // Retrieve the VC interval for convenience
        GenomeInterval vcInterval = VariantContextUtilities.getInterval(vc);
        int variantLength = vcInterval.getLength();
        // An empty or inverted interval has no bases to divide by, so it yields NaN, which is
        // later written as "NA".
        if (variantLength <= 0)
            return Double.NaN;

        // Track which bases are covered by a repeat
        BitSet bitSet = new BitSet(variantLength);

        // Repeats overlapping the variant; each is clipped to the variant below
        List<UCSCRepeat> repeatList = track.getAnnotations(vcInterval);

        // Overlapping repeats set the same bits, so a base covered twice is counted only once.
        for (UCSCRepeat repeat : repeatList)
        {
            // Fill in which region of this array?
            GenomeInterval repeatInterval = repeat.getInterval();
            // Offsets are clipped to the variant, and the repeat end is inclusive (hence +1). With
            // a variant starting at 100 of length 50 and a repeat spanning 90..120, startOffset is
            // 0 and endOffset is min(50, 21) = 21, so bits 0..20 are set.
            int startOffset = StrictMath.max(0, repeatInterval.getStart() - vcInterval.getStart());
            int endOffset = StrictMath.min(variantLength, repeatInterval.getEnd() + 1 - vcInterval.getStart());

            // Set that region of the bitSet
            bitSet.set(startOffset, endOffset);
        }

        int count = bitSet.cardinality();
        // Because every set bit lies within [0, variantLength), the result is between 0 and 1.
        return (double) count / (double) variantLength;
    }


    private String formatRepeatContent(double value)
    {
        // Three decimals are kept, so 0.42 becomes "0.420".
        return Double.isNaN(value) ? "NA" : String.format("%1.3f", value);
    }
}
