/*
 * Gives the project its own name for an htsjdk variant context writer, adding no methods.
 */
package org.tornenex.sv.util.vcf;

import htsjdk.variant.variantcontext.writer.VariantContextWriter;

public interface VCFWriter extends VariantContextWriter {
}
