package org.tornenex.sv.util;

import java.util.Arrays;
import java.util.List;

/**
 * Conversions and formatting of primitive arrays.
 */
public class ArrayUtilities {

    private ArrayUtilities() {
    }

    /**
     * @return the values as text: [v1, v2, ...]
     */
    public static String format(double[] values) {
        return Arrays.toString(values);
    }

    /**
     * @param format the format of each value, e.g. "%1.2f"
     * @return the formatted values: [v1, v2, ...]
     */
    public static String format(double[] values, String format) {
        if (values == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            builder.append(i == 0 ? "" : ", ").append(String.format(format, values[i]));
        }
        return builder.append(']').toString();
    }

    /**
     * @return the values as text: [v1, v2, ...]
     */
    public static String format(int[] values) {
        return Arrays.toString(values);
    }

    public static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static long[] toLongArray(List<Long> values) {
        long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
