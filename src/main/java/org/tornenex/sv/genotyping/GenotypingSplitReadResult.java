/*
 * Builds a genotyping result from per-sample log-likelihood arrays and installs the given
 * per-sample attribute map in one step.
 */
package org.tornenex.sv.genotyping;

import java.util.Map;

import org.tornenex.sv.util.CNP;

public class GenotypingSplitReadResult extends GenotypingTestResult {

    public GenotypingSplitReadResult(CNP cnp, Map<String, double[]> llMap,
                                     Map<String, Map<String, Object>> sampleAttrMap) {
        super(cnp, llMap);
        setSampleAttributeMap(sampleAttrMap);
    }
}
