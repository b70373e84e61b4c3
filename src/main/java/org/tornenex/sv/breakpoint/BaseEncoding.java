package org.tornenex.sv.breakpoint;

/**
 * Numeric encoding of sequences for alignment.  Encoding values are:
 * 0 - N
 * 1 - A
 * 2 - C
 * 3 - G
 * 4 - T
 */
public abstract class BaseEncoding {


    private BaseEncoding() {
    }

    /**
     * @param sequence A string of nucleotide bases in the orientation for alignment
     * @return A numeric encoding of the sequence for alignment
     */
    public static byte[] encodeSequence(String sequence) {
        return encodeSequence(sequence, '+');
    }

    /**
     * @param sequence    A string of nucleotide bases
     * @param orientation '+' to use the sequence in existing form or '-' to use the reverse
     *                    complement for alignment
     * @return A numeric encoding of the sequence for alignment
     */
    public static byte[] encodeSequence(String sequence, char orientation) {
        byte[] encoding = new byte[sequence.length()];
        for (int i = 0; i < encoding.length; i++) {
            encoding[i] = encodeBase(sequence.charAt(i));
        }
        if (orientation == '-') {
            reverseComplementEncoding(encoding);
        }
        return encoding;
    }

    /**
     * @param sequence A string of nucleotide bases in the orientation for alignment
     * @return A numeric encoding of the sequence for alignment
     */
    public static byte[] encodeSequence(byte[] sequence) {
        return encodeSequence(sequence, '+');
    }

    /**
     * @param sequence    A string of nucleotide bases
     * @param orientation '+' to use the sequence in existing form or '-' to use the reverse
     *                    complement for alignment
     * @return A numeric encoding of the sequence for alignment
     */
    public static byte[] encodeSequence(byte[] sequence, char orientation) {
        byte[] encoding = new byte[sequence.length];
        for (int i = 0; i < encoding.length; i++) {
            encoding[i] = encodeBase((char) sequence[i]);
        }
        if (orientation == '-') {
            reverseComplementEncoding(encoding);
        }
        return encoding;
    }

    /**
     * @param base A nucleotide character
     * @return The numeric encoding of the nucleotide
     */
    public static byte encodeBase(char base) {
        switch (base) {
            case 'a':
            case 'A':
                return (byte) 1;
            case 'c':
            case 'C':
                return (byte) 2;
            case 'g':
            case 'G':
                return (byte) 3;
            case 't':
            case 'T':
                return (byte) 4;
            default:
                return (byte) 0;
        }
    }

    /**
     * @param encoding A numeric encoding of a nucleotide
     * @return The nucleotide character represented by the encoded value
     */
    public static char decodeBase(byte encoding) {
        char[] key = {'N', 'A', 'C', 'G', 'T'};
        return key[encoding];
    }

    /**
     * @param encoding An array of numerically encoded nucleotide values
     * @return A string of the corresponding nucleotide bases
     */
    public static String decodeBases(byte[] encoding) {
        char[] bases = new char[encoding.length];
        for (int i = 0; i < encoding.length; i++) {
            bases[i] = decodeBase(encoding[i]);
        }
        return new String(bases);
    }

    public static void reverseComplementEncoding(byte[] encoding) {
        int length = encoding.length;
        int limit = length / 2;
        for (int i = 0; i < limit; i++) {
            byte tmp = encoding[i];
            encoding[i] = complement(encoding[length - i - 1]);
            encoding[length - i - 1] = complement(tmp);
        }
        // complement the middle base of an odd-length sequence
        if (length % 2 == 1) {
            encoding[limit] = complement(encoding[limit]);
        }
    }

    /**
     * @param b Numeric encoding of a nucleotide
     * @return The numeric encoding of the complementary nucleotide
     */
    private static byte complement(byte b) {
        return ((b) == 0) ? b : (byte) (5 - (b));
    }



}
