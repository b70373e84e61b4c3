/*
 * Computes per-sample genotype likelihoods for a CNP from reads that support or contradict its
 * assembled breakpoint junctions, scored by the mismatch tags ZR (reference path) and ZA
 * (alternate path). genotypeCnp gets the junctions and calls genotypeSample for each sample.
 * genotypeSample fetches reads for each junction through SplitReadMapper, from the sample's input
 * files and an optional junction alignment BAM, and filters them with shouldUseRecord. It adds
 * each kept read's log10 contribution to a three-slot array indexed by copy number 0, 1 and 2, and
 * keeps per-read tallies in an eight-slot "#SR" attribute. The formula comes from the
 * ignore-reference flag or from genotyping model 1, 2 or 3. init must run before genotyping,
 * because it builds the mapper and the optional SAM and read-info outputs that close later shuts.
 */
package org.tornenex.sv.genotyping;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.sv.breakpoint.JunctionFormatter;
import org.tornenex.sv.breakpoint.JunctionRecord;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertRadiusMap;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;
import org.tornenex.sv.util.sam.SAMUtils;

/**
 * Genotyping module implementing split read genotyping for the reads from the
 * assembled alternate haplotypes.
 */
public class GenotypingSplitReadModule extends GenotypingModule
{
    /**
     * Layout of the "#SR" tally array: slots 0 and 1 hold total reference and alternate reads, 2
     * to 4 split the reference reads by how they aligned, and 5 to 7 do the same for alternate
     * reads.
     */
    private final static int SR_COUNT_FIELDS = 8;
    // ref allele
    private final static int IDX_NREF = 0;
    private final static int IDX_NREF_MAPPED = 2;
    private final static int IDX_NREF_MATE = 3;
    private final static int IDX_NREF_UNMAPPED = 4;
    // alt allele
    private final static int IDX_NALT = 1;
    private final static int IDX_NALT_MAPPED = 5;
    private final static int IDX_NALT_MATE = 6;
    private final static int IDX_NALT_UNMAPPED = 7;

    private boolean mInitialized = false;
    /**
     * When true, this mode replaces the numbered models: only reads that fit the alternate path
     * better are scored, and reference-favouring reads add nothing.
     */
    private boolean mIgnoreReferenceMatches = false;
    private boolean mAlignUnmappedMates = false;
    /**
     * Selects the likelihood formula in genotypeSample. Any value other than 1, 2 or 3 throws, but
     * only once a read passes the filters while the ignore-reference mode is off.
     */
    private int mGenotypingModel = 1;
    /**
     * Stays null until init runs; genotypeSample and the read-fetching helpers dereference it.
     */
    private SplitReadMapper mSplitReadMapper = null;
    /**
     * Optional extra BAM whose reads, already aligned to junction sequences, are added to each
     * sample's reads.
     */
    private File mJunctionReadBAMFile = null;
    /**
     * Radius handed to InsertRadiusMap when the per-read-group insert size limits are built in
     * init.
     */
    private Double mInsertSizeRadius = 3d;
    // Cached maps of (maximum) normal-range insert sizes for fast access
    private Map<ReadGroupPath,Integer> mInsertSizeRadiusMap = null;
    /**
     * Non-null only when split.writeSplitReadInfoFile is enabled; every write helper returns early
     * on null.
     */
    private ErrorCheckingPrintWriter mSplitReadInfoFileWriter = null;
    /**
     * Non-null only when split.writeSplitReads is enabled, and then set together with
     * mReadGroupIdMap, which rehomeSAMRecord needs.
     */
    private SAMFileWriter mSplitReadSAMFileWriter = null;
    /**
     * Per input file, maps each read group id to the id used in the merged output header.
     */
    private Map<SAMLocation,Map<String,String>> mReadGroupIdMap = null;
    /**
     * Mapping quality assumed for reads that are unmapped or aligned to the junction sequence,
     * because their own MAPQ does not describe reference mapping. The default of 30 gives a
     * mapping probability of 0.999.
     */
    private Integer mUnmappedReadMappingQuality = 30;
    /**
     * Reference-mapped reads that do not favour the alternate path are dropped below this MAPQ.
     */
    private Integer mMinimumMappingQuality = 1;
    /**
     * When set, unmapped or junction-mapped reads whose ZA is at or above this value are dropped.
     * Null means no cap.
     */
    private Integer mMaximumAlternateAlleleScore = null;

    /**
     * Has an empty body. Every field keeps its declared default until init reads the parameters.
     */
    protected GenotypingSplitReadModule()
    {
    }

    /**
     * Must be called before init, since init copies this flag into the SplitReadMapper it builds.
     * A later change does not reach the mapper.
     */
    protected void setAlignUnmappedMates(boolean value)
    {
        mAlignUnmappedMates = value;
    }

    /*
     * Combine split read likelihoods for the breakpoint junctions of the
     * specified CNP in order to compute final likelihoods for each sample.
     *
     * @param cnp the CNP to genotype
     * @return single result collection containing all calls for provided input
     */
    @Override
    protected GenotypingSplitReadResult genotypeCnp(CNP cnp)
    {
        Map<String,double[]> likelihoodMap = new HashMap<String,double[]>();
        Map<String,Map<String,Object>> attributeMap = new HashMap<String,Map<String,Object>>();

        // With no junctions there is nothing to score, so the result carries empty maps rather
        // than null.
        List<JunctionRecord> junctions = getBreakpointJunctions(cnp);

        if ( junctions == null )
        {
            return new GenotypingSplitReadResult(cnp, likelihoodMap, attributeMap);
        }

        List<String> sampleList = getSampleList();

        for (String sample : sampleList)
        {
            Map<String,Object> sampleAttributes = new HashMap<String,Object>();
            // Each sample gets its own attribute map, which genotypeSample fills with the "#SR"
            // tallies. Only samples with a likelihood array are added to the result.
            double[] likelihoods = genotypeSample(cnp, sample, junctions, sampleAttributes);
            if (likelihoods != null)
            {
                likelihoodMap.put(sample, likelihoods);
                attributeMap.put(sample, sampleAttributes);
            }
        }

        return new GenotypingSplitReadResult(cnp, likelihoodMap, attributeMap);
    }

    /*
     * Computes likelihoods for a single sample
     */
    private double[] genotypeSample(CNP cnp, String sample, List<JunctionRecord> junctions, Map<String,Object> attributes)
    {
        // Ploidy 0, 1 and 2 are handled below. Any other value throws and aborts genotyping for
        // the whole CNP.
        int ploidy = GenotypingUtilities.getSamplePloidy(getGenotypingContext(), cnp, sample);

        if (ploidy < 0 || ploidy > 2)
            throw new RuntimeException("Illegal ploidy " + ploidy + " for site: " + cnp);

        // 0/1/2 copy logLikelihoods
        double[] logLikelihoods = new double[3];
        // A sample with no copies can only be in state 0, so the reads are never fetched. No "#SR"
        // tallies are recorded in that case.
        if (ploidy == 0)
        {
            logLikelihoods[1] = Double.NEGATIVE_INFINITY;
            logLikelihoods[2] = Double.NEGATIVE_INFINITY;
            return logLikelihoods;
        }

        // The array is stored in the attributes before it is filled, so the increments below show
        // up in the result without a second put.
        int[] srCounts = new int[SR_COUNT_FIELDS];
        attributes.put("#SR", srCounts);

        for (JunctionRecord junction : junctions)
        {
            if (getDebug())
            {
                debug(cnp.getCnpId() + " junction:");
                // Uses the mapper's reference file, so debug output also requires init to have
                // run.
                new JunctionFormatter(mSplitReadMapper.getReferenceSequenceFile()).printJunctionBases(junction, "#DBG: ");
            }
            // Reads from all of the sample's input files plus the optional junction BAM are pooled
            // for this junction.
            List<SAMRecord> splitReadList = getSplitReadGenotypingReads(cnp, sample, junction);
            for (SAMRecord record : splitReadList)
            {
                // Write unfiltered reads to optional split read info file
                if (matchesJunction(record, junction))
                {
                    // Written before filtering, so the info file also lists reads that
                    // shouldUseRecord rejects below.
                    writeSplitReadInfo(record, sample, junction);
                }
                // The scoring below reads integer ZA and ZR tags, so every record that passes must
                // carry both.
                if (!shouldUseRecord(junction, record))
                {
                    continue;
                }
                debug("RD " + SAMUtils.format(record));

                // A mapped read whose reference name is the junction id was aligned to the
                // alternate junction sequence rather than to the genome.
                boolean isJunctionMapping = !record.getReadUnmappedFlag() && record.getReferenceName().equals(junction.getJunctionId());

                // ZA is the mismatch score of the read against the alternate (junction) path,
                // ZR the mismatch score against the reference path.
                int mismatchAlt = record.getIntegerAttribute("ZA");
                int mismatchRef = record.getIntegerAttribute("ZR");

                debug("GS " + sample + " ZR " + mismatchRef + " ZA " + mismatchAlt);
                // Only reads aligned to the genome use their own MAPQ. The phred conversion below
                // gives mapProb = 1 - 10^(-mapQ/10), so MAPQ 30 gives 0.999, and MAPQ 0 would give
                // 0 and a log of minus infinity.
                int mapQ = 0;
                if ( (! record.getReadUnmappedFlag() ) && (!isJunctionMapping) )
                {
                    mapQ = record.getMappingQuality();
                }
                else
                {
                    mapQ = mUnmappedReadMappingQuality;
                }
                //mapping prob via the mapping quality
                double mapProb = (1.0 - StrictMath.pow(10, (-mapQ)/10.0));
                // In this mode a read must both favour the alternate path and clear a
                // ploidy-dependent threshold before it changes any likelihood.
                if (mIgnoreReferenceMatches)
                {
                    // Only reads that match the alt path better than the reference path are counted.
                    if (mismatchAlt < mismatchRef)    // alt is more likely than ref.
                    {
                        // Probability that the reference haplotype is deficient, from the score difference
                        double pDeficient = 1.0 - StrictMath.pow(10.0, -(mismatchRef - mismatchAlt)/10.0);
                        // Example: ZR 20 and ZA 5 give 1 - 10^-1.5 = 0.968. With MAPQ 30 the
                        // scaled value is about 0.967.
                        debug(sample + " PD " + pDeficient + " MQ " + mapQ + " PM " + mapProb);
                        pDeficient *= mapProb;

                        // Require the deficiency probability to exceed ploidy/(ploidy+1)
                        double threshold = ((double) ploidy/(ploidy+1));
                        // The threshold is 2/3 for ploidy 2 and 1/2 for ploidy 1, because ploidy 0
                        // returned earlier. The 0.967 from the example passes both.
                        if (pDeficient > threshold)
                        {
                            // States 0 and 1 get the same increment, so a qualifying read only
                            // shifts weight away from state 2, the copy count with no deficiency.
                            logLikelihoods[0] += StrictMath.log10(0.5*pDeficient);
                            logLikelihoods[1] += StrictMath.log10(0.5*pDeficient);
                            logLikelihoods[2] += StrictMath.log10(1.0 - pDeficient);

                            ++srCounts[IDX_NALT];

                            // Classify the alt evidence by how the read was aligned
                            if ( isJunctionMapping )
                            {
                                ++srCounts[IDX_NALT_UNMAPPED];
                            }
                            else if ( record.getReadUnmappedFlag() )
                            {
                                ++srCounts[IDX_NALT_MATE];
                            }
                            else
                            {
                                ++srCounts[IDX_NALT_MAPPED];
                            }
                        }
                    }
                }
                else if (mGenotypingModel == 1)
                {
                    // refBias is the share of the reference path in the het mixture below. It
                    // depends only on the junction geometry and the read length.
                    double refBias = calculateJunctionRefBias(junction, record.getReadLength());
                    debug("JB " + sample + " " + String.format("%1.2f", refBias));

                    // Phred-style conversion: ZR 0 and ZA 30 give pHomRef 1 and pHomAlt 0.001.
                    // With refBias 0.5 this gives pHet 0.5005.
                    double pHomRef = StrictMath.pow(10.0, -mismatchRef/10.0);
                    double pHomAlt = StrictMath.pow(10.0, -mismatchAlt/10.0);

                    // Heterozygous probability is interpolated between alt. and ref. allele probabilities based on sequence length
                    double pHet = refBias*pHomRef + (1.0 - refBias)*pHomAlt;
                    debug("PA " + String.format("%1.3f", pHomAlt) + " PH " + String.format("%1.3f", pHet) +
                            " PR " + String.format("%1.3f", pHomRef) + " MQ " + String.format("%1.3f", mapProb));

                    // Update only if there is reference match OR alt match (not both)
                    if ( (mismatchAlt < mismatchRef) && (pHomAlt > pHomRef) ||
                         (mismatchRef < mismatchAlt) && (pHomRef > pHomAlt) )
                    {
                        // Under strict inequality each clause reduces to ZA differing from ZR, so
                        // tied reads add nothing and are not counted. Index 0 takes the alternate
                        // probability and index 2 the reference one.
                        logLikelihoods[0] += StrictMath.log10(mapProb*pHomAlt);
                        logLikelihoods[1] += StrictMath.log10(mapProb*pHet);
                        logLikelihoods[2] += StrictMath.log10(mapProb*pHomRef);

                        if (mismatchRef < mismatchAlt)
                        {
                            ++srCounts[IDX_NREF];

                            if ( isJunctionMapping )
                            {
                                ++srCounts[IDX_NREF_UNMAPPED];
                            }
                            else if ( record.getReadUnmappedFlag() )
                            {
                                ++srCounts[IDX_NREF_MATE];
                            }
                            else
                            {
                                ++srCounts[IDX_NREF_MAPPED];
                            }
                        }
                        else
                        {
                            ++srCounts[IDX_NALT];

                            if ( isJunctionMapping )
                            {
                                ++srCounts[IDX_NALT_UNMAPPED];
                            }
                            else if ( record.getReadUnmappedFlag() )
                            {
                                ++srCounts[IDX_NALT_MATE];
                            }
                            else
                            {
                                ++srCounts[IDX_NALT_MAPPED];
                            }
                        }
                    }
                }
                else if (mGenotypingModel == 2)
                {
                    // Model 2 turns the ZR and ZA difference into an error probability and
                    // combines it with the mapping error as a union of independent events.
                    double refBias = calculateJunctionRefBias(junction, record.getReadLength());
                    debug("JB " + sample + " " + String.format("%1.2f", refBias));

                    // Determine whether the read matches the reference or the alternate path better
                    if (mismatchRef < mismatchAlt)
                    {
                        // Combine base error and mapping error probabilities
                        double pBaseError = StrictMath.pow(10.0, (mismatchRef - mismatchAlt)/10.0);
                        // Example: ZR 0 and ZA 20 give pBaseError 0.01. MAPQ 30 gives pMapError
                        // 0.001, so pError = 0.01 + 0.001 - 0.00001 = 0.01099 and pHomRef is about
                        // 0.989.
                        double pMapError = 1.0 - mapProb;
                        double pError = pBaseError + pMapError - (pBaseError*pMapError);

                        // Assume same probability for homRef/alt, depending on whether error is attributed to reference or alt.
                        double pHomAlt = pError;
                        double pHomRef = 1.0 - pError;
                        // Here pHet takes only the reference part of the mixture, scaled by
                        // refBias.
                        double pHet = refBias*pHomRef;

                        debug("PA " + String.format("%1.3f", pHomAlt) + " PH " + String.format("%1.3f", pHet) +
                                " PR " + String.format("%1.3f", pHomRef) + " PE " + String.format("%1.3f", pError) +
                                " MP " + String.format("%1.3f", mapProb));

                        logLikelihoods[0] += StrictMath.log10(pHomAlt);
                        logLikelihoods[1] += StrictMath.log10(pHet);
                        logLikelihoods[2] += StrictMath.log10(pHomRef);
                        if (getDebug())
                        {
                            // Printed only in debug mode
                            debug("LL " + formatProbs(logLikelihoods));
                        }

                        ++srCounts[IDX_NREF];

                        if ( isJunctionMapping )
                        {
                            ++srCounts[IDX_NREF_UNMAPPED];
                        }
                        else if ( record.getReadUnmappedFlag() )
                        {
                            ++srCounts[IDX_NREF_MATE];
                        }
                        else
                        {
                            ++srCounts[IDX_NREF_MAPPED];
                        }
                    }
                    else if (mismatchAlt < mismatchRef)
                    {
                        // Combine base error and mapping error probabilities
                        double pBaseError = StrictMath.pow(10.0, (mismatchAlt - mismatchRef)/10.0);
                        double pMapError = 1.0 - mapProb;
                        double pError = pBaseError + pMapError - (pBaseError*pMapError);

                        // Assume same probability for homRef/alt, depending on whether error is attributed to reference or alt.
                        double pHomAlt = 1.0 - pError;
                        double pHomRef = pError;
                        // If refBias is 1.0, for a junction where neither path contributes length,
                        // pHet is 0 here and state 1 drops to minus infinity.
                        double pHet = (1.0 - refBias)*pHomAlt;

                        debug("PA " + String.format("%1.3f", pHomAlt) + " PH " + String.format("%1.3f", pHet) +
                                " PR " + String.format("%1.3f", pHomRef) + " PE " + String.format("%1.3f", pError) +
                                " MP " + String.format("%1.3f", mapProb));

                        logLikelihoods[0] += StrictMath.log10(pHomAlt);
                        logLikelihoods[1] += StrictMath.log10(pHet);
                        logLikelihoods[2] += StrictMath.log10(pHomRef);
                        if (getDebug())
                        {
                            // Printed only in debug mode
                            debug("LL " + formatProbs(logLikelihoods));
                        }

                        ++srCounts[IDX_NALT];

                        if ( isJunctionMapping )
                        {
                            ++srCounts[IDX_NALT_UNMAPPED];
                        }
                        else if ( record.getReadUnmappedFlag() )
                        {
                            ++srCounts[IDX_NALT_MATE];
                        }
                        else
                        {
                            ++srCounts[IDX_NALT_MAPPED];
                        }
                    }

                    // log10 of a negative probability yields NaN. Before throwing, the offending
                    // read and the running sums are printed to standard output for inspection.
                    // This check exists only in model 2.
                    if( Double.isNaN(logLikelihoods[0]) || Double.isNaN(logLikelihoods[1]) || Double.isNaN(logLikelihoods[2])  )
                    {
                        System.out.println("RD " + SAMUtils.format(record));
                        System.out.println("GS " + sample + " ZR " + mismatchRef + " ZA " + mismatchAlt + " MP " + mapProb);
                        System.out.println("LL " + formatProbs(logLikelihoods));
                        throw new RuntimeException("Invalid likelihoods computed: " + formatProbs(logLikelihoods));
                    }
                }
                else if (mGenotypingModel == 3)
                {
                    // Model 3 takes the winning path's probability as the gap between the two
                    // phred-converted scores, scaled by the mapping probability. Tied reads again
                    // add nothing.
                    double refBias = calculateJunctionRefBias(junction, record.getReadLength());
                    debug("JB " + sample + " " + String.format("%1.2f", refBias));

                    // Determine if more likely to be a 00 or 11 call
                    if (mismatchRef < mismatchAlt)
                    {
                        // Probability of homozygous ref is the probability of being misscored as ref. minus
                        //  the probability of being misscored as alt.
                        double pER = StrictMath.pow(10.0, -mismatchRef/10.0);
                        double pEA = StrictMath.pow(10.0, -mismatchAlt/10.0);
                        // Example: ZR 0 and ZA 10 give pER 1 and pEA 0.1. With MAPQ 30 this makes
                        // pHomRef = 0.999 * 0.9 = 0.8991 and pHomAlt = 0.1009.
                        double pHomRef = mapProb*(pER - pEA);
                        double pHomAlt = 1.0 - pHomRef;

                        double pHet = refBias*pHomRef;

                        debug("PA " + String.format("%1.3f", pHomAlt) + " PH " + String.format("%1.3f", pHet) +
                                " PR " + String.format("%1.3f", pHomRef) + " PE " + String.format("%1.3f", 1.0 - (pER - pEA)) +
                                " MP " + String.format("%1.3f", mapProb));

                        logLikelihoods[0] += StrictMath.log10(pHomAlt);
                        logLikelihoods[1] += StrictMath.log10(pHet);
                        logLikelihoods[2] += StrictMath.log10(pHomRef);
                        if (getDebug())
                        {
                            // Printed only in debug mode
                            debug("LL " + formatProbs(logLikelihoods));
                        }

                        ++srCounts[IDX_NREF];

                        if ( isJunctionMapping )
                        {
                            ++srCounts[IDX_NREF_UNMAPPED];
                        }
                        else if ( record.getReadUnmappedFlag() )
                        {
                            ++srCounts[IDX_NREF_MATE];
                        }
                        else
                        {
                            ++srCounts[IDX_NREF_MAPPED];
                        }
                    }
                    else if (mismatchAlt < mismatchRef)
                    {
                        // Probability of homozygous alt is the probability of being misscored as alt. minus
                        //  the probability of being misscored as ref.
                        double pER = StrictMath.pow(10.0, -mismatchRef/10.0);
                        double pEA = StrictMath.pow(10.0, -mismatchAlt/10.0);
                        // Mirror of the reference branch with the two scores swapped. pHet uses
                        // the alternate share 1 - refBias.
                        double pHomAlt = mapProb*(pEA - pER);
                        double pHomRef = 1.0 - pHomAlt;

                        double pHet = (1.0 - refBias)*pHomAlt;

                        debug("PA " + String.format("%1.3f", pHomAlt) + " PH " + String.format("%1.3f", pHet) +
                                " PR " + String.format("%1.3f", pHomRef) + " PE " + String.format("%1.3f", 1.0 - (pEA - pER)) +
                                " MP " + String.format("%1.3f", mapProb));

                        logLikelihoods[0] += StrictMath.log10(pHomAlt);
                        logLikelihoods[1] += StrictMath.log10(pHet);
                        logLikelihoods[2] += StrictMath.log10(pHomRef);
                        if (getDebug())
                        {
                            // Printed only in debug mode
                            debug("LL " + formatProbs(logLikelihoods));
                        }

                        ++srCounts[IDX_NALT];

                        if ( isJunctionMapping )
                        {
                            ++srCounts[IDX_NALT_UNMAPPED];
                        }
                        else if ( record.getReadUnmappedFlag() )
                        {
                            ++srCounts[IDX_NALT_MATE];
                        }
                        else
                        {
                            ++srCounts[IDX_NALT_MAPPED];
                        }
                    }
                }
                else
                {
                    // Reached only for a read that passed the filters, so an unknown model goes
                    // unnoticed for samples with no usable reads.
                    throw new RuntimeException("Unrecognized genotyping model: " + mGenotypingModel);
                }
            }
        }

        // A single-copy sample can only have 0 or 1 copies. The all-reference score from slot 2
        // becomes the one-copy score, and two copies are ruled out.
        if (ploidy == 1)
        {
            // Convert diploid likelihoods computed above to corresponding monoploid likelihoods
            logLikelihoods[1] = logLikelihoods[2];
            logLikelihoods[2] = Double.NEGATIVE_INFINITY;
        }
        debug("GP (pre-norm) " + sample + " " + formatProbs(logLikelihoods));

        // Normalization happens only here, after every read of every junction has been summed in
        // log space.
        GenotypingUtilities.normalizeLogs(logLikelihoods);
        debug("GP " + sample + " " + formatProbs(logLikelihoods));

        return logLikelihoods;
    }

    /*
     * Assemble list from split reads found in each BAM file for this sample
     */
    private List<SAMRecord> getSplitReadGenotypingReads(CNP cnp, String sample, JunctionRecord junction)
    {
        // The list is built fresh for each call, so reads are not shared between junctions or
        // samples.
        List<SAMRecord> splitReadList = new ArrayList<SAMRecord>();
        List<SAMLocation> bamFileList = getGenotypingContext().getDataSet().getInputFilesForSample(sample);
        for (SAMLocation bamFile : bamFileList)
        {
            // getSplitReads also copies these reads to the optional split read SAM output.
            splitReadList.addAll(getSplitReads(cnp, junction, sample, bamFile));
        }
        // Reads from the junction alignment BAM are not sent to the SAM output, unlike the input
        // file reads above.
        if (mJunctionReadBAMFile != null)
        {
            // Add all split reads from optional 'breakpoint junction alignment' BAM file
            splitReadList.addAll(getJunctionReads(cnp, junction, sample, mJunctionReadBAMFile));
        }
        return splitReadList;
    }

    /*
     * Calculate the relative bias in favor of the reference path based on
     * the length of sequence it contributes compared to the alternate path.
     */
    private double calculateJunctionRefBias(JunctionRecord junction, int readLength)
    {
        // Flank lengths are inclusive coordinate spans. Any junction sequence left over beyond
        // both flanks is counted as overlap, and it is negative when the flanks share bases.
        int junctionLength = junction.getJunctionSequence().length();
        int junctionLeftFlankLength = junction.getLeftEnd() - junction.getLeftStart() + 1;
        int junctionRightFlankLength = junction.getRightEnd() - junction.getRightStart() + 1;
        int junctionOverlap = junctionLength - (junctionLeftFlankLength + junctionRightFlankLength);
        // Number of reference bases lying strictly between the left flank end and the right flank
        // start.
        int referenceSeparation = junction.getRightStart() - junction.getLeftEnd() - 1;
        // Clamp lengths to the range [0, 2*readLength]
        int refBiasLength = StrictMath.max(0, StrictMath.min(2*readLength, readLength + referenceSeparation));
        // Example: read length 100, a 400-base junction with two 200-base flanks (overlap 0), left
        // end 1000 and right start 1501 (separation 500). This gives ref length min(200, 600) =
        // 200, alt length 100, and a bias of 200/300 = 0.667.
        int altBiasLength = StrictMath.max(0, StrictMath.min(2*readLength, readLength + junctionOverlap));

        // With both lengths zero the division below would be 0/0, so a full reference bias is
        // returned.
        if (refBiasLength == 0 && altBiasLength == 0)
        {
            // Neither path contributes any sequence
            return 1.0;
        }
        // A zero reference length with a positive alternate length throws instead of returning a
        // bias of 0.
        if (refBiasLength == 0)
            throw new RuntimeException("Invalid breakpoint junction: " + junction.format());

        return (double)refBiasLength/(refBiasLength + altBiasLength);
    }

    /**
     * Joins the values with commas, for example "-0.5,-1.0,-Infinity", and prints "NA" for a null
     * array.
     */
    private String formatProbs(double[] logLikelihoods)
    {
        if (logLikelihoods == null)
            return "NA";

        StringBuilder builder = new StringBuilder();
        for (int idx=0; idx < logLikelihoods.length; ++idx)
        {
            if (idx > 0)
                builder.append(',');
            builder.append(logLikelihoods[idx]);
        }
        return builder.toString();
    }

    /**
     * Applies the read filters in order. Any single failing rule rejects the read, and a read that
     * hits none is kept.
     */
    private boolean shouldUseRecord(JunctionRecord junction, SAMRecord record)
    {
        // The ZJ tag ties a read to the junction it was gathered for, so reads gathered for other
        // junctions are excluded here.
        if (!matchesJunction(record, junction))
        {
            return false;
        }

        boolean isJunctionMapping = !record.getReadUnmappedFlag() && record.getReferenceName().equals(junction.getJunctionId());
        boolean isReferenceMapping = !record.getReadUnmappedFlag() && !record.getReferenceName().equals(junction.getJunctionId());

        int mismatchAlt = record.getIntegerAttribute("ZA");
        int mismatchRef = record.getIntegerAttribute("ZR");

        // Low-MAPQ genome-mapped reads are dropped only when they do not favour the alternate
        // path. An alternate-favouring read keeps any MAPQ above 0.
        if ((mMinimumMappingQuality != null) && (!record.getReadUnmappedFlag()) && (isReferenceMapping) && (mismatchRef <= mismatchAlt) && (record.getMappingQuality() < mMinimumMappingQuality))
        {
            return false;
        }
        // MAPQ 0 genome-mapped reads are always dropped, whatever their scores, which keeps a zero
        // mapping probability out of the logs.
        if ((! record.getReadUnmappedFlag()) && (isReferenceMapping) && (record.getMappingQuality() == 0))
        {
            return false;
        }

        // The alternate-score cap applies only to reads that were unmapped or aligned to the
        // junction sequence.
        if (mMaximumAlternateAlleleScore != null)
        {
            if ((record.getReadUnmappedFlag()) && (mismatchAlt >= mMaximumAlternateAlleleScore))
                return false;
            if ((isJunctionMapping) && (! record.getReadUnmappedFlag()) && (mismatchAlt >= mMaximumAlternateAlleleScore))
                return false;
        }
        // Optional split read fragment validation
        if (record.getReadPairedFlag() && (mismatchAlt < mismatchRef))
        {
            // ZI is the insert size implied by the alternate allele. Its sign is discarded, and
            // without the tag this check is skipped.
            Integer altAlleleInsertSize = record.getIntegerAttribute("ZI");
            if (altAlleleInsertSize != null)
            {
                int insertSize = StrictMath.abs(altAlleleInsertSize);
                // An implied insert size of zero always rejects the read.
                if (insertSize == 0)
                    return false;

                // A null radius, when no insert size data was loaded or the read group has no
                // entry, means no upper limit applies.
                Integer radius = getInsertSizeRadius(record);
                if (radius != null && (insertSize > radius))
                    return false;
            }
        }

        return true;
    }

    /**
     * Compares the string ZJ tag with the junction id. A read with no ZJ tag never matches.
     */
    private boolean matchesJunction(SAMRecord record, JunctionRecord junction)
    {
        String junctionId = (String) record.getAttribute("ZJ");
        if (junctionId != null && junctionId.equals(junction.getJunctionId()))
        {
            return true;
        }
        return false;
    }

    private List<SAMRecord> getSplitReads(CNP cnp, JunctionRecord junction, String sample, SAMLocation bamFile)
    {
        // The mapper returns the reads for this junction from one input file and sample.
        List<SAMRecord> splitReads = mSplitReadMapper.getSplitReads(junction, bamFile, sample);

        // Every read returned here is written, before any ZJ match or filter is applied.
        writeSplitReads(cnp, splitReads, bamFile);

        return splitReads;
    }

    private List<SAMRecord> getJunctionReads(CNP cnp, JunctionRecord junction, String sample, File bamFile)
    {
        return mSplitReadMapper.getJunctionReads(junction, bamFile, sample);
    }

    /**
     * Returns null when no insert size distributions were loaded. Otherwise the lookup key is the
     * read's read group path from the metadata.
     */
    private Integer getInsertSizeRadius(SAMRecord record)
    {
        if (mInsertSizeRadiusMap == null)
            return null;
        ReadGroupPath readGroupPath = getGenotypingContext().getMetaData().getInsertSizeKey(record);
        return mInsertSizeRadiusMap.get(readGroupPath);
    }

    private double logAverage(double ll1, double ll2)
    {
        double l1 = StrictMath.pow(10.0, ll1);
        double l2 = StrictMath.pow(10.0, ll2);
        return StrictMath.log10((l1 + l2)/2);
    }

    /**
     * Does nothing unless the SAM output was enabled in init.
     */
    private void writeSplitReads(CNP cnp, List<SAMRecord> splitReads, SAMLocation sourceFile)
    {
        if (mSplitReadSAMFileWriter != null)
        {
            for (SAMRecord record : splitReads)
            {
                mSplitReadSAMFileWriter.addAlignment(rehomeSAMRecord(record, sourceFile));
            }
        }
    }

    /**
     * The record is changed in place and returned, so the caller's copy carries the new read group
     * id too.
     */
    private SAMRecord rehomeSAMRecord(SAMRecord record, SAMLocation sourceFile)
    {
        String readGroupId = SAMUtils.getReadGroupId(record);
        // Expects mReadGroupIdMap to have an entry for every source file; a missing entry fails
        // here. An unmapped read group id leaves the record unchanged.
        String newReadGroupId = mReadGroupIdMap.get(sourceFile).get(readGroupId);
        if (newReadGroupId != null && !newReadGroupId.equals(readGroupId))
        {
            SAMUtils.setReadGroupId(record, newReadGroupId);
        }
        return record;
    }

    private void writeSplitReadInfoFileHeader()
    {
        if (mSplitReadInfoFileWriter == null)
            return;

        // The column order must match the fields appended in writeSplitReadInfo.
        mSplitReadInfoFileWriter.println("READNAME\tSAMPLE\tSOURCE\tCHR\tSTART\tEND\tMAPQ\tZR\tZA");
        mSplitReadInfoFileWriter.flush();
    }

    /**
     * Writes one tab-separated line per read and prints NA for any missing value.
     */
    private void writeSplitReadInfo(SAMRecord record, String sample, JunctionRecord junction)
    {
        if (mSplitReadInfoFileWriter == null)
            return;

        boolean isReferenceMapping = !record.getReadUnmappedFlag() && !record.getReferenceName().equals(junction.getJunctionId());
        boolean isJunctionMapping = !record.getReadUnmappedFlag() && record.getReferenceName().equals(junction.getJunctionId());

        // The source code is R for genome-mapped reads, A for junction-mapped reads and U for
        // unmapped reads.
        String sourceCode = "U";
        if (isReferenceMapping)
        {
            sourceCode = "R";
        }
        else if (isJunctionMapping)
        {
            sourceCode = "A";
        }

        String chr = null;
        Integer start = null;
        Integer end = null;
        // A junction-mapped read gets a chromosome only when both junction sides lie on the same
        // sequence. Otherwise the column reads NA.
        if (isJunctionMapping)
        {
            if (junction.getLeftSequenceName().equals(junction.getRightSequenceName()))
            {
                chr = junction.getLeftSequenceName();
            }
        }
        else
        {
            chr = record.getReferenceName();
        }
        // Reads not aligned to the genome take their coordinates from the ZS and ZE tags, and
        // either may be absent and print as NA.
        if (isReferenceMapping)
        {
            start = record.getAlignmentStart();
            end = record.getAlignmentEnd();
        }
        else
        {
            start = record.getIntegerAttribute("ZS");
            end = record.getIntegerAttribute("ZE");
        }
        Integer mapQ = null;
        // Junction-mapped reads have no meaningful genome MAPQ, so the column is NA for them.
        if (!isJunctionMapping)
        {
            mapQ = record.getMappingQuality();
        }
        // Read as plain attributes here, so a missing ZR or ZA prints NA instead of failing.
        Integer mismatchRef = (Integer) record.getAttribute("ZR");
        Integer mismatchAlt = (Integer) record.getAttribute("ZA");

        StringBuilder builder = new StringBuilder();
        builder.append(record.getReadName()).append('\t');
        builder.append(sample == null ? "NA" : sample).append('\t');
        builder.append(sourceCode).append('\t');
        builder.append(chr == null ? "NA" : chr).append('\t');
        builder.append(start == null ? "NA" : start).append('\t');
        builder.append(end == null ? "NA" : end).append('\t');
        builder.append(mapQ == null ? "NA" : mapQ).append('\t');
        builder.append(mismatchRef == null ? "NA" : mismatchRef).append('\t');
        builder.append(mismatchAlt == null ? "NA" : mismatchAlt);
        // Flushed after each line, so the file is complete up to the last read written even if the
        // run stops early.
        mSplitReadInfoFileWriter.println(builder.toString());
        mSplitReadInfoFileWriter.flush();
    }

    /*
     * Initializes the module prior to genotyping
     */
    @Override
    protected void init()
    {
        if (mInitialized)
            return;

        try
        {
            // Each optional parameter overrides its field default only when present.
            ParameterBundle params = getParameters();

            // Validate reference sequence input
            if (getGenotypingContext().getReferenceSequenceFile()  == null)
                throw new RuntimeException("No reference sequence file supplied");

            // Null when the parameter is absent, which turns off the extra junction read source.
            mJunctionReadBAMFile = params.getFileParameter("input.breakpointJunctionAlignments");

            // Passed to the mapper below, so reads from these read groups are handled by the
            // mapper's exclusion setting.
            Set<String> excludedReadGroups = getGenotypingContext().getMetaData().getExcludedReadGroups();

            // Without insert size distributions the map stays null and the insert-size radius
            // check in shouldUseRecord is skipped.
            if (getGenotypingContext().getInsertSizeDistributionMap() != null)
                mInsertSizeRadiusMap = initInsertRadiusMap(getGenotypingContext().getInsertSizeDistributionMap());

            if (params.getIntegerParameter("split.genotypingModel") != null)
                mGenotypingModel = params.getIntegerParameter("split.genotypingModel");

            if (params.getIntegerParameter("split.unmappedReadMappingQuality") != null)
                mUnmappedReadMappingQuality = params.getIntegerParameter("split.unmappedReadMappingQuality");
            if (params.getIntegerParameter("split.minimumMappingQuality") != null)
                mMinimumMappingQuality = params.getIntegerParameter("split.minimumMappingQuality");
            if (params.getIntegerParameter("split.maximumAlternateAlleleScore") != null)
                mMaximumAlternateAlleleScore = params.getIntegerParameter("split.maximumAlternateAlleleScore");

            // A missing boolean parameter counts as false for all three switches.
            mIgnoreReferenceMatches = defaultToFalse(params.getBooleanParameter("split.ignoreReferenceMatches"));
            boolean writeSplitReads = defaultToFalse(params.getBooleanParameter("split.writeSplitReads"));
            if (writeSplitReads)
            {
                SAMFileHeader samHeader = getGenotypingContext().getDataSet().getMergedSAMFileHeader();
                // Set together with the SAM writer because rehomeSAMRecord needs it whenever that
                // writer exists.
                mReadGroupIdMap = getGenotypingContext().getDataSet().getReadGroupIdMap();
                SAMFileWriterFactory factory = new SAMFileWriterFactory();
                // The output uses the merged header of the data set, which is why read group ids
                // are remapped when reads are written.
                mSplitReadSAMFileWriter = factory.makeSAMWriter(samHeader, false, generateRunFile(".genotypes.sr.sam"));
            }
            boolean writeSplitReadInfoFile = defaultToFalse(params.getBooleanParameter("split.writeSplitReadInfoFile"));
            if (writeSplitReadInfoFile)
            {
                // The header line is written as soon as the file is opened, before any read lines.
                mSplitReadInfoFileWriter = new ErrorCheckingPrintWriter(new FileWriter(generateRunFile(".genotypes.srinfo.dat")));
                writeSplitReadInfoFileHeader();
            }
            SplitReadMapper mapper = new SplitReadMapper();
            mapper.setDebug(getDebug());
            // Copies the flag at this point, which is why setAlignUnmappedMates must come first.
            mapper.setAlignUnmappedMates(mAlignUnmappedMates);
            mapper.setDataSet(getGenotypingContext().getDataSet());
            mapper.setReferenceSequenceFile(getGenotypingContext().getReferenceSequenceFile());
            if (params.getIntegerParameter("split.mateWindowSize") != null)
                mapper.setMateWindowSize(params.getIntegerParameter("split.mateWindowSize"));
            mapper.setExcludedReadGroups(excludedReadGroups);
            // Assigned last, so a failure above leaves the mapper field null.
            mSplitReadMapper = mapper;
        }
        catch (IOException exc)
        {
            // The IOException from opening the info file is rethrown unchecked with its message
            // and cause kept.
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * Wraps the distributions in an InsertRadiusMap with the fixed radius from mInsertSizeRadius.
     */
    private Map<ReadGroupPath,Integer> initInsertRadiusMap(Map<ReadGroupPath,EmpiricalInsertSizeDistribution> eisdMap)
    {
        return new InsertRadiusMap(eisdMap, mInsertSizeRadius);
    }

    /*
     * Closes the module
     */
    @Override
    protected void close()
    {
        // Only the writers opened in init are closed here; the mapper is left as it is.
        if (mSplitReadSAMFileWriter != null)
        {
            mSplitReadSAMFileWriter.close();
        }
        if (mSplitReadInfoFileWriter != null)
        {
            mSplitReadInfoFileWriter.close();
        }
    }
}
