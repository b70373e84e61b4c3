package org.tornenex.sv.mask;

import java.util.BitSet;
import java.util.List;

import org.tornenex.sv.util.GenomeInterval;

/**
 * The union of several genome masks: a position is masked if any mask masks it.
 */
public class GenomeMaskCompositeMask extends GenomeMask {

    private List<GenomeMask> mMaskList = null;

    public GenomeMaskCompositeMask(List<GenomeMask> maskList) {
        mMaskList = maskList;
    }

    /** Returns the union of the masks' bit sets, or null if every mask lacks the sequence. */
    @Override
    public BitSet getBitMask(GenomeInterval interval) {
        BitSet result = null;
        for (GenomeMask mask : mMaskList) {
            BitSet bitSet = mask.getBitMask(interval);
            if (result == null) {
                result = bitSet;
            } else if (bitSet != null) {
                result.or(bitSet);
            }
        }
        return result;
    }

    @Override
    public boolean getMaskBit(String seqName, int pos) {
        for (GenomeMask mask : mMaskList) {
            if (mask.getMaskBit(seqName, pos)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        for (GenomeMask mask : mMaskList) {
            mask.close();
        }
    }
}
