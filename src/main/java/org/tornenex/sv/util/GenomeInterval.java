package org.tornenex.sv.util;

/**
 * An interval on a reference sequence: 1-based, inclusive coordinates.
 * A start and end of 0 mean the whole sequence.
 */
public class GenomeInterval {

    private final String mSequenceName;
    private final int mStart;
    private final int mEnd;

    public GenomeInterval(String sequenceName) {
        // A start and end of 0 mean the whole sequence.
        this(sequenceName, 0, 0);
    }

    public GenomeInterval(String sequenceName, int start, int end) {
        mSequenceName = sequenceName;
        mStart = start;
        mEnd = end;
    }

    /**
     * Parses "seq", "seq:pos" or "seq:start-end" (commas in numbers are allowed).
     *
     * @throws IllegalArgumentException if the text is not an interval
     */
    public static GenomeInterval parse(String text) {
        // Only the text after the last colon is a range, so sequence names may themselves contain
        // colons.
        int colon = text.lastIndexOf(':');
        if (colon < 0) {
            if (text.isEmpty()) {
                throw new IllegalArgumentException("Invalid genome interval: " + text);
            }
            return new GenomeInterval(text);
        }
        // E.g. "chr1:1,000-2,000" becomes chr1 from 1000 to 2000.
        String range = text.substring(colon + 1).replace(",", "");
        int dash = range.indexOf('-');
        try {
            int start = Integer.parseInt(dash < 0 ? range : range.substring(0, dash));
            // "seq:pos" is a one-base interval from pos to pos.
            int end = (dash < 0) ? start : Integer.parseInt(range.substring(dash + 1));
            return new GenomeInterval(text.substring(0, colon), start, end);
        } catch (NumberFormatException exc) {
            throw new IllegalArgumentException("Invalid genome interval: " + text);
        }
    }

    public String getSequenceName() {
        return mSequenceName;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    public int getLength() {
        // Inclusive: 3000-3500 has 501 bases.
        return mEnd - mStart + 1;
    }

    public boolean overlaps(GenomeInterval other) {
        // An end of 0 counts as open, so a whole-sequence interval overlaps every interval on its
        // sequence.
        return mSequenceName.equals(other.mSequenceName) && mStart <= other.getLastPosition() && other.mStart <= getLastPosition();
    }

    public boolean contains(GenomeInterval other) {
        return mSequenceName.equals(other.mSequenceName) && mStart <= other.mStart && other.getLastPosition() <= getLastPosition();
    }

    /** An end of 0 means the end of the sequence. */
    private int getLastPosition() {
        return (mEnd == 0) ? Integer.MAX_VALUE : mEnd;
    }

    /**
     * @return the intersection of the two intervals, or null if they do not overlap
     */
    public GenomeInterval getOverlap(GenomeInterval other) {
        if (!overlaps(other)) {
            return null;
        }
        int end = Math.min(getLastPosition(), other.getLastPosition());
        // The end goes back to 0 only when both intervals are open-ended.
        return new GenomeInterval(mSequenceName, Math.max(mStart, other.mStart), (end == Integer.MAX_VALUE) ? 0 : end);
    }

    @Override
    public String toString() {
        return mSequenceName + ":" + mStart + "-" + mEnd;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GenomeInterval)) {
            return false;
        }
        GenomeInterval other = (GenomeInterval) o;
        return mSequenceName.equals(other.mSequenceName) && mStart == other.mStart && mEnd == other.mEnd;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return (mSequenceName.hashCode() * 31 + mStart) * 31 + mEnd;
    }
}
