package org.tornenex.sv.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Helpers for collections.
 */
public class CollectionUtilities {

    private CollectionUtilities() {
    }

    /**
     * @return the elements' text, separated by spaces
     */
    public static String join(Collection<?> values) {
        return join(values, " ");
    }

    public static String join(Collection<?> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * @return the elements of both lists (either may be null) without repeats, in order of first appearance
     */
    public static <T> List<T> combineUniqueElements(List<T> list1, List<T> list2) {
        LinkedHashSet<T> result = new LinkedHashSet<T>();
        if (list1 != null) {
            result.addAll(list1);
        }
        if (list2 != null) {
            result.addAll(list2);
        }
        return new ArrayList<T>(result);
    }
}
