// Stand-in for the absent host framework (org.tornenex.gatk): the reference-ordered data at a read (unused by the toolkit).
package org.tornenex.gatk.utils.refdata;

public class RefMetaDataTracker {
}
