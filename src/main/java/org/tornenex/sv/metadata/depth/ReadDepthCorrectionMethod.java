package org.tornenex.sv.metadata.depth;

import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.ReadGroupPath;

/**
 * A correction of the expected read depth at a position for one library.
 */
public interface ReadDepthCorrectionMethod {

    /**
     * Returns initialDepth corrected for the position, or NaN where the depth is undefined (e.g. masked).
     */
    double getCorrectedDepth(String sequenceName, int pos, ReadGroupPath libPath, GenomeMask genomeMask, double initialDepth);
}
