package org.tornenex.sv.genotyping;

import org.tornenex.sv.util.CNP;

public abstract class GenotypingModule extends GenotypingModuleBase {
	
	protected void init() {
		
	}
	
	protected void close() {
		
	}
	
	/**
	 * Genotypes the specified CNP and creates a test result encapsulating complete details of the result of the test.
	 */
	protected abstract GenotypingTestResult genotypeCnp(CNP cnp);


}
