// Stand-in for the absent host framework (org.tornenex.gatk): the reference bases around a read (unused by the toolkit).
package org.tornenex.gatk.utils.contexts;

public class ReferenceContext {
}
