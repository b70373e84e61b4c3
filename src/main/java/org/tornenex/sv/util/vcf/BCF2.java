package org.tornenex.sv.util.vcf;

public abstract class BCF2 {
  // BCF type descriptors
  public static final int MISSING=0; // Missing value
  public static final int ABSENT=1;  // Absent vector element

  private BCF2() {}
}
