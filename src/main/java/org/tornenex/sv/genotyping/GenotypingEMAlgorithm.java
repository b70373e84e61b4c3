package org.tornenex.sv.genotyping;

import java.util.Arrays;

import org.tornenex.sv.stats.NormalDistribution;
import org.tornenex.sv.util.ArrayUtilities;

public class GenotypingEMAlgorithm {
	/**
	 * Floor for the row sum so its logarithm stays finite, about -743.7 instead of negative
	 * infinity.
	 */
	private static final double EPSILON = 1e-323;   // Roughly the minimum positive double
	
	private static final double CN0_VARIANCE = 0.2;
	
	private static final double[] MSCALE_VECTOR = {0.9, 1.0, 1.1};   // Starting values for M scale estimation
	
	// Factor applied to 1/nSamples to get the minimum weight used when rebalancing
	private static final double MINIMUM_WEIGHT_FACTOR = 0.1;

	private boolean mDebug = false;

	public GenotypingEMAlgorithm() {
		
	}

	public void setDebug(boolean value) {
		mDebug = value;
	}
	
	/**
	 * Computes a mixture model for the specified array of sample observations and expected count values for a site.
	 * The EM algorithm is run once per starting M scale and the model with the highest log likelihood is returned.
	 */
	public MixtureModel computeMixtureModel(String site, int nClusters, double[] observed, double[] expected, 
													double parityCorrectionThreshold, boolean[] parityCorrectionSampleMask) {

		// Initialize and check observed/expected

		int nSamples = observed.length;
		// An empty input or one where every sample is filtered out gives null, so callers must
		// handle a missing model.
		if ( nSamples == 0 ) {
			return null;
		}
		if ( expected.length != nSamples ) {
			throw new RuntimeException("Argument mismatch at site " + site + ": observed and expected are different lengths");
		}
		if ( parityCorrectionSampleMask != null && parityCorrectionSampleMask.length != nSamples ) {
			throw new RuntimeException("Argument mismatch at site " + site + ": observed and parity sample mask are different lengths");
		}
		
		// Filter for missing values
		
		int nDataPoints = 0;
		boolean[] dataPointMask = new boolean[nSamples];
		for ( int i = 0; i < nSamples; i++ ) {
			// Expected values must be finite and positive because they divide in the m2 estimate
			// and sit under a square root in the E step.
			if (    !Double.isNaN(observed[i]) && !Double.isInfinite(observed[i])
				 && !Double.isNaN(expected[i]) && !Double.isInfinite(expected[i])
				 && expected[i] > 0.0 ) {
				
				nDataPoints += 1;
				dataPointMask[i] = true;
				
			}
		}
		
		if ( nDataPoints == 0 ) {
			return null;
		}
		
		if ( nDataPoints < nSamples ) {
			observed = filterInputVector(observed, nDataPoints, dataPointMask);
			expected = filterInputVector(expected, nDataPoints, dataPointMask);
			if ( parityCorrectionSampleMask != null ) {
				parityCorrectionSampleMask = filterInputVector(parityCorrectionSampleMask, nDataPoints, dataPointMask);
			}
		}

		// Initialize and run EM
		
		MixtureModel bestModel = null;
		
		for ( int i = 0; i < MSCALE_VECTOR.length; i++ ) {
			EMRun emRun = new EMRun();
			
			emRun.setNClusters(nClusters);
			emRun.setParityThreshold(parityCorrectionThreshold);
			emRun.setParitySampleMask( parityCorrectionSampleMask );
			emRun.setInitialMScale(MSCALE_VECTOR[i]);
			
			emRun.run(observed, expected);
			
			MixtureModel model = emRun.getMixtureModel();
			
			// Strictly greater keeps the earliest starting scale on ties.
			if ( bestModel == null || model.getLogLikelihood() > bestModel.getLogLikelihood() ) {
				bestModel = model;
			}
		}
		
		return bestModel;
	}
	
	private double[] filterInputVector(double[] input, int newCount, boolean[] mask) {
		int oldCount = input.length;
		
		double[] result = new double[newCount];
		
		int newIndex = 0;
		for ( int oldIndex = 0; oldIndex < oldCount; oldIndex++ ) {
			if ( mask[oldIndex] ) {
				result[newIndex++] = input[oldIndex];
			}
		}
		
		// The mask must have exactly newCount true entries; sample order is kept.
		if ( newIndex != newCount ) {
			throw new RuntimeException("Incompatible mask and count");
		}

		return result;
	}
	
	private boolean[] filterInputVector(boolean[] input, int newCount, boolean[] mask) {
		int oldCount = input.length;
		
		boolean[] result = new boolean[newCount];
		
		int newIndex = 0;
		for ( int oldIndex = 0; oldIndex < oldCount; oldIndex++ ) {
			if ( mask[oldIndex] ) {
				result[newIndex++] = input[oldIndex];
			}
		}
		
		if ( newIndex != newCount ) {
			throw new RuntimeException("Incompatible mask and count");
		}

		return result;
	}
	
	private void debug(String text) {
		System.out.println("#DBG: " + text);
	}
	
	/**
	 * Helper class for running the EM algorithm. This class is not designed to be thread-safe.
	 */
	private class EMRun {
		// Maximum change in log likelihood before stopping the EM iterations
		private double mLogLikelihoodThreshold = 0.0001;
		
		// Minimum values for M1 and M2 parameters
		private double mMinimumM1 = 0.001;
		private double mMinimumM2 = 0.001;
		
		// Minimum number of EM iterations
		private int mMinimumIterations = 10;
		
		// Maximum number of EM iterations
		private int mMaximumIterations = 100;
		
		// The EM loop is reset when the Z matrix needs repairs.
		// Once this many resets have happened, the iteration count is no longer rolled back.
		private int mMaximumResets = 5;
		
		/**
		 * run() never clears these counters; computeMixtureModel creates a fresh EMRun for each
		 * starting scale.
		 */
		private int mIterations = 0;
		private int mResetCount = 0;
		private int mNClusters = 0;
		private int mNSamples = 0;
		private double mInitialMScale = 1.0;
		private double mLogLikelihood = Double.NaN;
		private double[] mObserved = null;
		private double[] mExpected = null;
		private double[] mWeights = null;
		private double[] mMeans = null;
		private double[] mVariances = null;
		private double[] mMC = null;
		private double[] mVC = null;
		private double[] mZMatrix = null;  // 2D array unrolled into a vector, samples for a row, clusters for a column
		
		// Parity correction
		private double mParityThreshold = 0.0;  // See discussion below: set this threshold to enable
		private boolean[] mParitySampleMask = null;
		
		private MixtureModel mMixtureModel = null;
		
		EMRun() {
			
		}
		
		MixtureModel getMixtureModel() {
			return mMixtureModel;
		}
		
		void setNClusters(int value) {
			mNClusters = value;
		}
		
		void setParityThreshold(double value) {
			mParityThreshold = value;
		}
		
		void setParitySampleMask(boolean[] value) {
			mParitySampleMask = value;
		}
		
		void setInitialMScale(double value) {
			mInitialMScale = value;
		}
		
		void run(double[] observed, double[] expected) {
			mObserved = observed;
			mExpected = expected;
			
			mMixtureModel = null;
			
			// Initialize EM parameters
			
			mNSamples = observed.length;  // Controls EM loops for each sample
			
			mMC = new double[mNClusters];
			mVC = new double[mNClusters];
			mWeights = new double[mNClusters];
			mMeans = new double[mNClusters];
			mVariances= new double[mNClusters];
			
			for ( int cluster = 0; cluster < mNClusters; cluster++ ) {
				mMC[cluster] = cluster;
				// Cluster j starts with mean j and variance j times the starting scale, except
				// cluster 0, whose variance is 0.2 rather than 0; scale 0.9 with three clusters
				// gives means 0, 0.9, 1.8 and variances 0.18, 0.9, 1.8.
				mVC[cluster] = ( cluster == 0 ? CN0_VARIANCE : cluster );
				mWeights[cluster] = 1.0/mNClusters;
			}
			
			vectorMultiply(mMC, mInitialMScale, mMeans);
			vectorMultiply(mVC, mInitialMScale, mVariances);
			
			mZMatrix = new double[mNSamples * mNClusters];
			
			// Output debugging info
			
			if ( mDebug ) {
				debug(String.format("EM observed: %s", ArrayUtilities.format(mObserved)));
				debug(String.format("EM expected: %s", ArrayUtilities.format(mExpected)));
			}
			
			// Special treatment when called with just zeroes
			
			if ( allEquals(mObserved, 0.0) ) {
				// If called with just zeroes, set distribution such that only CN0 ever and return 
				Arrays.fill(mWeights, 0.0);
				// Means and variances use the unscaled base vectors, so every starting scale
				// yields the same model and the first one is kept.
				mWeights[0] = 1.0;
				vectorMultiply(mMC, 1.0, mMeans);
				vectorMultiply(mVC, 1.0, mVariances);
				mLogLikelihood = -1000.0;
				mMixtureModel = createMixtureModel();
				return;
			}

			// Iterate E and M steps until convergence requirements satisfied
			
			double llDelta = Double.NaN;
			double llPrevious = Double.NEGATIVE_INFINITY;
			
			if ( mDebug ) {
				debug(String.format("EM iteration %d m1: %g m2: %g vc: %s weights: %s means: %s variances: %s",
						mIterations,
						mMeans[1],
						mVariances[1],
						ArrayUtilities.format(mVC),
						ArrayUtilities.format(mWeights),
						ArrayUtilities.format(mMeans),
						ArrayUtilities.format(mVariances)));
			}
			
			// Runs at least mMinimumIterations and at most mMaximumIterations; a drop in
			// likelihood also ends it, since a negative delta is below the threshold.
			while ( mIterations < mMinimumIterations ||
					 ( mIterations < mMaximumIterations &&
					   ( Double.isNaN(llDelta) || llDelta > mLogLikelihoodThreshold ) ) ) {
				boolean reset = estep();	
				
				if ( reset ) {
					// If a reset was requested, reinitialize the counters that determine looping
					llDelta = Double.NaN;
					llPrevious = Double.NEGATIVE_INFINITY;
					mResetCount += 1;
					if ( mResetCount < mMaximumResets ) {
						// Roll back so the minimum iteration count applies again after the repair,
						// never below zero: 7 becomes 0, 25 becomes 15. Only the first four resets
						// roll back; from the fifth on the count keeps rising, so the loop stays
						// bounded by mMaximumIterations.
						mIterations = StrictMath.max(0, mIterations - mMinimumIterations);
					}
					if ( mDebug ) {
						debug(String.format("EM loop reset: reset count %d, new iterations %d", mResetCount, mIterations));
					}
				}
				
				mstep();
				
				mIterations += 1;
				
				if ( llPrevious != Double.NEGATIVE_INFINITY ) {
					llDelta = mLogLikelihood - llPrevious;
				}
				
				if ( !Double.isNaN(llDelta) && llDelta < -mLogLikelihoodThreshold && mDebug ) {
					debug(String.format("EM loop failed to converge: iteration %d ll %g previous %g delta %g", mIterations, mLogLikelihood, llPrevious, llDelta));
				}
				
				if ( mDebug ) {
					debug(String.format("EM iteration %d ll: %g delta: %g", mIterations, mLogLikelihood, llDelta));
					debug(String.format("EM iteration %d m1: %g m2: %g vc: %s weights: %s means: %s variances: %s",
							mIterations,
							mMeans[1],
							mVariances[1],
							ArrayUtilities.format(mVC),
							ArrayUtilities.format(mWeights),
							ArrayUtilities.format(mMeans),
							ArrayUtilities.format(mVariances)));
				}
				
				llPrevious = mLogLikelihood;
			}
			
			if ( mDebug ) {
				debug(String.format("EM iterations: %d", mIterations));
			}
			
			mMixtureModel = createMixtureModel();
		}
		
		private MixtureModel createMixtureModel() {
			return new GaussianMixtureModel(mLogLikelihood, mWeights, mMeans, mVariances);
		}
		
		// Re-estimate the parameters mWeights, mMeans and mVariances
		private void mstep() {
			int nrows = mNSamples;
			int ncols = mNClusters;
			
			// Compute new mWeights as the column means of the Z matrix
			for ( int j = 0; j < ncols; j++ ) {
				double columnSum = 0.0;
				for ( int i = 0; i < nrows; i++ ) {
					columnSum += getZ(i,j);
				}
				// Rows of Z sum to 1, so these weights sum to 1 before rebalancing.
				mWeights[j] = columnSum / nrows;
			}
			
			rebalanceWeights(mWeights);
			
			// Re-estimate m1
			double numerSum = 0.0;
			double denomSum = 0.0;
			for ( int i = 0; i < nrows; i++ ) {
				for ( int j = 0; j < ncols; j++ ) {
					numerSum += getZ(i,j) * mObserved[i] * mMC[j] / mVC[j];
					// Cluster 0 adds nothing because mMC[0] is 0; if all mass sits on cluster 0
					// this is 0/0 and m1 falls back to mMinimumM1.
					denomSum += getZ(i,j) * mMC[j] * mMC[j] * mExpected[i] / mVC[j];
				}
			}
			double m1 = numerSum / denomSum;
			if ( Double.isNaN(m1) || m1 < mMinimumM1 ) {
				m1 = mMinimumM1;
			}
			vectorMultiply(mMC, m1, mMeans);
			
			// Re-estimate m2
			numerSum = 0.0;
			denomSum = 0.0;
			for ( int i = 0; i < nrows; i++ ) {
				for ( int j = 0; j < ncols; j++ ) {
					// Uses the means just rescaled by the new m1, so m1 must be re-estimated
					// before m2.
					double d = mObserved[i] - mExpected[i] * mMeans[j];
					numerSum += getZ(i,j) * d * d / (mExpected[i] * mVC[j]);
					denomSum += getZ(i,j);
				}
			}
			double m2 = numerSum / denomSum;
			if ( Double.isNaN(m2) || m2 < mMinimumM2 ) {
				m2 = mMinimumM2;
			}
			// Variances scale the base vector mVC, not the previous variances.
			vectorMultiply(mVC, m2, mVariances);
		}
		
		/**
		 * Raise the weight of every cluster below the highest cluster whose weight exceeds the minimum
		 * (a small multiple of 1/nSamples) to at least that minimum, then renormalize the weights.
		 */
		private void rebalanceWeights(double[] weights) {
			// Example: 20 samples give a minimum of 0.005. The search below stops before cluster
			// 0, so if no higher cluster exceeds the minimum nothing is raised, and clusters above
			// topCluster are left as they are.
			double minWeight = MINIMUM_WEIGHT_FACTOR * (1.0 / mNSamples);
			
			// Find the highest cluster with weight above minWeight
			int nWeights = weights.length;
			int topCluster = 0;
			for ( int i = nWeights - 1; i > 0; i-- ) {
				if ( weights[i] > minWeight ) {
					topCluster = i;
					break;
				}
			}
			
			// Bump up weights below topCluster that are less than minWeight
			for ( int i = 0; i < topCluster; i++ ) {
				if ( weights[i] < minWeight ) {
					weights[i] = minWeight;
				}
			}
			
			// Recompute sum/normalize
			double sum = 0.0;
			for ( int i = 0; i < nWeights; i++ ) {
				sum += weights[i];
			}
			for ( int i = 0; i < nWeights; i++ ) {
				// Example: weights 0, 0.5, 0.5, 0 with 20 samples become 0.005, 0.5, 0.5, 0 and
				// then sum to 1 after dividing by 1.005.
				weights[i] /= sum;
			}
		}
		
		/**
		 * Re-estimate the degrees of assignment matrix Z
		 * @return
		 * 	 Boolean indicating if a reset was requested (if the Z matrix required repairs)
		 */
		private boolean estep() {
			boolean reset = false;  // Indicates whether or not the loop should be reset
			double logLikelihood = 0.0;
			int unassignedSamples = 0;
			int nrows = mNSamples;
			int ncols = mNClusters;
			for ( int i = 0; i < nrows; i++ ) {
				double rowSum = 0.0;
				for ( int j = 0; j < ncols; j++ ) {
					// The sample's expected value scales both the cluster mean and the variance.
					double zvalue = mWeights[j] * NormalDistribution.computeDensity(mObserved[i], mExpected[i] * mMeans[j], StrictMath.sqrt(mExpected[i] * mVariances[j]));
					setZ(i, j, zvalue);
					if ( !Double.isNaN(zvalue) ) {
						rowSum += zvalue;
					}
				}
				
				// Accumulate log likelihood
				logLikelihood += StrictMath.log(StrictMath.max(rowSum, EPSILON));
				
				// If every density underflowed, rowSum is 0 and each entry becomes 0/0 = NaN,
				// which the repair below replaces with a uniform row.
				for ( int j = 0; j < ncols; j++ ) {
					double zvalue = getZ(i,j) / rowSum;
					setZ(i, j, zvalue);
					if ( Double.isNaN(zvalue) ) {
						unassignedSamples++;
					}
				}
			}
			
			// Attempt to repair missing Z value entries
			if ( unassignedSamples > 0 ) {
				double zsum = 0.0;  // Used to verify successful correction
				for ( int i = 0; i < nrows; i++ ) {
					for ( int j = 0; j < ncols; j++ ) {
						double zvalue = getZ(i, j);
						if ( Double.isNaN(zvalue) ) {
							if ( mDebug ) {
								debug(String.format("EM correcting Z[%d,%d] ...", i, j));
							}
							zvalue = 1.0/ncols;
							setZ(i, j, zvalue);
						}
						zsum += zvalue;
					}
				}
				if ( mDebug ) {
					debug(String.format("EM corrected Z: %d %f", nrows, zsum));
				}
				if ( StrictMath.abs(zsum - nrows) > 0.0001 ) {
					// This condition should never happen with the current logic
					throw new RuntimeException("EM estep failed correction: " + nrows + " " + zsum);
				}
				reset = true;
			}
			
			if ( mDebug ) {
				// Report assignments
				int[] assignmentSummary = computeAssignmentSummary();
				debug(String.format("EM assignments: %s", ArrayUtilities.format(assignmentSummary)));
			}
			
			// Apply parity corrections if enabled
			if ( !reset && mParityThreshold > 0.0 ) {
				reset = correctParity();
			}
			
			if ( reset ) {
				// A reset iteration reports negative infinity and llPrevious is also reset, so
				// llDelta stays NaN until two consecutive non-reset likelihoods exist and
				// convergence cannot be declared across a repair.
				logLikelihood = Double.NEGATIVE_INFINITY;
			}
			
			mLogLikelihood = logLikelihood;
			
			return reset;
		}
		
		// Correct parity:
		// Compute the share of the Z matrix mass that falls on even clusters (over masked samples).
		// If it is below the parity threshold, shift all assignments up or down by one copy number,
		// depending on m1 and on the mean copy number of the current assignments.
		private boolean correctParity() {
			int nrows = mNSamples;
			int ncols = mNClusters;
			double zsum = 0.0;
			double evensum = 0.0;
			for ( int i = 0; i < nrows; i++ ) {
				for ( int j = 0; j < ncols; j++ ) {
					double zvalue = getZ(i,j);
					if ( !Double.isNaN(zvalue) && (mParitySampleMask == null || mParitySampleMask[i]) ) {
						zsum += zvalue;
						if ( (j & 1) == 0 ) {
							evensum += zvalue;
						}
					}
				}
			}
			
			boolean corrected = false;
			
			// Nothing to measure when the mask excludes every sample.
			if ( zsum == 0.0 ) {
				return corrected;
			}
			
			double parity = evensum / zsum;
			if ( parity < mParityThreshold ) {
				int[] assignmentSummary = computeAssignmentSummary();
				int npoints = 0;
				double cm = 0.0;  // The mean call from the current assignments (cm)
				for ( int i = 0; i < assignmentSummary.length; i++ ) {
					npoints += assignmentSummary[i];
					cm += assignmentSummary[i] * i;
				}
				cm /= npoints;
				
				// mMC[1] is 1, so this is the current m1 estimate; it needs at least two clusters.
				double m1 = mMeans[1];
				// Example: cm = 2.6 gives cm/2 = 1.3, rounded 1, adj 0.3, so shift down when m1 is
				// at most 1.25; cm = 3.4 gives 1.7, rounded 2, adj -0.3, so shift up when m1 is at
				// least 0.75.
				double adj = cm/2 - StrictMath.round(cm/2);  // Offset of cm/2 from the nearest integer
				
				// Shift down if:
				//   1. m1 is below 0.75, or
				//   2. adj is non-negative and m1 is at most 1.25
				if ( m1 < 0.75 || (adj >= 0.0 && m1 <= 1.25) ) {
					if ( mDebug ) {
						debug(String.format("EM correcting parity %f (shift down, cm = %f) ...", parity, cm));
					}
					parityShiftDown();
					corrected = true;
				} else if ( m1 > 1.25 || (adj < 0.0 && m1 >= 0.75) ) {
					if ( mDebug ) {
						debug(String.format("EM correcting parity %f (shift up, cm = %f) ...", parity, cm));
					}
					parityShiftUp();
					corrected = true;
				} else {
					if ( mDebug ) {
						debug(String.format("EM not correcting parity %f (m1 = %f, cm = %f) ...", parity, m1, cm));
					}
				}
			}
			
			return corrected;
		}
		
		private int[] computeAssignmentSummary() {
			int nrows = mNSamples;
			int ncols = mNClusters;
			int[] assignmentSummary = new int[mNClusters];
			for ( int i = 0; i < nrows; i++ ) {
				if ( mParitySampleMask != null && !mParitySampleMask[i] ) {
					continue;
				}
				int cluster = -1;
				double maxZ = 0.0;
				for ( int j = 0; j < ncols; j++ ) {
					double zvalue = getZ(i, j);
					// Ties go to the lowest cluster; masked-out samples and rows with only NaN
					// entries are not counted.
					if ( !Double.isNaN(zvalue) && ( cluster < 0 || zvalue > maxZ ) ) {
						cluster = j;
						maxZ = zvalue;
					}
				}
				if ( cluster >= 0 ) {
					assignmentSummary[cluster] += 1;
				}
			}
			return assignmentSummary;
		}
		
		private void parityShiftDown() {
			int nrows = mNSamples;
			int ncols = mNClusters;
			for ( int i = 0; i < nrows; i++ ) {
				for ( int j = 0; j < ncols; j++ ) {
					// Each column takes the next one's mass, the last becomes 0 and column 0's
					// mass is dropped; a row that held all its mass in column 0 sums to 0 and is
					// put wholly on column 0 by the normalization.
					setZ(i, j, ( j < ncols - 1 ? getZ(i, j+1) : 0.0 ) );
				}
			}
			// Normalize rows for the shift operation
			normalizeZPostShift(0);
		}
		
		private void parityShiftUp() {
			int nrows = mNSamples;
			int ncols = mNClusters;
			for ( int i = 0; i < nrows; i++ ) {
				for ( int j = ncols - 1;  j >= 0; j-- ) {
					// Mirror of the down shift: the last column's mass is dropped and an emptied
					// row falls back to the last column.
					setZ(i, j, ( j > 0 ? getZ(i, j-1) : 0.0 ) );
				}
			}
			// Normalize rows for the shift operation
			normalizeZPostShift(ncols - 1);
		}
		
		private void normalizeZPostShift(int shiftColumn) {
			int nrows = mNSamples;
			int ncols = mNClusters;
			for ( int i = 0; i < nrows; i++ ) {
				double rowSum = 0.0;
				for ( int j = 0; j < ncols; j++ ) {
					rowSum += getZ(i, j);
				}

				if ( rowSum == 0.0 ) {
					setZ(i, shiftColumn, 1.0);
				} else {
					for ( int j = 0; j < ncols; j++ ) {
						setZ(i, j, getZ(i, j)/rowSum);
					}
				}
			}
		}
		
		private void vectorMultiply(double[] vector, double scalar, double[] result) {
			int length = vector.length;
			for ( int i = 0; i < length; i++ ) {
				result[i] = vector[i] * scalar;
			}
		}
		
		private boolean allEquals(double[] vector, double value) {
			int length = vector.length;
			for ( int i = 0; i < length; i++ ) {
				if ( vector[i] != value ) {
					return false;
				}
			}
			return true;
		}
		
		private double getZ(int row, int col) {
			// Row-major layout: with 3 clusters, sample 2 and cluster 1 sit at index 7.
			int zindex = row * mNClusters + col;
			return mZMatrix[zindex];
		}
		
		private void setZ(int row, int col, double value) {
			int zindex = row * mNClusters + col;
			mZMatrix[zindex] = value;
		}
		
		private void debugPrintZ() {
			int nrows = mNSamples;
			int ncols = mNClusters;
			for ( int i = 0; i < nrows; i++ ) {
				StringBuilder builder = new StringBuilder();
				for ( int j = 0; j < ncols; j++ ) {
					if ( j > 0 ) {
						builder.append(" ");
					}
					builder.append(String.format("%g", getZ(i,j)));
				}
				debug(builder.toString());
			}
		}
	}
}
