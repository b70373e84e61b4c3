package org.tornenex.sv.annotation;

/**
 * Matrix of genotype counts comparing two call sets, stored row by row in a flat array.
 * Rows (dimension 1) index the calls being evaluated, columns (dimension 2) the comparison calls.
 * Index 0 is a no call, index g+1 is genotype g (1 = hom ref, 2 = het, 3 = hom alt for the GT model).
 */
public class GenotypeConcordanceMatrix {
    private int mDim1;
    private int mDim2;
    private int[] mCounts;

    public GenotypeConcordanceMatrix(int dim1, int dim2, int[] counts) {
        if (counts.length != dim1 * dim2) {
            throw new IllegalArgumentException("Count array length " + counts.length + " does not match " + dim1 + "x" + dim2);
        }
        mDim1 = dim1;
        mDim2 = dim2;
        mCounts = counts;
    }

    public static int computeCountIndex(int ind1, int ind2, int dim1, int dim2) {
        return ind1 * dim2 + ind2;
    }

    /** Returns the sum of two matrices, sized to hold both. */
    public static GenotypeConcordanceMatrix add(GenotypeConcordanceMatrix m1, GenotypeConcordanceMatrix m2) {
        int dim1 = Math.max(m1.mDim1, m2.mDim1);
        int dim2 = Math.max(m1.mDim2, m2.mDim2);
        int[] counts = new int[dim1 * dim2];
        for (GenotypeConcordanceMatrix m : new GenotypeConcordanceMatrix[] { m1, m2 }) {
            for (int i = 0; i < m.mDim1; i++) {
                for (int j = 0; j < m.mDim2; j++) {
                    counts[computeCountIndex(i, j, dim1, dim2)] += m.get(i, j);
                }
            }
        }
        return new GenotypeConcordanceMatrix(dim1, dim2, counts);
    }

    /** Enlarges this matrix in place, keeping its counts. */
    public void resize(int dim1, int dim2) {
        if (dim1 < mDim1 || dim2 < mDim2) {
            throw new IllegalArgumentException("Cannot shrink concordance matrix");
        }
        mCounts = add(this, new GenotypeConcordanceMatrix(dim1, dim2, new int[dim1 * dim2])).mCounts;
        mDim1 = dim1;
        mDim2 = dim2;
    }

    public int getDim1() {
        return mDim1;
    }

    public int getDim2() {
        return mDim2;
    }

    public int[] getCountArray() {
        return mCounts;
    }

    public int getCountIndex(int ind1, int ind2) {
        return computeCountIndex(ind1, ind2, mDim1, mDim2);
    }

    /** Number of samples called in both sets. */
    public int getCallCount() {
        return sum(1, 1, false);
    }

    /** Number of samples called the same in both sets. */
    public int getConcordantCount() {
        int count = 0;
        for (int i = 1; i < Math.min(mDim1, mDim2); i++) {
            count += get(i, i);
        }
        return count;
    }

    public double getConcordance() {
        return ratio(getConcordantCount(), getCallCount());
    }

    /** Non-reference discordance: discordant calls among calls where either set is not hom ref. */
    public double getNRDRate() {
        int calls = getCallCount() - get(1, 1);
        return ratio(calls - (getConcordantCount() - get(1, 1)), calls);
    }

    /** Fraction of the samples with comparison genotype index k (and called in the first set) called otherwise. */
    public double getDiscordRate(int k) {
        return ratio(sum(1, k, true) - get(k, k), sum(1, k, true));
    }

    /** Fraction of the samples with a non-ref comparison genotype (and called in the first set) called otherwise. */
    public double getDiscordRateNonRef() {
        int calls = sum(1, 2, false);
        int concordant = 0;
        for (int i = 2; i < Math.min(mDim1, mDim2); i++) {
            concordant += get(i, i);
        }
        return ratio(calls - concordant, calls);
    }

    private int get(int ind1, int ind2) {
        return (ind1 < mDim1 && ind2 < mDim2) ? mCounts[getCountIndex(ind1, ind2)] : 0;
    }

    /** Sums rows from row1 on and columns from col2 on (only column col2 if singleColumn). */
    private int sum(int row1, int col2, boolean singleColumn) {
        int total = 0;
        for (int i = row1; i < mDim1; i++) {
            for (int j = col2; j < (singleColumn ? Math.min(col2 + 1, mDim2) : mDim2); j++) {
                total += mCounts[getCountIndex(i, j)];
            }
        }
        return total;
    }

    private static double ratio(int numerator, int denominator) {
        return denominator == 0 ? Double.NaN : (double) numerator / denominator;
    }
}
