package org.tornenex.sv.breakpoint;

/**
 * Fit a two-step function to an array of numeric data values
 */
public class StepFitter {
	private int[] mData = null;
	private double[] mScores = null;
	private int mMinIndex = 0;
	private double mMinScore = 0;
	private double[] mStepValues = null;
	
	public int getMinimumIndex() {
		return mMinIndex;
	}

	public double getMinimumScore() {
		return mScores[mMinIndex];
	}

	public double[] getStepValues() {
		return mStepValues;
	}
	
	public double[] getScores() {
		return mScores;
	}

	/**
	 * Fit a two-step function to an array of data values.  The data values are assumed to have
	 * an initial step value and a later step value.  To find these, fit the data to two constant
	 * values.  The objective function is the sum of squares of deviances from the two constant
	 * values. The two fitted step means are available from getStepValues().
	 * @param data The data array of integer values
	 * @return Index of the last element of the initial step
	 */
	public int fit(int[] data) {
		int length = data.length;
		double[] scores = new double[length];
		double mean1 = 0;
		double mean2 = mean(data);
		int minIndex = 0;
		double minIndexMean1 = 0;
		double minIndexMean2 = 0;
		for (int i = 0; i < length; i++) {
			// Update mean for interval of first i+1 data elements, count = i+1
			double n1 = i + 1;
			mean1 += (data[i] - mean1) / n1;
			// Update mean for the interval of last length-i-1 elements, count = length-i-1
			double n2 = length - i;
			mean2 = n2 / (n2 - 1.0) * mean2 - data[i] / (n2 - 1.0);
			double resid1 = sumSquares(data, 0, i, mean1);
			double resid2 = sumSquares(data, i + 1, length - 1, mean2);
			double score = resid1 + resid2;
			scores[i] = score;
			if (i == 0 || score < scores[minIndex]) {
				minIndex = i;
				minIndexMean1 = mean1;
				minIndexMean2 = mean2;
			}
		}
		mData = data;
		mScores = scores;
		mMinIndex = minIndex;
		mStepValues = new double[2];
		mStepValues[0] = minIndexMean1;
		mStepValues[1] = minIndexMean2;
		return mMinIndex;
	}
	
	private double mean(int[] data) {
		double t1 = 0;
		for (int i = 0; i < data.length; i++) {
			double n = i + 1;
			t1 += (data[i] - t1) / n;
		}
		return t1;
	}
	
	private double sumSquares(int[] data, int i1, int i2, double mean) {
		double t1 = 0;
		for (int i = i1; i <= i2; i++) {
			double residual = data[i]-mean;
			t1 += residual * residual;
		}
		return t1;
	}
}
