/*
 * Holds a depth-based genotyping result for a CNP: the superclass keeps the log-likelihoods, and
 * this class adds the no-prior log-likelihoods, the mixture model, and string-keyed read and
 * expected count maps.
 */
package org.tornenex.sv.genotyping;

import java.util.Map;

import org.tornenex.sv.util.CNP;

public class GenotypingDepthResult extends GenotypingTestResult {
	private MixtureModel mModel;
	private Map<String,Number> mReadCountMap;
	private Map<String,Number> mExpectedCountMap;

	/**
	 * The count maps stay null here, so their getters return null until the setters run.
	 */
	public GenotypingDepthResult(CNP cnp, Map<String, double[]> llMap, Map<String, double[]> llMapNoPrior, MixtureModel model) {
		super(cnp, llMap);
		setLogLikelihoodsMapNoPrior(llMapNoPrior);
		mModel = model;
	}

	public MixtureModel getModel() {
		return mModel;
	}

	public Map<String, Number> getReadCountMap() {
		return mReadCountMap;
	}

	public Map<String, Number> getExpectedCountMap() {
		return mExpectedCountMap;
	}

	/**
	 * Package-private, so only code in this package can fill the count maps after construction.
	 */
	void setReadCountMap(Map<String, Number> value) {
		mReadCountMap = value;
	}

	void setExpectedCountMap(Map<String, Number> value) {
		mExpectedCountMap = value;
	}

}
