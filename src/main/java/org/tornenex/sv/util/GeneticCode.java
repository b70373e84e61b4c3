package org.tornenex.sv.util;

/**
 * The standard genetic code.
 */
public class GeneticCode {
    private static final String BASES = "TCAG";
    // Amino acids of the 64 codons, ordered by first, second, third base in TCAG order
    private static final String AMINO_ACIDS = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";

    private GeneticCode() {
    }

    /** Returns the amino acid of a codon ('*' for a stop, 'X' if a base is not ACGT). */
    public static char translateCodon(String codon) {
        int index = 0;
        for (int i = 0; i < 3; i++) {
            int base = BASES.indexOf(Character.toUpperCase(codon.charAt(i)));
            if (base < 0) {
                return 'X';
            }
            index = 4 * index + base;
        }
        return AMINO_ACIDS.charAt(index);
    }

    /** Translates a DNA sequence codon by codon; trailing bases short of a codon are ignored. */
    public static String translateSequence(String dna) {
        StringBuilder builder = new StringBuilder(dna.length() / 3);
        for (int i = 0; i + 3 <= dna.length(); i += 3) {
            builder.append(translateCodon(dna.substring(i, i + 3)));
        }
        return builder.toString();
    }
}
