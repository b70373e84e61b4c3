package org.tornenex.sv.util.vcf;

import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static utility methods for working with VCF files.
 */
abstract public class VCFUtilities {

  private VCFUtilities() {}

  public static Set<VCFHeaderLine> getHeaderLines(VCFHeader vcfHeader) {
    return VCFUtils.smartMergeHeaders(Arrays.asList(vcfHeader), false);
  }

  /** Creates a new, merged VCF header from existing headers.
    * Samples are kept in the order of first occurrence.
    */
  public static VCFHeader mergeVCFHeaders(List<VCFHeader> vcfHeaderList) {
    Set<VCFHeaderLine>
      headerLineSet;
    Set<String>
      sampleSet;

    headerLineSet=VCFUtils.smartMergeHeaders(vcfHeaderList, false);
    sampleSet=new LinkedHashSet<>();
    for (VCFHeader header : vcfHeaderList) sampleSet.addAll(header.getGenotypeSamples());
    return new VCFHeader(headerLineSet, sampleSet);
  }

  public static VCFHeader mergeVCFReaderHeaders(List<VCFReader> vcfReaderList) {
    List<VCFHeader>
      vcfHeaderList;

    vcfHeaderList=new ArrayList<>(vcfReaderList.size());
    for (VCFReader reader: vcfReaderList) vcfHeaderList.add(reader.getHeader());
    return mergeVCFHeaders(vcfHeaderList);
  }
}
