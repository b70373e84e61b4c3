// Stand-in for the absent host framework (org.tornenex.gatk): tags attached to an argument value.
package org.tornenex.gatk.utils.commandline;

public class Tags {
}
