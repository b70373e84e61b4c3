package org.tornenex.sv.apps;

/**
 * The toolkit's version, as the jar's manifest gives it.
 */
public class SVToolkitVersion {

    private SVToolkitVersion() {
    }

    /**
     * @return the version, or null when not running from the built jar
     */
    public static String getToolkitVersion() {
        return SVToolkitVersion.class.getPackage().getImplementationVersion();
    }
}
