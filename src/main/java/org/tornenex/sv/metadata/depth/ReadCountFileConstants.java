package org.tornenex.sv.metadata.depth;

/**
 * Constants of the read count data file (RCDF) format.
 */
public class ReadCountFileConstants {

    /** Magic number at the start of a read count data file. */
    protected static final byte[] RCFILE_MAGIC = { 'R', 'C', 'D', 'F' };

    /** Magic number at the start of a read count index file. */
    protected static final byte[] RCINDEX_MAGIC = { 'R', 'C', 'I', 'X' };
}
