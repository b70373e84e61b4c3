package org.tornenex.sv.annotation;

import org.tornenex.sv.util.GenomeInterval;

/**
 * An element of an annotation track that covers a genome interval.
 */
public interface GenomeAnnotation {

    GenomeInterval getInterval();
}
