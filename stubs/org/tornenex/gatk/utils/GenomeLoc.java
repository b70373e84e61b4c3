// Stand-in for the absent host framework (org.tornenex.gatk): a genome interval with 1-based inclusive coordinates.
package org.tornenex.gatk.utils;

public class GenomeLoc {

    private final String mContig;
    private final int mStart;
    private final int mStop;

    public GenomeLoc(String contig, int start, int stop) {
        mContig = contig;
        mStart = start;
        mStop = stop;
    }

    public String getContig() {
        return mContig;
    }

    public int getStart() {
        return mStart;
    }

    public int getStop() {
        return mStop;
    }

    @Override
    public String toString() {
        return mContig + ":" + mStart + "-" + mStop;
    }
}
