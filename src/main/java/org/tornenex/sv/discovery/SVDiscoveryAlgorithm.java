/*
 * Base for structural variant discovery algorithms, with a factory that picks a subclass from a
 * variant type name. create() maps the name to a class name, checks the class loads, then
 * instantiates it by reflection through its no-argument constructor. Lifecycle hooks default to
 * no-ops for subclasses to override, and the debug and verbose messages are gated by per-instance
 * flags before being forwarded to the SVDiscovery singleton.
 */
package org.tornenex.sv.discovery;

import htsjdk.samtools.SAMRecord;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.main.SVDiscovery;

/**
 * Base class for structural variant discovery algorithms. 
 */
public abstract class SVDiscoveryAlgorithm {
    private boolean mDebug = false;
    private boolean mVerbose = false;
    private SVDiscoveryArgumentCollection mCommandArguments = null;
    private DiscoveryContext mDiscoveryContext = null;
    
	/**
	 * Create an instance based on type.
	 * @param variantType Type of variant (MEI, DELETION) for which we would like to search.
	 * @return a new discovery algorithm for the given variant type
	 */
	public static SVDiscoveryAlgorithm create(String variantType) {
		String className = null;
		// Matching ignores case, so "del", "DELETION" and "Mei" are all accepted.
		if(variantType.equalsIgnoreCase("DEL") || variantType.equalsIgnoreCase("Deletion"))
			className = "org.tornenex.sv.discovery.DeletionDiscoveryAlgorithm";
		else if(variantType.equalsIgnoreCase("MEI"))
			className = "org.tornenex.sv.discovery.MEIDiscoveryAlgorithm";
		else
			throw new ArgumentException("Unrecognized discovery variant type: " + variantType);

		// Separates an unknown type name from a known one whose class cannot be loaded.
		if(!classExists(className))
			throw new ArgumentException("Not implemented: discovery variant type " + variantType);

		try {
			// Needs an accessible no-argument constructor; any failure is rethrown unchecked with
			// its original message.
			return (SVDiscoveryAlgorithm)Class.forName(className).newInstance();
		}
		catch(Exception exc) {
			throw new RuntimeException(exc.getMessage(), exc);
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean classExists(String className)
	{
		try {
			Class cls = Class.forName(className);
			return cls != null;
		}
		catch(ClassNotFoundException exc) {
			// Only a missing class maps to false; other exceptions propagate as RuntimeException.
			return false;
		}
		catch(Exception exc) {
			throw new RuntimeException(exc.getMessage(), exc);
		}
	}
	
	protected SVDiscoveryAlgorithm() {
	}
	
	public boolean getDebug() { return mDebug; }
	public void setDebug(boolean value) { mDebug = value; }
	
	public boolean getVerbose() { return mVerbose; }
	public void setVerbose(boolean value) { mVerbose = value; }
	
	public SVDiscoveryArgumentCollection getCommandArguments() { return mCommandArguments; }
	public void setCommandArguments(SVDiscoveryArgumentCollection value) { mCommandArguments = value; }
	
	public DiscoveryContext getDiscoveryContext() { return mDiscoveryContext; }
	public void setDiscoveryContext(DiscoveryContext value) { mDiscoveryContext = value; }

	/**
	 * Debug and verbose output are dropped unless their flag is set, while warnings are always
	 * forwarded.
	 */
	public void debug(String text) { if(mDebug) SVDiscovery.getInstance().debug(text); }
	public void verbose(String text) { if(mVerbose) SVDiscovery.getInstance().info(text); }
	public void warn(String text) { SVDiscovery.getInstance().warn(text); }

	public void initialize() { }
	public void close() { }
	public void runTraversal() { }
	public void runDiscovery() { }
	/**
	 * Default reports the read as not consumed.
	 */
	public boolean processRead(SAMRecord record) { return false; }
}
