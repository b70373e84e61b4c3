package org.tornenex.sv.util;

/**
 * DNA sequence helpers.
 */
public class SequenceUtilities {

    private SequenceUtilities() {
    }

    /** Returns the reverse complement of a DNA sequence, keeping case; other characters become N. */
    public static String reverseComplement(String dna) {
        StringBuilder builder = new StringBuilder(dna.length());
        for (int i = dna.length() - 1; i >= 0; i--) {
            builder.append(complement(dna.charAt(i)));
        }
        return builder.toString();
    }

    private static char complement(char base) {
        switch (base) {
            case 'A': return 'T';
            case 'C': return 'G';
            case 'G': return 'C';
            case 'T': return 'A';
            case 'a': return 't';
            case 'c': return 'g';
            case 'g': return 'c';
            case 't': return 'a';
            default: return 'N';
        }
    }
}
