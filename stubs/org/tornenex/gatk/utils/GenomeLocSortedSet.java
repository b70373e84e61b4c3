// Stand-in for the absent host framework (org.tornenex.gatk): sorted, non-overlapping genome intervals.
package org.tornenex.gatk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GenomeLocSortedSet implements Iterable<GenomeLoc> {

    private final List<GenomeLoc> mLocs;

    /**
     * @param locs intervals already sorted and merged
     */
    public GenomeLocSortedSet(List<GenomeLoc> locs) {
        mLocs = Collections.unmodifiableList(new ArrayList<GenomeLoc>(locs));
    }

    public int size() {
        return mLocs.size();
    }

    @Override
    public Iterator<GenomeLoc> iterator() {
        return mLocs.iterator();
    }
}
