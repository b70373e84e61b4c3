package org.tornenex.sv.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.tornenex.sv.commandline.ArgumentException;

/**
 * Operations on lists of genome intervals.
 */
public class GenomeIntervalUtilities {

    private GenomeIntervalUtilities() {
    }

    /**
     * Throws an ArgumentException if two neighbours of a sorted interval list overlap.
     */
    public static void checkNonOverlapping(List<GenomeInterval> intervalList) {
        for (int i = 1; i < intervalList.size(); i++) {
            if (intervalList.get(i - 1).overlaps(intervalList.get(i))) {
                throw new ArgumentException("Overlapping genome intervals: " +
                                            intervalList.get(i - 1) + " and " + intervalList.get(i));
            }
        }
    }

    /**
     * Returns the intersection of two interval lists, each sorted by comparator and non-overlapping.
     */
    public static List<GenomeInterval> intersectSortedAndNonOverlappingLists(List<GenomeInterval> list1,
                                                                             List<GenomeInterval> list2,
                                                                             Comparator<GenomeInterval> comparator) {
        List<GenomeInterval> result = new ArrayList<GenomeInterval>();
        int i = 0;
        int j = 0;
        while (i < list1.size() && j < list2.size()) {
            GenomeInterval interval1 = list1.get(i);
            GenomeInterval interval2 = list2.get(j);
            GenomeInterval overlap = interval1.getOverlap(interval2);
            if (overlap != null) {
                result.add(overlap);
            }
            // Step past the interval that ends first: it cannot overlap anything later in the other list
            int cmp = comparator.compare(endOf(interval1), endOf(interval2));
            if (cmp <= 0) {
                i++;
            }
            if (cmp >= 0) {
                j++;
            }
        }
        return result;
    }

    private static GenomeInterval endOf(GenomeInterval interval) {
        return new GenomeInterval(interval.getSequenceName(), interval.getEnd(), interval.getEnd());
    }
}
