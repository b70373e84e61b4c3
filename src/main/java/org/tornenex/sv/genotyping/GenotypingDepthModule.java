/*
 * Genotypes one copy-number site at a time from read depth. For each site it counts reads per
 * sample over the site's depth interval or intervals, and computes each sample's expected count:
 * GC-corrected when a read depth algorithm is configured, otherwise fragments-per-base times
 * effective length. It then fits or takes a Gaussian or Poisson mixture over copy-number clusters
 * and turns each sample's depth into per-cluster log10 likelihoods. init() builds the counting,
 * masking and depth helpers from parameters, and close() releases the cache and output writers.
 * Local genome masks are computed per site and cached on the CNP as attributes. Optional modes
 * replay read counts from a run file, or write counts, expected counts, model inputs and fitted
 * models as tab-separated files.
 */
package org.tornenex.sv.genotyping;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.tornenex.sv.breakpoint.JunctionFormatter;
import org.tornenex.sv.breakpoint.JunctionRecord;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.common.ReadCountAlgorithm;
import org.tornenex.sv.common.ReadCountCache;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.mask.GenomeMaskAlgorithm;
import org.tornenex.sv.mask.GenomeMaskBitMask;
import org.tornenex.sv.mask.GenomeMaskCompositeMask;
import org.tornenex.sv.mask.GenomeMaskIntervalMode;
import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.metadata.gc.GCProfile;
import org.tornenex.sv.metadata.gc.GCProfileMapLoader;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.isize.EmpiricalInsertSizeDistribution;
import org.tornenex.sv.metadata.isize.InsertRadiusMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.stats.NormalDistribution;
import org.tornenex.sv.stats.PoissonDistribution;
import org.tornenex.sv.stats.RunningMean;
import org.tornenex.sv.util.ArrayUtilities;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.CollectionUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.GenomeIntervalComparator;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.RUtilities;
import org.tornenex.sv.util.fasta.IndexedFastaFile;
import org.tornenex.sv.util.gc.GCSlidingWindowCounter;
import org.tornenex.sv.util.io.ErrorCheckingPrintStream;
import org.tornenex.sv.util.io.ErrorCheckingPrintWriter;

public class GenotypingDepthModule extends GenotypingModule {
    /**
     * Site attribute naming a precomputed mask file; computeLocalGenomeMask opens it for MXDUP and
     * MXINC modes instead of generating a mask, and because the lookup goes through
     * getCnpAttribute it may come from the CNP or its VariantContext.
     */
    private static final String GENOME_MASK_ATTR_KEY = "DUPMASK";
    private static final String GENOME_MASK_INMEMORY_ATTR_KEY = "#LocalGenomeMask";

    // Actual module state:
    private boolean mWriteModelInputs = false;
    /**
     * Only consulted in init, where it lets the module start without a fragments-per-base map in
     * the metadata.
     */
    private boolean mExomeMode = false;
    /**
     * When true, genotypeCnp attaches the raw read-count and expected-count maps to every result
     * it returns, including sites that get a model.
     */
    private boolean mReturnReadCounts = false;
    /**
     * Set in init from depth.emitFractionalCopyNumber, defaulting to true; enables the per-sample
     * CNF attribute in genotypeCnp.
     */
    private boolean mEmitFractionalCopyNumber = false;
    /**
     * Turned on as a side effect of createGCProfileMap when either GC bias threshold parameter is
     * present; computePerSampleMasks also needs mReadDepthAlgorithm, so the flag alone does
     * nothing without GC normalization.
     */
    private boolean mComputePerSampleMasks = false;
    /**
     * Selects the R script fit in computeMixtureModel; ignored when mCompareEMAlgorithms is set,
     * because that branch is tested first.
     */
    private boolean mUseExternalEMAlgorithm = false;
    /**
     * When true, both EM implementations run for every site and any disagreement aborts genotyping
     * with an exception.
     */
    private boolean mCompareEMAlgorithms = false;
    /**
     * Boxed so that null means no global setting; getUseM2Augmentation then falls back to the
     * per-site GSDEPTHAUGMENTATION attribute, while a non-null value overrides every site.
     */
    private Boolean mUseM2Augmentation = null;
    /**
     * Fixed cluster count for CNV sites; when null, computeExcessCopyNumberClusters derives the
     * count from the observed depth ratios.
     */
    private Integer mExcessCopyNumberClusters = null;
    /**
     * Sites whose effective length is below this value get no model and no likelihoods; null
     * disables the check, but a zero effective length is always skipped.
     */
    private Integer mEffectiveLengthThreshold = null;
    /**
     * Global p-value used to derive a parity threshold; a site's GSPARITYPVALUE attribute takes
     * precedence over it in getParityPValueThreshold.
     */
    private Double mParityPValueThreshold = null;
    /**
     * Fixed parity threshold used when no p-value applies; it is also the only parity setting
     * passed to the external R script.
     */
    private Double mParityCorrectionThreshold = null;
    /**
     * Model name set in init, defaulting to GMM; classifySamples matches it exactly (GMM, PMM,
     * GMMNORM), while the external fit only checks its prefix.
     */
    private String mMixtureModel = null;
    /**
     * Per-sample fragments per base, multiplied by effective length in getExpectedCountsOld when
     * GC normalization is off.
     */
    private Map<String,Double> mSampleFragmentsPerBaseMap = null;
    private GenderMap mGenderMap = null;
    /**
     * Counts reference reads for NONE and M1 modes; its genome mask is overwritten per sample by
     * computeReadCountsFromBamFiles, so the mask set in createReadCountAlgorithm does not persist
     * across calls.
     */
    private ReadCountAlgorithm mRefReadCountAlgorithm = null;
    /**
     * Counter for the M2 and MX mask modes, configured in init with minimum mapping quality 0 so
     * reads in duplicated sequence are kept and only the local mask excludes bases.
     */
    private ReadCountAlgorithm mRefReadCountAlgorithmM2 = null;
    /**
     * Counter for insertion alleles, reading the alternate-allele input files with the alt allele
     * mask.
     */
    private ReadCountAlgorithm mAltReadCountAlgorithm = null;
    /**
     * When present, read counts come from this cache instead of the BAM files; close() releases
     * it.
     */
    private ReadCountCache mReadCountCache = null;
    /**
     * Non-null only when depth.useGCNormalization is true; it gates GC-based expected counts, M2
     * augmentation and per-sample masks.
     */
    private ReadDepthAlgorithm mReadDepthAlgorithm = null;
    /**
     * Shared instance; computeLocalGenomeMask reconfigures its multiplicity, interval list and
     * interval mode before each generation, so each mask request depends on those settings being
     * set just before use.
     */
    private GenomeMaskAlgorithm mGenomeMaskAlgorithm = null;

    // Model bypass modes:
    private BufferedReader mReadCountFileReader = null;
    /**
     * Sample columns taken lazily by loadReadCounts from the first non-comment line of the replay
     * file.
     */
    private String[] mReadCountFileSamples = null;
    /**
     * Writer for the read-count run file; never open at the same time as mReadCountFileReader,
     * because init picks one of the two.
     */
    private ErrorCheckingPrintWriter mReadCountFileWriter = null;
    /**
     * Writer for per-site expected counts; rows are written by getCnpExpectedCounts for every site
     * processed.
     */
    private ErrorCheckingPrintWriter mExpectedCountFileWriter = null;
    /**
     * Writer for fitted model parameters, one row per site, including an NA row for sites without
     * a model.
     */
    private ErrorCheckingPrintWriter mModelFileWriter = null;
    /**
     * Directory for per-site BED files listing unmasked bases; null disables writing them.
     */
    private File mWriteGenomeMaskFilesDirectory = null;

    // External algorithm state:
    private String mRScript = null;

    protected GenotypingDepthModule() {
    }

    void setExomeMode(boolean value) {
        mExomeMode = value;
    }

    void setReturnReadCounts(boolean value) {
        mReturnReadCounts = value;
    }

    /**
     * Runs the per-site pipeline: read counts first, then expected counts, an effective-length
     * gate, a model taken from GSMM or fitted, two classifications (with and without
     * cluster-weight priors), and finally the record attributes. Read counts are obtained before
     * expected counts so the replay and record files stay in site order.
     */
    @Override
    protected GenotypingDepthResult genotypeCnp(CNP cnp) {
        verbose("GenotypingDepthModule processing site " + cnp.getCnpId() + " ...");

        // Search the depth interval for read depth:
        Map<String,Number> readCountMap = getCnpReadCounts(cnp);
        // getCnpExpectedCounts also appends the row to the expected-count file when that output is
        // enabled, so this runs even for sites skipped below.
        verbose("Computing expected counts ...");
        Map<String,Number> expectedCountMap = getCnpExpectedCounts(cnp);
        verbose("Computing expected counts done.");
        if (mWriteModelInputs) {
            writeModelInputs(cnp, readCountMap, expectedCountMap);
        }
        // Classify the sample to each depth cluster:
        verbose("Computing effective length ...");
        // For M2-augmented reference sites this call also stores GSELENGTHM1, GSELENGTHM2INT and
        // GSELENGTHM2EXT on the CNP as a side effect.
        int effectiveLength = getEffectiveLength(cnp);
        // For example, with a threshold of 100 and an effective length of 80, the site gets a
        // result with null likelihoods and no model, and the model file still receives a row of NA
        // values for it.
        if (effectiveLength == 0 || (mEffectiveLengthThreshold != null && effectiveLength < mEffectiveLengthThreshold)) {
            writeMixtureModel(cnp, null, effectiveLength);
            GenotypingDepthResult result = new GenotypingDepthResult(cnp, null, null, null);
            result.setAttribute("GSELENGTH", effectiveLength);
            return result;
        }
        // A GSMM attribute supplies a fixed model and skips fitting; null comes back when there is
        // no attribute or when the cluster count is zero.
        MixtureModel model = getSpecifiedMixtureModel(cnp, readCountMap, expectedCountMap);
        verbose("specifiedMixtureModel=" + model);
        if (model == null) {
            verbose("Computing mixture model for " + cnp.getCnpId() + " ...");
            // The fit may itself return null, for an empty read-count map or a NULL reply from the
            // R script, in which case no likelihoods are computed below.
            model = computeMixtureModel(cnp, readCountMap, expectedCountMap);
            verbose("Mixture model computation done.");
        }
        writeMixtureModel(cnp, model, effectiveLength);
        Map<String,double[]> logLikelihoods = null;
        Map<String,double[]> logLikelihoodsNoPrior = null;
        if (model != null) {
            // The first call multiplies each cluster density by the model's cluster weight; the
            // second uses the raw densities, except in GMMNORM mode, which always applies the
            // weights.
            logLikelihoods = classifySamples(cnp, model, readCountMap, expectedCountMap, true);
            logLikelihoodsNoPrior = classifySamples(cnp, model, readCountMap, expectedCountMap, false);
        }
        GenotypingDepthResult result = new GenotypingDepthResult(cnp, logLikelihoods, logLikelihoodsNoPrior, model);

        // Set CNP record attributes:
        result.setAttribute("GSELENGTH", effectiveLength);
        if (model != null) {
            // GSM1 is the mean of cluster index 1 to four decimals, GSM2 the variances of clusters
            // 0 and 1, and GSGMMWEIGHTS every cluster weight.
            result.setAttribute("GSM1", formatGMMMean(model.getClusterMeans()));
            result.setAttribute("GSM2", formatGMMVariances(model.getClusterVariances()));
            result.setAttribute("GSGMMWEIGHTS", formatGMMWeights(model.getClusterWeights()));
        }
        // GSEXPMEAN is the mean of the non-NaN expected counts over the site's depth samples, so
        // filtered samples do not contribute.
        result.setAttribute("GSEXPMEAN", formatDouble(computeExpectedMean(expectedCountMap, getDepthSampleList(cnp)), "%.4f"));
        if (mReturnReadCounts) {
            result.setReadCountMap(readCountMap);
            result.setExpectedCountMap(expectedCountMap);
        }
        // CNF is emitted for every depth sample and becomes NA whenever
        // computeFractionalCopyNumber yields NaN, including sites with no model.
        if (mEmitFractionalCopyNumber) {
            List<String> sampleList = getDepthSampleList(cnp);
            for (String sample : sampleList) {
                double cnf = computeFractionalCopyNumber(sample, readCountMap, expectedCountMap, model);
                result.setSampleAttribute(sample, "CNF", formatDouble(cnf, "%1.4f"));
            }
        }
        return result;
    }

    /**
     * Divides the sample's observed/expected ratio by the mean of cluster index 1. For example,
     * 150 reads against 100 expected gives a ratio of 1.5; with a cluster-1 mean of 0.5 the result
     * is 3.0. Missing counts become NaN through convertToDouble.
     */
    private double computeFractionalCopyNumber(String sample, Map<String,Number> readCountMap,
            Map<String,Number> expectedCountMap, MixtureModel model) {
        // Compute coverage:
        double observed = convertToDouble(readCountMap.get(sample));
        double expected = convertToDouble(expectedCountMap.get(sample));
        double coverage = observed / expected;
        // 0/0 gives NaN and a positive count over zero expected gives positive infinity; both are
        // reported as NaN rather than as a copy number.
        if (Double.isNaN(coverage) || coverage == Double.POSITIVE_INFINITY) {
            return Double.NaN;
        }
        // At least two clusters are needed because index 1 is read below.
        if (model == null || model.getClusterCount() < 2) {
            return Double.NaN;
        }
        double m1 = model.getClusterMeans()[1];
        return coverage / m1;
    }

    /**
     * Replay mode returns counts from the file without computing anything; otherwise the computed
     * counts are recorded when a writer is open. init never opens both, so a replayed file is not
     * rewritten.
     */
    private Map<String,Number> getCnpReadCounts(CNP cnp) {
        if (mReadCountFileReader != null) {
            return loadReadCounts(cnp);
        }
        Map<String,Number> readCountMap = getReadCounts(cnp);
        if (mReadCountFileWriter != null) {
            writeReadCounts(cnp, readCountMap);
        }
        return readCountMap;
    }

    /*
     * This method should be overridden by extended modules that use external read count data.
     */
    protected Map<String,Number> getReadCounts(CNP cnp) {
        // Insertion sites count reads from the alternate-allele inputs over the inserted sequence;
        // every other site counts reference reads.
        Map<String,Number> readCountMap = null;
        if (isInsertion(cnp)) {
            readCountMap = computeAltReadCounts(cnp);
        } else {
            readCountMap = computeRefReadCounts(cnp);
        }
        return readCountMap;
    }

    /**
     * Counts reference reads over the site's intervals. With a single interval and M2
     * augmentation, the M2INT counts are added in full and the M2EXT counts only as an excess of
     * max(0, 2*observed - 2*expected). For example, a base of 100, M2INT of 20, and M2EXT observed
     * 30 against expected 25 gives 100 + 20 + max(0, 60 - 50) = 130.
     */
    private Map<String,Number> computeRefReadCounts(CNP cnp) {
        Map<String,Number> readCountMap = null;
        List<GenomeInterval> intervalList = getRefDepthIntervals(cnp);
        List<String> sampleList = getDepthSampleList(cnp);
        String maskMode = getDefaultMaskMode(cnp);
        // The multiplicity is the primary depth interval plus any DUPINTERVALS entries, so more
        // than one interval means explicit duplications.
        int multiplicity = intervalList.size();

        if (multiplicity == 1) {
            readCountMap = computeRefReadCounts(cnp, maskMode, sampleList, intervalList);
            // After augmentation the map values become Double rather than Long, which is why
            // convertToInt rounds fractional counts for the Poisson model.
            if (getUseM2Augmentation(cnp)) {
                // Add the M2INT counts in full and the M2EXT counts as a bias-corrected excess over expected.
                if (mReadDepthAlgorithm == null) {
                    // The M2EXT correction needs GC-based expected depth, so augmentation without
                    // a read depth algorithm stops here.
                    throw new RuntimeException("M2 augmentation is not supported without enabling GC bias correction");
                }
                Map<String,Number> readCountMapM2Int = computeRefReadCounts(cnp, "M2INT", sampleList, intervalList);
                Map<String,Number> readCountMapM2Ext = computeRefReadCounts(cnp, "M2EXT", sampleList, intervalList);
                addFractionalCounts(readCountMap, readCountMapM2Int, 1.0);
                // Attach a corrected value instead of raw value.
                GenomeInterval intervalM2 = getDepthInterval(cnp);
                // When the site has no depth interval, only the M2INT counts have been added and
                // the M2EXT excess is skipped.
                if (intervalM2 != null) {
                    GenomeMask maskM2Ext = getLocalGenomeMask(cnp, "M2EXT");
                    Map<String,Number> expectedCountMapM2Ext = mReadDepthAlgorithm.getExpectedDepth(intervalM2, sampleList, maskM2Ext);
                    addBiasedCounts(readCountMap, readCountMapM2Ext, expectedCountMapM2Ext, 2.0, 2.0);
                }
            }

        } else {
            // Multiple intervals are counted together, summing each sample's reads across all of
            // them under the mode's mask (MXDUP unless GSMASKMODE says otherwise).
            readCountMap = computeRefReadCounts(cnp, maskMode, sampleList, intervalList);
        }
        return readCountMap;
    }

    /**
     * Maps the mask mode to a counter and a base mask: NONE uses no mask, M1 uses the global
     * genome mask, and M2INT, M2EXT, MXDUP and MXINC use the mapping-quality-0 counter with a
     * local mask. Any GSEXTRAMASK is then layered on top before reads are counted from the cache
     * or the BAM files.
     */
    private Map<String,Number> computeRefReadCounts(CNP cnp, String maskMode, List<String> sampleList, List<GenomeInterval> intervalList) {
        // Determine the local genome mask to use, based on the mask mode.
        // Note that this does not include any additional custom masks
        // specified for the site (GSEXTRAMASK attribute).
        ReadCountAlgorithm rcAlgorithm = null;
        GenomeMask genomeMask = null;
        if (maskMode.equals("NONE")) {
            rcAlgorithm = mRefReadCountAlgorithm;
        } else if (maskMode.equals("M1")) {
            rcAlgorithm = mRefReadCountAlgorithm;
            genomeMask = getGenomeMask();
        } else if (maskMode.equals("M2INT") || maskMode.equals("M2EXT") || maskMode.equals("MXDUP") || maskMode.equals("MXINC")) {
            rcAlgorithm = mRefReadCountAlgorithmM2;
            genomeMask = getLocalGenomeMask(cnp, maskMode);
        } else {
            // GSMASKMODE values are checked in getDefaultMaskMode, so this is reached only by an
            // internal caller passing an unexpected mode.
            throw new RuntimeException("Unrecognized mask mode: " + maskMode);
        }
        GenomeMask extraMask = getCnpExtraMask(cnp);
        // With only one of the two masks present, that mask is used as is; a composite is built
        // only when both exist.
        genomeMask = makeCompositeMask(genomeMask, extraMask);
        // Optionally write the genome mask for the site to a bed file.
        if (mWriteGenomeMaskFilesDirectory != null) {
            // For site X the file is X_M2INT.bed or X_M2EXT.bed for M2 modes; otherwise the suffix
            // is M plus the interval count, for example X_M1.bed for one interval or X_M3.bed for
            // three.
            String maskName = cnp.getCnpId() + (maskMode.startsWith("M2") ? "_" + maskMode : "_M" + intervalList.size());
            File maskFile = new File(mWriteGenomeMaskFilesDirectory, maskName + ".bed");
            writeGenomeMaskBedFile(genomeMask, maskFile, intervalList);
        }

        // Count the reads:
        Map<String,GenomeMask> perSampleMasks = computePerSampleMasks(sampleList, intervalList, genomeMask);
        Map<String,Number> rcMap = null;
        if (mReadCountCache != null) {
            Set<String> sampleSet = new HashSet<String>(sampleList);
            // The cache takes a set of samples, so the order of its returned map is up to the
            // cache rather than the sample list.
            rcMap = mReadCountCache.getReadCounts(intervalList, sampleSet,
                    rcAlgorithm, genomeMask, perSampleMasks);
        } else {
            rcMap = computeReadCountsFromBamFiles(sampleList, intervalList, rcAlgorithm, genomeMask, perSampleMasks);
        }
        // The extra mask is opened freshly by getCnpExtraMask on each call and is closed once
        // counting is done; local masks cached on the CNP stay open for later calls.
        if (extraMask != null) {
            extraMask.close();
        }
        return rcMap;
    }

    /**
     * Either argument may be null; a composite is created only when both are present, so the
     * result is null only when both are.
     */
    private GenomeMask makeCompositeMask(GenomeMask mask1, GenomeMask mask2) {
        if (mask1 == null) {
            return mask2;
        }
        if (mask2 == null) {
            return mask1;
        }
        return new GenomeMaskCompositeMask(Arrays.asList(mask1, mask2));
    }

    /**
     * GSMASKMODE may choose M1, MXDUP, MXINC or NONE; the M2 modes are rejected because they are
     * applied only internally by augmentation. Without the attribute the mode follows the interval
     * count: MXDUP for explicit duplications, otherwise M1, including sites with no interval at
     * all.
     */
    private String getDefaultMaskMode(CNP cnp) {
        // Determine the genome mask mode to apply to a site.
        // Allow for the possibility of a custom mode specified as a site attribute.
        String maskMode = (String)getCnpAttribute(cnp, "GSMASKMODE");
        if (maskMode != null) {
            // Make sure the value is a recognized mode:
            if (maskMode.equals("M1") || maskMode.equals("MXDUP") || maskMode.equals("MXINC") || maskMode.equals("NONE")) {
                // Mode is OK.
            } else {
                throw new RuntimeException("Unrecognized GSMASKMODE value: " + maskMode);
            }
            debug("Using custom mask mode " + maskMode + " for site " + cnp.getCnpId());
            return maskMode;
        }
        // Determine the genome mask mode based on the explicit duplication intervals.
        List<GenomeInterval> intervalList = getRefDepthIntervals(cnp);
        if (intervalList != null && intervalList.size() > 1) {
            // If multiple depth intervals have been specified,
            // apply the genome mask in "internal" mode;
            // the caller is responsible for applying any
            // additional desired masks.
            return "MXDUP";
        }
        return "M1";
    }

    /**
     * A new mask is opened on every call, so each caller closes the returned mask once it is done
     * with it.
     */
    private GenomeMask getCnpExtraMask(CNP cnp) {
        // If site has custom GSEXTRAMASK attribute, then we need to
        // apply the specified mask *in addition to* any other masking
        // specified by the mask mode.
        Object attrvalue = getCnpAttribute(cnp, "GSEXTRAMASK");
        if (attrvalue == null) {
            return null;
        }
        return openGenomeMask(attrvalue.toString());
    }

    /**
     * The mask file is opened against the context's reference sequence, with the path taken as
     * given.
     */
    private GenomeMask openGenomeMask(String maskFile) {
       return GenomeMask.open(new File(maskFile), getGenotypingContext().getReferenceSequenceFile());
    }

    /**
     * Builds one bitmask per sample over the sorted intervals. A base is set when the shared mask
     * already masks it, or when any of the sample's GC profiles returns NaN for the GC fraction of
     * the window at that base. All of a sample's profiles must share a window size.
     */
    private Map<String,GenomeMask> computePerSampleMasks(List<String> sampleList, List<GenomeInterval> intervalList, GenomeMask genomeMask) {
        if (mReadDepthAlgorithm == null || !mComputePerSampleMasks) {
            return null;
        }
        // Compute per-sample masks from full refpath GC profiles.
        Map<ReadGroupPath,GCProfile> profileMap = mReadDepthAlgorithm.getGCProfileMap();
        if (profileMap == null) {
            return null;
        }
        // Sorting also rejects overlapping intervals, and the bitsets below are built in this
        // sorted order so they line up with the list passed to GenomeMaskBitMask.
        intervalList = sortMaskIntervals(intervalList);
        // This converts the SAMPLE->REFPATH map to a SAMPLE->{REFPATH} map.
        Map<String,List<ReadGroupPath>> samplePathMap = new HashMap<String,List<ReadGroupPath>>();
        for (Map.Entry<ReadGroupPath,GCProfile> entry : profileMap.entrySet()) {
            ReadGroupPath path = entry.getKey();
            String sample = path.getSampleId();
            List<ReadGroupPath> pathList = samplePathMap.get(sample);
            if (pathList == null) {
                pathList = new ArrayList<ReadGroupPath>();
                samplePathMap.put(sample, pathList);
            }
            pathList.add(path);
        }

        IndexedFastaFile referenceFile = getGenotypingContext().getReferenceSequenceFile();
        Map<String,GenomeMask> result = new HashMap<String,GenomeMask>();
        // For each sample, build a combined genome mask using the GC profiles
        // for all availble refpaths:
        for (String sample : sampleList) {
            List<BitSet> bitSetList = new ArrayList<BitSet>();
            List<GCProfile> profileList = new ArrayList<GCProfile>();
            List<ReadGroupPath> pathList = samplePathMap.get(sample);
            if (pathList == null) {
                // Every depth sample needs at least one read group path in the profile map,
                // otherwise the site fails.
                throw new RuntimeException("No GC profile information found for sample: " + sample);
            }
            // Stays 0 if every profile for the sample is null; the window then has size 0 and
            // halfWidth is 0.
            int windowSize = 0;
            for (ReadGroupPath path : pathList) {
                GCProfile profile = profileMap.get(path);
                if (profile != null) {
                    if (windowSize == 0) {
                        windowSize = profile.getWindowSize();
                    } else if (windowSize != profile.getWindowSize()) {
                        throw new RuntimeException("Mismatched GC profile window sizes for sample: " + sample);
                    }
                    profileList.add(profile);
                }
            }
            // For example, a window of 100 gives a half width of 50.
            int halfWidth = windowSize / 2;

            for (GenomeInterval interval : intervalList) {
                String seqName = interval.getSequenceName();
                int seqLength = referenceFile.getSequenceLengthInt(seqName);
                int start = interval.getStart();
                int end = interval.getEnd();
                // Slide the GC profile window to 'centralized' position:
                int windowPos = StrictMath.max(1, StrictMath.min(start - halfWidth, seqLength - windowSize + 1));
                // Bit index pos - start maps the interval's first base to bit 0.
                BitSet intervalBitSet = new BitSet(interval.getLength());
                bitSetList.add(intervalBitSet);
                GCSlidingWindowCounter gcCounter = new GCSlidingWindowCounter(referenceFile);
                gcCounter.setWindowSize(windowSize);
                gcCounter.setPosition(seqName, windowPos);
                for (int pos = start; pos <= end; pos++) {
                    // Bases already masked are set without computing their GC fraction.
                    if (genomeMask != null && genomeMask.getMaskBit(seqName, pos)) {
                        intervalBitSet.set(pos - start);
                    } else {
                        double gcFraction = gcCounter.getGCFraction();
                        for (GCProfile profile : profileList) {
                            // A NaN profile value means that GC bin is excluded for that read
                            // group path; one such profile is enough to mask the base for the
                            // whole sample.
                            if (Double.isNaN(profile.getProfileValue(gcFraction))) {
                                intervalBitSet.set(pos - start);
                            }
                        }
                    }
                    // Slide the window, excluding sequence window edges.
                    if (pos > halfWidth && gcCounter.hasNext()) {
                        gcCounter.next();
                    }
                }
            }
            GenomeMask sampleMask = new GenomeMaskBitMask(referenceFile, intervalList, bitSetList);
            result.put(sample, sampleMask);
        }
        return result;
    }

    /**
     * Sums each sample's reads over all intervals, preferring the sample's own mask over the
     * shared one. Samples with no input files get 0. The result keeps the sample list order and
     * holds Long values.
     */
    private Map<String,Number> computeReadCountsFromBamFiles(List<String> sampleList, List<GenomeInterval> intervalList, ReadCountAlgorithm rcAlgorithm, GenomeMask genomeMask, Map<String,GenomeMask> perSampleGenomeMasks) {
        Map<String,Number> readCountMap = new LinkedHashMap<String,Number>();
        for (String sample : sampleList) {
            GenomeMask mask = null;
            if (perSampleGenomeMasks != null) {
                mask = perSampleGenomeMasks.get(sample);
            }
            if (mask == null) {
                mask = genomeMask;
            }
            // The counter is shared across samples and calls, so its mask is reset for every
            // sample; after the loop it holds the last sample's mask.
            rcAlgorithm.setGenomeMask(mask);
            List<SAMLocation> bamFileList = getGenotypingContext().getDataSet().getInputFilesForSample(sample);
            long readCount = 0;
            if (bamFileList != null) {
                for (GenomeInterval interval : intervalList) {
                    readCount += rcAlgorithm.getReadCount(bamFileList, interval, sample);
                }
            }
            readCountMap.put(sample, readCount);
        }
        return readCountMap;
    }

    /**
     * Updates only samples already in countMap; samples missing from the fractional map keep their
     * value. Updated values become Double, e.g. 100 + 1.0 * 20 = 120.0.
     */
    private void addFractionalCounts(Map<String,Number> countMap, Map<String,Number> fractionalCountMap, double weight) {
        for (Map.Entry<String,Number> entry : countMap.entrySet()) {
            String sample = entry.getKey();
            Number count = entry.getValue();
            Number fractionalCount = fractionalCountMap.get(sample);
            if (fractionalCount != null) {
                Double newCount = new Double(count.doubleValue() + (weight * fractionalCount.doubleValue()));
                entry.setValue(newCount);
            }
        }
    }

    /**
     * Adds max(0, obsBias*observed - expBias*expected) to each sample. A NaN on either side, a
     * missing entry or a non-positive excess leaves the count unchanged.
     */
    private void addBiasedCounts(Map<String,Number> countMap,
            Map<String,Number> observedCountMap, Map<String,Number> expectedCountMap,
            double obsBias, double expBias) {
        for (Map.Entry<String,Number> entry : countMap.entrySet()) {
            String sample = entry.getKey();
            Number count = entry.getValue();
            Number observedCount = observedCountMap.get(sample);
            Number expectedCount = expectedCountMap.get(sample);
            if (observedCount != null && expectedCount != null) {
                double obsCount = observedCount.doubleValue();
                double expCount = expectedCount.doubleValue();
                if (Double.isNaN(obsCount) || Double.isNaN(expCount)) {
                    continue;
                }
                double increment = StrictMath.max(0.0, obsBias * obsCount - expBias * expCount);
                if (increment > 0) {
                    entry.setValue(new Double(count.doubleValue() + increment));
                }
            }
        }
    }

    /**
     * Counts alternate-allele reads over the interior of the junction sequence. A sample with no
     * alternate input files, or a site with no interior interval, gets 0.
     */
    private Map<String,Number> computeAltReadCounts(CNP cnp) {
        Map<String,Number> readCountMap = new LinkedHashMap<String,Number>();
        List<String> sampleList = getDepthSampleList(cnp);
        for (String sample : sampleList) {
            List<SAMLocation> bamFileList = getGenotypingContext().getDataSet().getAltInputFilesForSample(sample);
            long readCount = 0;
            if (bamFileList != null) {
                GenomeInterval interval = getAltDepthInterval(cnp);
                if (interval != null) {
                    readCount = mAltReadCountAlgorithm.getReadCount(bamFileList, interval, sample);
                    debug("Read depth for " + sample + " in " + interval + " = " + readCount);
                }
            }
            readCountMap.put(sample, readCount);
        }
        return readCountMap;
    }

    /**
     * Reads the replay file forward only and never rewinds it. The first non-comment line is the
     * header, and sample names come from its second column onward. Rows for other sites are
     * consumed and skipped, so rows must follow the order in which sites are genotyped. Reaching
     * end of file closes the reader and throws for this site.
     */
    private Map<String,Number> loadReadCounts(CNP cnp) {
        if (mReadCountFileReader == null) {
            return null;
        }
        try {
            while (true) {
                String line = mReadCountFileReader.readLine();
                if (line == null) {
                    mReadCountFileReader.close();
                    break;
                }
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\s+");
                if (mReadCountFileSamples == null) {
                    String[] samples = new String[fields.length - 1];
                    System.arraycopy(fields, 1, samples, 0, fields.length - 1);
                    mReadCountFileSamples = samples;
                    continue;
                }
                // Otherwise, should have a read count line:
                if (fields.length - 1 != mReadCountFileSamples.length) {
                    throw new RuntimeException("Invalid read count line: " + line);
                }
                String cnpId = fields[0];
                if (!cnpId.equals(cnp.getCnpId())) {
                    continue;
                }
                // Found a read count line for this cnp.
                Map<String,Number> readCountMap = new LinkedHashMap<String,Number>(mReadCountFileSamples.length);
                for (int i = 0; i < mReadCountFileSamples.length; ++i) {
                    String sample = mReadCountFileSamples[i];
                    // Values are parsed with RUtilities.parseNumberFromR, so the same text that
                    // formatNumberForR writes is read back.
                    Number readCount = RUtilities.parseNumberFromR(fields[i + 1]);
                    readCountMap.put(sample, readCount);
                }
                return readCountMap;
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
        throw new RuntimeException("No read count data found for cnp " + cnp.getCnpId());
    }

    /**
     * Writes SAMPLE, COUNT and EXPECTED columns for the site's depth samples to a file named
     * ".<id>.depth.dat" in a "depth" subdirectory beside the run file. mkdir creates only that one
     * level, so the parent directory must already exist.
     */
    private void writeModelInputs(CNP cnp, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap) {
        try {
            File modelInputFile = generateRunFile("." + cnp.getCnpId() + ".depth.dat");
            modelInputFile = interposeSubdirectory(modelInputFile, "depth");
            if (!modelInputFile.getParentFile().isDirectory()) {
                modelInputFile.getParentFile().mkdir();
            }
            ErrorCheckingPrintWriter writer = new ErrorCheckingPrintWriter(new FileWriter(modelInputFile));
            writer.println("SAMPLE\tCOUNT\tEXPECTED");
            List<String> sampleList = getDepthSampleList(cnp);
            for (String sample : sampleList) {
                writer.println(sample + '\t' + RUtilities.formatNumberForR(readCountMap.get(sample)) + '\t' + RUtilities.formatNumberForR(expectedCountMap.get(sample)));
            }
            writer.close();
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * Uses the full sample list rather than the site-filtered one, so every row written later has
     * the same columns as this header.
     */
    private void writeReadCountFileHeader() {
        if (mReadCountFileWriter == null) {
            return;
        }
        List<String> sampleList = getFullDepthSampleList();
        StringBuilder builder = new StringBuilder();
        builder.append("CNP");
        for (String sample : sampleList) {
            builder.append('\t');
            builder.append(sample);
        }
        mReadCountFileWriter.println(builder.toString());
    }

    /**
     * Filtered samples are absent from the map and are written as whatever formatNumberForR makes
     * of null. The flush after each row keeps completed rows on disk if the run stops partway.
     */
    private void writeReadCounts(CNP cnp, Map<String,Number> readCountMap) {
        if (mReadCountFileWriter == null) {
            return;
        }
        List<String> sampleList = getFullDepthSampleList();
        StringBuilder builder = new StringBuilder();
        builder.append(cnp.getCnpId());
        for (String sample : sampleList) {
            Number value = readCountMap.get(sample);
            builder.append('\t');
            builder.append(RUtilities.formatNumberForR(value));
        }
        mReadCountFileWriter.println(builder.toString());
        mReadCountFileWriter.flush();
    }

    /**
     * Expected counts are always passed through writeExpectedCounts, which does nothing unless the
     * expected-count writer is open.
     */
    private Map<String,Number> getCnpExpectedCounts(CNP cnp) {
        Map<String,Number> expectedCountMap = getExpectedCounts(cnp);
        writeExpectedCounts(cnp, expectedCountMap);
        return expectedCountMap;
    }

    /**
     * Uses GC-corrected expected depth when a read depth algorithm exists, with masking matched to
     * the mode used for read counting. Otherwise it falls back to fragments-per-base times
     * effective length.
     */
    protected Map<String,Number> getExpectedCounts(CNP cnp) {
        // Compute expected read count based on GC profile or fragments per bases.
        List<String> sampleList = getDepthSampleList(cnp);
        Map<String,Number> expectedCountMap;
        if (mReadDepthAlgorithm != null) {
            GenomeInterval interval = getDepthInterval(cnp);
            // A site with no depth interval gets 0.0 for every sample, which later makes the
            // classifiers skip all of them because expected must be positive.
            if (interval == null) {
                Map<String,Number> expectedCountMap1 = new HashMap<String,Number>();
                for (String sample : sampleList) {
                    expectedCountMap1.put(sample, new Double(0.0));
                }
                return expectedCountMap1;
            }
            // Determine the mask mode, based on site attributes, and the duplication intervals.
            String maskMode = getDefaultMaskMode(cnp);
            List<GenomeInterval> intervalList = getRefDepthIntervals(cnp);
            int multiplicity = intervalList.size();
            if (multiplicity == 1) {
                // M1 uses the global genome mask; any other single-interval mode uses a local
                // mask, which computeLocalGenomeMask returns as null for MXDUP or MXINC with fewer
                // than two intervals.
                GenomeMask mask = maskMode.equals("M1") ? getGenomeMask() : getLocalGenomeMask(cnp, maskMode);
                GenomeMask extraMask = getCnpExtraMask(cnp);
                mask = makeCompositeMask(mask, extraMask);
                expectedCountMap = mReadDepthAlgorithm.getExpectedDepth(interval, sampleList, mask);
                if (extraMask != null) {
                    extraMask.close();
                }
                // Expected counts add the M2INT and M2EXT expectations at weight 1. For example,
                // 50 + 10 + 25 = 85, while the read-count side adds only the M2EXT excess.
                if (getUseM2Augmentation(cnp)) {
                    GenomeMask maskM2Int = getLocalGenomeMask(cnp, "M2INT");
                    GenomeMask maskM2Ext = getLocalGenomeMask(cnp, "M2EXT");
                    Map<String,Number> expectedCountMapM2Int = mReadDepthAlgorithm.getExpectedDepth(interval, sampleList, maskM2Int);
                    Map<String,Number> expectedCountMapM2Ext = mReadDepthAlgorithm.getExpectedDepth(interval, sampleList, maskM2Ext);
                    addFractionalCounts(expectedCountMap, expectedCountMapM2Int, 1.0);
                    addFractionalCounts(expectedCountMap, expectedCountMapM2Ext, 1.0);
                }
            } else {
                // With duplications, expected depth is computed over the single interval from
                // getDepthInterval, using the local MX mask together with any extra mask.
                GenomeMask mask = getLocalGenomeMask(cnp, maskMode);
                GenomeMask extraMask = getCnpExtraMask(cnp);
                mask = makeCompositeMask(mask, extraMask);
                expectedCountMap = mReadDepthAlgorithm.getExpectedDepth(interval, sampleList, mask);
                if (extraMask != null) {
                    extraMask.close();
                }
            }
            // Apply site-specific normalization, if requested:
            Object normFilePath = getCnpAttribute(cnp, "GSNORMMAP");
            if (normFilePath != null) {
                debug("Using normalization file " + normFilePath + " for site " + cnp.getCnpId());
                Map<String,Number> normalizationMap = parseSampleNormalizationMap(cnp, normFilePath.toString());
                expectedCountMap = applySampleNormalization(cnp, expectedCountMap, normalizationMap);
            }
        } else {
            // Augmentation needs GC-based expectations, so it is rejected here as on the
            // read-count side.
            if (getUseM2Augmentation(cnp)) {
                throw new RuntimeException("M2 augmentation is not supported without enabling GC bias correction");
            }
            expectedCountMap = getExpectedCountsOld(cnp);
        }
        return expectedCountMap;
    }

    /**
     * Expected count is the sample's fragments per base times the site's effective length; for
     * example, 0.5 * 2000 = 1000. A sample without a value throws.
     */
    private Map<String,Number> getExpectedCountsOld(CNP cnp) {
        Map<String,Number> expectedCountMap = new LinkedHashMap<String,Number>();
        int cnpLength = getEffectiveLength(cnp);
        List<String> sampleList = getDepthSampleList(cnp);
        for (String sample : sampleList) {
            Double sampleFragmentsPerBase = mSampleFragmentsPerBaseMap.get(sample);
            if (sampleFragmentsPerBase == null) {
                throw new RuntimeException("No fragments-per-base value found for sample: " + sample);
            }
            expectedCountMap.put(sample, sampleFragmentsPerBase * cnpLength);
        }
        return expectedCountMap;
    }

    /**
     * Uses the full sample list so its columns match every later row from writeExpectedCounts.
     */
    private void writeExpectedCountFileHeader() {
        if (mExpectedCountFileWriter == null) {
            return;
        }
        List<String> sampleList = getFullDepthSampleList();
        StringBuilder builder = new StringBuilder();
        builder.append("CNP");
        for (String sample : sampleList) {
            builder.append('\t');
            builder.append(sample);
        }
        mExpectedCountFileWriter.println(builder.toString());
    }

    private void writeExpectedCounts(CNP cnp, Map<String,Number> expectedCountMap) {
        if (mExpectedCountFileWriter == null) {
            return;
        }
        List<String> sampleList = getFullDepthSampleList();
        StringBuilder builder = new StringBuilder();
        builder.append(cnp.getCnpId());
        for (String sample : sampleList) {
            Number value = expectedCountMap.get(sample);
            builder.append('\t');
            builder.append(RUtilities.formatNumberForR(value));
        }
        mExpectedCountFileWriter.println(builder.toString());
        mExpectedCountFileWriter.flush();
    }

    /**
     * Counts the bases of the site's depth intervals that are not masked. For a single 1000 bp
     * interval with 150 masked bits the result is 850. Multiple intervals are summed under one
     * mask, and the result is clamped at 0.
     */
    protected int getEffectiveLength(CNP cnp) {
        // Returns the region of interest sequence length used during genotyping minus any repeat bases.
        int effectiveLength = 0;
        // Determine the mask mode, based on site attributes, and the duplication intervals.
        String maskMode = getDefaultMaskMode(cnp);
        List<GenomeInterval> intervalList = getRefDepthIntervals(cnp);
        // An empty interval list, for example breakpoints with no bases between them, yields 0,
        // which makes genotypeCnp return a result without a model.
        if (intervalList.isEmpty()) {
            return 0;
        }
        int multiplicity = intervalList.size();
        if (multiplicity == 1) {
            // If only a single interval was given, it may or may not be
            // on the reference sequence. We may be calculating
            // the effective length of the replacement sequence used
            // for an insertion allele.
            GenomeInterval interval = intervalList.get(0);
            int cnpLength = interval.getLength();
            boolean isRefAllele = interval.getSequenceName().equals(cnp.getChromosome());
            GenomeMask mask = isRefAllele ? getGenomeMask() : getAltAlleleMask();
            // For a reference interval any mode other than M1 replaces the global mask with a
            // local one; alternate-allele intervals always keep the alt allele mask.
            if (isRefAllele && !maskMode.equals("M1")) {
                mask = getLocalGenomeMask(cnp, maskMode);
            }
            // If there is a GSEXTRAMASK attribute, we need to apply it in addition to any masking specified by the mode.
            GenomeMask extraMask = getCnpExtraMask(cnp);
            mask = makeCompositeMask(mask, extraMask);
            if (mask == null) {
                effectiveLength = cnpLength;
            } else {
                BitSet bitSet = mask.getBitMask(interval);
                int repeatLength = bitSet.cardinality();
                // Clamped at 0 in case a mask reports more set bits than the interval length.
                effectiveLength = StrictMath.max(0, cnpLength - repeatLength);
            }
            // Add the M2INT and M2EXT effective lengths when using M2 augmentation.
            if (getUseM2Augmentation(cnp) && isRefAllele) {
                // Attach M2 stats to the CNP:
                GenomeMask maskM2Int = makeCompositeMask(getLocalGenomeMask(cnp, "M2INT"), extraMask);
                GenomeMask maskM2Ext = makeCompositeMask(getLocalGenomeMask(cnp, "M2EXT"), extraMask);
                int effectiveLengthM1 = effectiveLength;
                // These lengths are not clamped, and they also honour GSEXTRAMASK because each M2
                // mask is combined with it.
                int effectiveLengthM2Int = maskM2Int == null ? 0 : cnpLength - maskM2Int.getBitMask(interval).cardinality();
                int effectiveLengthM2Ext = maskM2Ext == null ? 0 : cnpLength - maskM2Ext.getBitMask(interval).cardinality();
                effectiveLength += effectiveLengthM2Int;
                effectiveLength += effectiveLengthM2Ext;
                cnp.setAttribute("GSELENGTHM1", effectiveLengthM1);
                cnp.setAttribute("GSELENGTHM2INT", effectiveLengthM2Int);
                cnp.setAttribute("GSELENGTHM2EXT", effectiveLengthM2Ext);
            }
            // The extra mask is closed only after the M2 composites that reference it have been
            // read.
            if (extraMask != null) {
                extraMask.close();
            }
        } else {
            int cnpLength = 0;
            int repeatLength = 0;
            GenomeMask mask = getLocalGenomeMask(cnp, maskMode);
            GenomeMask extraMask = getCnpExtraMask(cnp);
            mask = makeCompositeMask(mask, extraMask);
            for (GenomeInterval interval : intervalList) {
                // Each interval contributes at least 0 bases, and masked bits are subtracted in
                // one total at the end.
                cnpLength += StrictMath.max(0, interval.getLength());
                if (mask != null) {
                    BitSet bitSet = mask.getBitMask(interval);
                    repeatLength += bitSet.cardinality();
                }
            }
            if (extraMask != null) {
                extraMask.close();
            }
            effectiveLength = StrictMath.max(0, cnpLength - repeatLength);
        }
        return effectiveLength;
    }

    /**
     * A global depth.useM2Augmentation setting overrides every site. Otherwise GSDEPTHAUGMENTATION
     * accepts true or false in any letter case; any other value is warned about and treated as
     * false.
     */
    private boolean getUseM2Augmentation(CNP cnp) {
        if (mUseM2Augmentation != null) {
            return mUseM2Augmentation;
        }
        Object attrValue = getCnpAttribute(cnp, "GSDEPTHAUGMENTATION");
        if (attrValue != null) {
            String stringValue = attrValue.toString();
            if (stringValue.equalsIgnoreCase("true")) {
                return true;
            } else if (stringValue.equalsIgnoreCase("false")) {
                return false;
            }
            warn("Ignoring unrecognized GSDEPTHAUGMENTATION value at site: " + cnp.getCnpId());
        }
        return false;
    }

    /**
     * Counts N or n bases in the inserted part of the junction sequence, between the left and
     * right flanks. For example, a 50 bp left flank and 50 bp right flank on a 300 bp junction
     * give positions 51 to 250. No junction or an empty interior gives 0.
     */
    private int getAltAlleleMaskLength(CNP cnp) {
        List<JunctionRecord> junctionList = getBreakpointJunctions(cnp);
        if (junctionList == null || junctionList.isEmpty()) {
            // Must not be an insertion allele.
            return 0;
        }
        if (junctionList.size() != 1) {
            throw new RuntimeException("Cannot handle multiple junction records: " + cnp.getCnpId());
        }
        JunctionRecord junction = junctionList.get(0);
        if (!junction.getLeftSequenceName().equals(cnp.getChromosome()) || !junction.getRightSequenceName().equals(cnp.getChromosome())) {
            throw new RuntimeException("Invalid junction: " + junction.format());
        }
        String junctionSequence = junction.getJunctionSequence();
        int junctionLength = junctionSequence.length();
        int leftLength = junction.getLeftEnd() - junction.getLeftStart() + 1;
        int rightLength = junction.getRightEnd() - junction.getRightStart() + 1;
        // Convert to one-based coordinates.
        int start = leftLength + 1;
        int end = junctionLength - rightLength;
        if (end < start) {
            // Empty interval.
            return 0;
        }
        int maskLength = 0;
        for (int i = start; i <= end; ++i) {
            char base = junctionSequence.charAt(i);
            if (base == 'N' || base == 'n') {
                ++maskLength;
            }
        }
        return maskLength;
    }

    /**
     * Returns the fixed model from GSMM, or null when the attribute is absent or the cluster count
     * is zero, which lets genotypeCnp fall back to fitting.
     */
    private MixtureModel getSpecifiedMixtureModel(CNP cnp, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap) {
        Object attrValue = getCnpAttribute(cnp, "GSMM");
        if (attrValue == null) {
            return null;
        }
        int nClusters = getModelDepthClusters(cnp, readCountMap, expectedCountMap);
        if (nClusters == 0) {
            return null;
        }
        return createMixtureModel(attrValue.toString(), nClusters);
    }

    /**
     * Accepts only "G:m1:m2": equal weights, mean i*m1 and variance i*m2, except that cluster 0
     * has a fixed variance. For example, G:0.5:0.3 with three clusters gives means 0, 0.5, 1.0,
     * variances 0.2, 0.3, 0.6, weights 1/3 each and log likelihood 0. Any other text throws.
     */
    private MixtureModel createMixtureModel(String text, int nClusters) {
        String[] fields = text.split(":");
        if (fields.length == 0) {
            return null;
        }
        if (fields[0].equals("G") && fields.length == 3) {
            // Generate a Gaussian mixture model with equal weights, scaled means and variances, and a fixed CN0 variance:
            double defaultCN0Variance = 0.2;
            double m1 = Double.parseDouble(fields[1]);
            double m2 = Double.parseDouble(fields[2]);
            double w1 = 1.0 / nClusters;
            double logLikelihood = 0.0;
            double[] weights = new double[nClusters];
            double[] means = new double[nClusters];
            double[] variances = new double[nClusters];
            for (int i = 0; i < nClusters; ++i) {
                weights[i] = w1;
                means[i] = i * m1;
                variances[i] = (i == 0) ? defaultCN0Variance : i * m2;
            }
            return new GaussianMixtureModel(logLikelihood, weights, means, variances);
        }
        throw new RuntimeException("Invalid mixture model specification: " + text);
    }

    /**
     * In comparison mode both fits run without debug output. On a mismatch both are rerun with
     * debugging on, printed and the site aborts; on a match the internal model is returned.
     */
    private MixtureModel computeMixtureModel(CNP cnp, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap) {
        if (mCompareEMAlgorithms) {
            MixtureModel mmInternal = computeMixtureModelInternal(cnp, readCountMap, expectedCountMap, false);
            MixtureModel mmExternal = computeMixtureModelExternal(cnp, readCountMap, expectedCountMap, false);
            System.out.println("#DBG: Comparing EM results for site " + cnp.getCnpId() + " ...");
            if (!compareMixtureModels(cnp, mmInternal, mmExternal)) {
                System.out.println("#DBG: MM Mismatch at site: " + cnp.getCnpId());
                mmInternal = computeMixtureModelInternal(cnp, readCountMap, expectedCountMap, true);
                mmExternal = computeMixtureModelExternal(cnp, readCountMap, expectedCountMap, true);
                printMixtureModel(mmInternal);
                printMixtureModel(mmExternal);
                throw new RuntimeException("MM Mismatch at site: " + cnp.getCnpId());
            }
            return mmInternal;
        } else if (mUseExternalEMAlgorithm) {
            return computeMixtureModelExternal(cnp, readCountMap, expectedCountMap, false);
        } else {
            return computeMixtureModelInternal(cnp, readCountMap, expectedCountMap, false);
        }
    }

    /**
     * Compares log likelihood, cluster count, weights, means and variances with the relative
     * tolerance of checkEquals; the int cluster counts widen to double for the comparison.
     */
    private boolean compareMixtureModels(CNP cnp, MixtureModel mmInternal, MixtureModel mmExternal) {
        return checkEquals(mmInternal.getLogLikelihood(), mmExternal.getLogLikelihood()) &&
                checkEquals(mmInternal.getClusterCount(), mmExternal.getClusterCount()) &&
                checkEquals(mmInternal.getClusterWeights(), mmExternal.getClusterWeights()) &&
                checkEquals(mmInternal.getClusterMeans(), mmExternal.getClusterMeans()) &&
                checkEquals(mmInternal.getClusterVariances(), mmExternal.getClusterVariances());
    }

    /**
     * The tolerance is 1e-6 times max(1, the smaller magnitude). For example, 1000 and 1000.0005
     * give eps 0.001 and a difference of 0.0005, so they match. Non-finite values must be exactly
     * equal, and since NaN == NaN is false, any NaN is a mismatch.
     */
    private boolean checkEquals(double v1, double v2) {
        final double epsilon = 1.0e-6;
        if (Double.isNaN(v1) || Double.isInfinite(v1) || Double.isNaN(v2) || Double.isInfinite(v2)) {
            return v1 == v2;
        }
        double eps = epsilon * StrictMath.max(1.0, StrictMath.min(StrictMath.abs(v1), StrictMath.abs(v2)));
        return (StrictMath.abs(v1 - v2) < eps);
    }

    /**
     * Two null arrays count as equal through the identity check; one null, or different lengths,
     * count as unequal.
     */
    private boolean checkEquals(double[] a1, double[] a2) {
        if (a1 == a2) {
            return true;
        } else if (a1 == null || a2 == null) {
            return false;
        }
        int length = a1.length;
        if (a2.length != a1.length) {
            return false;
        }
        for (int i=0; i < length; i++) {
            if (!checkEquals(a1[i], a2[i])) {
                return false;
            }
        }
        return true;
    }

    private void printMixtureModel(MixtureModel model) {
        System.out.println("#DBG: MixtureModel " + model.getClusterCount() + " " + model.getLogLikelihood());
        System.out.println("#DBG: MixtureModel weights " + ArrayUtilities.format(model.getClusterWeights()));
        System.out.println("#DBG: MixtureModel means " + ArrayUtilities.format(model.getClusterMeans()));
        System.out.println("#DBG: MixtureModel variances " + ArrayUtilities.format(model.getClusterVariances()));
    }

    /**
     * Fits the mixture in-process from observed and expected vectors ordered by the depth sample
     * list, with NaN for missing samples. A parity threshold and an optional per-sample
     * eligibility mask are passed along when either parity setting applies.
     */
    private MixtureModel computeMixtureModelInternal(CNP cnp, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap, boolean debug) {
        if (readCountMap.isEmpty()) {
            return null;
        }
        debug("Using internal EM algorithm for site " + cnp.getCnpId());
        GenotypingEMAlgorithm algorithm = new GenotypingEMAlgorithm();
        algorithm.setDebug(getDebug() || debug);
        List<String> sampleList = getDepthSampleList(cnp);
        int nSamples = sampleList.size();
        int nClusters = getModelDepthClusters(cnp, readCountMap, expectedCountMap);
        double[] observed = getDoubleVector(readCountMap, sampleList);
        double[] expected = getDoubleVector(expectedCountMap, sampleList);
        double parityCorrectionThreshold = 0.0;
        boolean[] parityCorrectionSampleMask = null;
        Double parityPValueThreshold = getParityPValueThreshold(cnp);
        // With a null mask, meaning a diploid locus or no ploidy data, every depth sample counts
        // toward the parity sample total.
        if (parityPValueThreshold != null || mParityCorrectionThreshold != null) {
            // Determine which samples the parity correction applies to:
            int nParitySamples = nSamples;
            parityCorrectionSampleMask = getParityCorrectionSampleMask(cnp, sampleList);
            if (parityCorrectionSampleMask != null) {
                nParitySamples = countParitySamples(parityCorrectionSampleMask);
            }
            // A p-value, per site or global, takes precedence over the fixed threshold; for
            // example, 10 eligible samples and p 0.05 give a threshold of 0.1.
            if (parityPValueThreshold != null) {
                parityCorrectionThreshold = computeParityCorrectionThreshold(parityPValueThreshold, nParitySamples);
            } else if (mParityCorrectionThreshold != null) {
                parityCorrectionThreshold = mParityCorrectionThreshold;
            }
            // An all-false or empty mask leaves zero eligible samples, which turns parity
            // correction off entirely for the site.
            if (parityCorrectionThreshold == 0.0 || nParitySamples == 0) {
                // No parity correction; ignore and prevent the correction mask from being used.
                parityCorrectionThreshold = 0.0;
                parityCorrectionSampleMask = null;
            }
            debug(String.format("Applying parity correction to site %s with threshold %1.3f using %d samples", cnp.getCnpId(), parityCorrectionThreshold, nParitySamples));
        }
        return algorithm.computeMixtureModel(cnp.getCnpId(), nClusters, observed, expected, parityCorrectionThreshold, parityCorrectionSampleMask);
    }

    /**
     * Builds an array in sample-list order, with NaN for samples missing from the map, so the EM
     * input lines up with the sample order.
     */
    private double[] getDoubleVector(Map<String,Number> countMap, List<String> sampleList) {
        int index = 0;
        int length = sampleList.size();
        double[] result = new double[length];
        for (String sample : sampleList) {
            Number value = countMap.get(sample);
            result[index++] = (value == null) ? Double.NaN : value.doubleValue();
        }
        return result;
    }

    /**
     * A site's GSPARITYPVALUE overrides the global setting; a value that does not parse as a
     * double throws.
     */
    private Double getParityPValueThreshold(CNP cnp) {
        Object value = getCnpAttribute(cnp, "GSPARITYPVALUE");
        if (value == null) {
            return mParityPValueThreshold;
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException exc) {
            throw new RuntimeException("Invalid GSPARITYPVALUE value: " + value);
        }
    }

    /**
     * Finds the largest k up to ceil(n/2) with P(X <= k) <= p for Binomial(n, 0.5) and returns
     * k/n. For n = 10 and p = 0.05, P(X <= 2) is 56/1024, about 0.055, and P(X <= 1) is 11/1024,
     * about 0.011, so k = 1 and the result is 0.1. With no qualifying k it returns 0.
     */
    private double computeParityCorrectionThreshold(double pValueThreshold, int nSamples) {
        BinomialDistribution dist = new BinomialDistribution(nSamples, 0.5);
        int k = (nSamples + 1) / 2;
        while (k > 0) {
            double p = dist.cumulativeProbability(k);
            if (p <= pValueThreshold) {
                return (double) k / nSamples;
            }
            --k;
        }
        return 0.0;
    }

    /**
     * Returns null when parity applies to all samples: no ploidy map, no interval, or a diploid
     * locus. It returns a female-only mask when the gender-independent ploidy is NaN but females
     * are diploid and genders are known. Otherwise it returns an empty array, which counts zero
     * eligible samples.
     */
    private boolean[] getParityCorrectionSampleMask(CNP cnp, List<String> sampleList) {
        PloidyMap ploidyMap = getPloidyMap();
        if (ploidyMap == null) {
            return null;
        }
        GenomeInterval interval = getRefDepthInterval(cnp);
        if (interval == null) {
            return null;
        }
        double ploidy = ploidyMap.getPloidy(interval, null);
        if (ploidy == 2.0) {
            // Diploid locus: no mask, parity correction applies to all samples.
            return null;
        }
        if (Double.isNaN(ploidy)) {
            GenderMap genderMap = mGenderMap;
            double femalePloidy = ploidyMap.getPloidy(interval, Gender.FEMALE);
            if (genderMap != null && femalePloidy == 2.0) {
                // Apply parity correction only on female samples.
                int index = 0;
                int length = sampleList.size();
                boolean[] mask = new boolean[length];
                for (String sample : sampleList) {
                    mask[index++] = (genderMap.getGender(sample) == Gender.FEMALE);
                }
                return mask;
            }
        }
        // Otherwise no samples are eligible for parity correction.
        return new boolean[0];
    }

    /**
     * Counts the true entries; an empty array gives 0.
     */
    private int countParitySamples(boolean[] sampleMask) {
        int count = 0;
        int n = sampleMask.length;
        for (int i=0; i < n; i++) {
            if (sampleMask[i]) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Writes a temporary sample/count/expected file and runs the R script in the context temp
     * directory, with optional -debug and -parityThreshold flags followed by site id, data file
     * and cluster count. The output must be "NULL" or a "clusters loglik" header, then weights and
     * means lines, an optional variances line, and nothing more.
     */
    private MixtureModel computeMixtureModelExternal(CNP cnp, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap, boolean debug) {
        if (readCountMap.isEmpty()) {
            return null;
        }
        List<String> sampleList = getDepthSampleList(cnp);
        // Create the data file:
        File dataFile = makeTempFile("depth_data", "dat", false);
        try {
            ErrorCheckingPrintWriter dataWriter = new ErrorCheckingPrintWriter(new FileWriter(dataFile));
            for (String sample : sampleList) {
                dataWriter.println(sample + '\t' + RUtilities.formatNumberForR(readCountMap.get(sample)) + '\t' + RUtilities.formatNumberForR(expectedCountMap.get(sample)));
            }
            dataWriter.close();
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
        // Build the Rscript command:
        List<String> command = new ArrayList<String>();
        command.add("Rscript");
        command.add(mRScript);
        if (debug) {
            command.add("-debug");
        }
        // Only the fixed threshold, not the p-value route, is passed to the script, and only at
        // loci isDiploidLocus accepts, which includes runs without a ploidy map.
        if (mParityCorrectionThreshold != null && isDiploidLocus(cnp)) {
            // Only apply parity correction at diploid loci.
            debug(String.format("Applying parity correction to site %s with threshold %1.3f",
                    cnp.getCnpId(), mParityCorrectionThreshold));
            command.add("-parityThreshold");
            command.add(String.format("%1.3f", mParityCorrectionThreshold));
        }
        command.add(cnp.getCnpId());
        command.add(dataFile.toString());
        command.add(Integer.toString(getModelDepthClusters(cnp, readCountMap, expectedCountMap)));
        // Run the command:
        String output = RUtilities.runSimpleCommand(toArray(command), getGenotypingContext().getTempDirectory());
        MixtureModel model = null;
        try {
            BufferedReader reader = new BufferedReader(new StringReader(output));
            // Parse the output:
            String[] fields = parseNextLine(reader);
            // A single NULL field means the script produced no model; the method returns null here
            // before the data file is deleted.
            if (fields.length == 1 && fields[0].equals("NULL")) {
                return null;
            }
            if (fields.length != 2) {
                throw new RuntimeException("Invalid header line");
            }
            int nClusters = Integer.parseInt(fields[0]);
            double logLikelihood = RUtilities.parseDoubleFromR(fields[1]);
            double[] weights = RUtilities.parseDoubleArrayFromR(parseNextLine(reader));
            double[] means = RUtilities.parseDoubleArrayFromR(parseNextLine(reader));
            double[] variances = null;
            String[] line = parseNextLine(reader);
            if (line != null) {
                variances = RUtilities.parseDoubleArrayFromR(line);
                line = parseNextLine(reader);
            }
            if (line != null) {
                throw new RuntimeException("Extra output");
            }
            // Weights, means and, when present, variances must each have one entry per cluster
            // from the header line.
            if (weights.length != nClusters || means.length != nClusters) {
                throw new RuntimeException("Mismatched output");
            }
            if (variances != null && variances.length != nClusters) {
                throw new RuntimeException("Mismatched output");
            }
            // Both GMM and GMMNORM start with GMM, so both produce a Gaussian model; PMM produces
            // a Poisson model.
            if (mMixtureModel == null || mMixtureModel.startsWith("GMM")) {
                model = new GaussianMixtureModel(logLikelihood, weights, means, variances);

            } else if (mMixtureModel.startsWith("PMM")) {
                model = new PoissonMixtureModel(logLikelihood, weights, means, variances);
            } else {
                throw new RuntimeException("Unrecognized mixture model: " + mMixtureModel);
            }
            // The data file is removed only after a successful parse; any failure above is wrapped
            // with the full command and the script output.
            dataFile.delete();
            reader.close();
        } catch (Throwable exc) {
            throw new RuntimeException("Error running script " + CollectionUtilities.join(command) + " : " + output, exc);
        }
        return model;
    }

    /**
     * Returns the length of the site's depth interval, clamped at 0, or 0 when the site has none.
     */
    private int getDepthLength(CNP cnp) {
        GenomeInterval interval = getDepthInterval(cnp);
        if (interval == null) {
            return 0;
        }
        return StrictMath.max(0, interval.getLength());
    }

    /**
     * Insertions are measured on the junction sequence, every other site on the reference.
     */
    private GenomeInterval getDepthInterval(CNP cnp) {
        if (isInsertion(cnp)) {
            return getAltDepthInterval(cnp);
        } else {
            return getRefDepthInterval(cnp);
        }
    }

    /**
     * The primary interval comes first, then any DUPINTERVALS entries; the list is empty when
     * there is no primary interval and no duplication.
     */
    private List<GenomeInterval> getRefDepthIntervals(CNP cnp) {
        // Generally, each site will have one refpath depth interval.
        // If the site has explicit duplications, there will be multiple depth intervals.

        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        GenomeInterval primaryInterval = getRefDepthInterval(cnp);
        if (primaryInterval != null) {
            intervalList.add(primaryInterval);
        }
        List<GenomeInterval> duplicateIntervals = getDuplicateRefDepthIntervals(cnp);
        if (duplicateIntervals != null) {
            intervalList.addAll(duplicateIntervals);
        }
        return intervalList;
    }

    /**
     * Chooses the interval in priority order: a GSDEPTHINTERVAL attribute, then a single
     * breakpoint junction, then the gap between the CNP breakpoints. For example, a left end of
     * 1000 and a right start of 2001 give 1001..2000. Only the breakpoint fallback is trimmed to
     * the reference.
     */
    private GenomeInterval getRefDepthInterval(CNP cnp) {
        // Use an explicit depth interval, if one is specified.
        GenomeInterval interval = getExplicitDepthInterval(cnp);
        if (interval != null) {
            return interval;
        }
        // Also consider the case where the CNP is based on a breakpoint junction record.
        List<JunctionRecord> junctionList = getBreakpointJunctions(cnp);
        if (junctionList != null && !junctionList.isEmpty()) {
            if (junctionList.size() != 1) {
                throw new RuntimeException("Cannot handle multiple junction records: " + cnp.getCnpId());
            }
            JunctionRecord junction = junctionList.get(0);
            if (!junction.getLeftSequenceName().equals(cnp.getChromosome()) || !junction.getRightSequenceName().equals(cnp.getChromosome())) {
                throw new RuntimeException("Invalid junction: " + junction.format());
            }
            int start = junction.getLeftEnd() + 1;
            int end = junction.getRightStart() - 1;
            // Non-positive junction coordinates throw, while a junction whose ends touch yields
            // null rather than an error.
            if (start <= 0 || end <= 0) {
                throw new RuntimeException("Invalid junction coordinates: " + junction.format());
            }
            if (start > end) {
                // Protect against an empty interval.
                return null;
            }
            return new GenomeInterval(cnp.getChromosome(), start, end);
        }
        // By default, use the region between the CNP breakpoints:
        int start = cnp.getLeftEnd() + 1;
        int end = cnp.getRightStart() - 1;
        if (start > end) {
            // Protect against an empty interval.
            return null;
        }
        return trimIntervalToReference(new GenomeInterval(cnp.getChromosome(), start, end));
    }

    /**
     * Places the interval on a sequence named by the junction id, covering the junction sequence
     * minus both flanks. For example, a 100 bp left flank and a 50 bp right flank on a 400 bp
     * junction give 101..350.
     */
    private GenomeInterval getAltDepthInterval(CNP cnp) {
        List<JunctionRecord> junctionList = getBreakpointJunctions(cnp);
        if (junctionList == null || junctionList.isEmpty()) {
            // Must not be an insertion allele.
            return null;
        }
        if (junctionList.size() != 1) {
            throw new RuntimeException("Cannot handle multiple junction records: " + cnp.getCnpId());
        }
        JunctionRecord junction = junctionList.get(0);
        if (!junction.getLeftSequenceName().equals(cnp.getChromosome()) || !junction.getRightSequenceName().equals(cnp.getChromosome())) {
            throw new RuntimeException("Invalid junction: " + junction.format());
        }
        String altSequenceName = junction.getJunctionId();
        int junctionLength = junction.getJunctionSequence().length();
        int leftLength = junction.getLeftEnd() - junction.getLeftStart() + 1;
        int rightLength = junction.getRightEnd() - junction.getRightStart() + 1;
        // Convert to 1-based coordinates:
        int start = leftLength + 1;
        int end = junctionLength - rightLength;
        if (end < start) {
            // Empty interval.
            return null;
        }
        return new GenomeInterval(altSequenceName, start, end);
    }

    /**
     * Only a String value is parsed; any other attribute type throws.
     */
    private GenomeInterval getExplicitDepthInterval(CNP cnp) {
        Object attrValue = getCnpAttribute(cnp, "GSDEPTHINTERVAL");
        if (attrValue == null) {
            return null;
        }
        if (attrValue instanceof String) {
            return GenomeInterval.parse((String)attrValue);
        }
        throw new RuntimeException("Unrecognized value for GSDEPTHINTERVAL: " + attrValue);
    }

    /**
     * Accepts a single interval string or a collection of them. Each one is parsed and trimmed to
     * the reference, and one that falls entirely outside its sequence throws.
     */
    private List<GenomeInterval> getDuplicateRefDepthIntervals(CNP cnp) {
        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        Object dupIntervals = getCnpAttribute(cnp, "DUPINTERVALS");
        if (dupIntervals != null) {
            if (dupIntervals instanceof String) {
                GenomeInterval interval = trimIntervalToReference(GenomeInterval.parse((String)dupIntervals));
                if (interval == null) {
                    throw new RuntimeException("Invalid DUPINTERVALS interval: " + dupIntervals);
                }
                intervalList.add(interval);
            } else if (dupIntervals instanceof Collection) {
                for (Object dupInterval : (Collection)dupIntervals) {
                    GenomeInterval interval = trimIntervalToReference(GenomeInterval.parse((String)dupInterval));
                    if (interval == null) {
                        throw new RuntimeException("Invalid DUPINTERVALS interval: " + dupInterval);
                    }
                    intervalList.add(interval);
                }
            } else {
                throw new RuntimeException("Unrecognized DUPINTERVALS value: " + dupIntervals);
            }
        }
        return intervalList;
    }

    /**
     * Skips the row keyed SAMPLE as a header and parses the other values as doubles, so a
     * non-numeric factor throws a NumberFormatException.
     */
    private Map<String,Number> parseSampleNormalizationMap(CNP cnp, String path) {
        Map<String,Number> resultMap = new HashMap<String,Number>();
        Map<String,String> stringMap = CommandLineParser.parseStringMap(new File(path));
        for (Map.Entry<String,String> entry : stringMap.entrySet()) {
            String sample = entry.getKey();
            if (sample == null || sample.equals("SAMPLE")) {
                continue;
            }
            resultMap.put(entry.getKey(), new Double(entry.getValue()));
        }
        return resultMap;
    }

    /**
     * Builds a new map rather than changing the input; every sample in the input must have a
     * factor in the normalization map.
     */
    private Map<String,Number> applySampleNormalization(CNP cnp, Map<String,Number> inputMap, Map<String,Number> normalizationMap) {
        Map<String,Number> resultMap = new HashMap<String,Number>();
        for (Map.Entry<String,Number> entry : inputMap.entrySet()) {
            String sample = entry.getKey();
            Number normValue = normalizationMap.get(sample);
            if (normValue == null) {
                throw new ArgumentException(cnp.getCnpId() + ": No value found in normalization map for sample " + sample);
            }
            double normFactor = normValue.doubleValue();
            double expected = entry.getValue().doubleValue();
            if (!Double.isNaN(normFactor)) {
                expected *= normFactor;
            }
            resultMap.put(sample, expected);
        }
        return resultMap;
    }

    /**
     * Logs the junction's formatted base lines, only when debug output is enabled.
     */
    private void debugPrintJunction(JunctionRecord junction) {
        if (getDebug()) {
            JunctionFormatter formatter = new JunctionFormatter(getGenotypingContext().getReferenceSequenceFile());
            String[] lines = formatter.formatJunctionBases(junction);
            for (String line : lines) {
                debug(line);
            }
        }
    }

    /**
     * Turns a missing value into NaN so that later arithmetic and NaN checks handle absent
     * samples.
     */
    private double convertToDouble(Number value) {
        if (value == null) {
            return Double.NaN;
        }
        return value.doubleValue();
    }

    /**
     * Integer values pass through, and Long values must fit in an int. Double values, produced by
     * M2 augmentation, round half up, so 2.5 becomes 3. Any other type, including null, throws.
     */
    private int convertToInt(Number value) {
        if (value instanceof Integer) {
            return ((Integer)value).intValue();
        }
        if (value instanceof Long) {
            long longValue = ((Long)value).longValue();
            if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                return (int)longValue;
            }
            throw new RuntimeException("Unable to convert out of range value: " + value);
        }
        if (value instanceof Double) {
            // Fractional counts (M2 augmentation) are rounded to the nearest count.
            return (int) StrictMath.round(value.doubleValue());
        }
        throw new RuntimeException("Unable to convert unrecognized value: " + value);
    }

    /**
     * Skips blank and # lines, returns null at end of input, and splits on whitespace runs, so a
     * line with leading whitespace yields an empty first field.
     */
    private String[] parseNextLine(BufferedReader reader) throws IOException {
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            return line.split("\\s+");
        }
    }

    /**
     * Creates the file in the context temp directory with the prefix "tmp_gt_<name>_"; it is
     * marked for deletion at exit only on request.
     */
    private File makeTempFile(String name, String suffix, boolean deleteOnExit) {
        try {
            String fileName = "tmp_gt_" + name + "_";
            File result = File.createTempFile(fileName, "." + suffix, getGenotypingContext().getTempDirectory());
            if (deleteOnExit) {
                result.deleteOnExit();
            }
            return result;
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * The column order here matches the rows built by writeMixtureModel.
     */
    private void writeModelFileHeader() {
        if (mModelFileWriter == null) {
            return;
        }
        mModelFileWriter.println("CNP\tELENGTH\tNCLUSTERS\tLOGLIKELIHOOD\tWEIGHTS\tMEANS\tVARIANCES");
    }

    /**
     * A site without a model gets its id, its effective length and five NA columns. Otherwise the
     * list columns are comma-separated, and NaN values are written as NA.
     */
    private void writeMixtureModel(CNP cnp, MixtureModel model, int effectiveLength) {
        if (mModelFileWriter == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        if (model == null) {
            builder.append(cnp.getCnpId());
            builder.append('\t');
            builder.append(effectiveLength);
            builder.append("\tNA\tNA\tNA\tNA\tNA");
        } else {
            int nClusters = model.getClusterCount();
            double logLikelihood = model.getLogLikelihood();
            double[] weights = model.getClusterWeights();
            double[] means = model.getClusterMeans();
            double[] variances = model.getClusterVariances();
            builder.append(cnp.getCnpId());
            builder.append('\t');
            builder.append(effectiveLength);
            builder.append('\t');
            builder.append(nClusters);
            builder.append('\t');
            builder.append(formatDouble(logLikelihood));
            builder.append('\t');
            builder.append(formatList(weights));
            builder.append('\t');
            builder.append(formatList(means));
            builder.append('\t');
            builder.append(formatList(variances));
        }
        mModelFileWriter.println(builder.toString());
        mModelFileWriter.flush();
    }

    /**
     * Returns NA for a null array, for example a model without variances, and writes each NaN
     * element as NA.
     */
    private String formatList(double[] data) {
        if (data == null) {
            return "NA";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; ++i) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(formatDouble(data[i]));
        }
        return builder.toString();
    }

    //returns the mean for CN2 or NA if no the mean is not available
    private String formatGMMMean(double[] means) {
        // Reads cluster index 1 and needs at least two means; a NaN mean is written as NA.
        String gmmMean = "NA";
        if (means != null && means.length >= 2) {
            gmmMean = formatDouble(means[1], "%.4f");
        }

        return gmmMean;
    }

    //returns the variances for CN0 and CN2 or NA if no variances are available
    private String formatGMMVariances(double[] variances) {
        // Reports the variances of clusters 0 and 1 as one comma-separated field.
        String gmmVariances = "NA";
        if (variances != null && variances.length >= 2) {
            gmmVariances = String.format("%s,%s", formatDouble(variances[0], "%.4f"), formatDouble(variances[1], "%.4f"));
        }

        return gmmVariances;
    }

    /**
     * Unlike formatList, NaN weights are not mapped to NA; String.format writes them as "NaN".
     */
    private String formatGMMWeights(double[] weights) {
        String gmmWeights = "NA";
        if (weights != null) {
            StringBuilder builder = new StringBuilder();
            for (double weight : weights) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(String.format("%1.4f", weight));
            }

            gmmWeights = builder.toString();
        }
        return gmmWeights;
    }

    /**
     * Averages only the non-NaN expected counts of the listed samples, so missing samples do not
     * pull the mean down.
     */
    private Double computeExpectedMean(Map<String,Number> expectedCountMap, List<String> sampleList) {
        // Mean of the expected counts, ignoring missing values.
        RunningMean expectedMean = new RunningMean();
        for (String sample : sampleList) {
            double expected = convertToDouble(expectedCountMap.get(sample));
            if (!Double.isNaN(expected)) {
                expectedMean.add(expected);
            }
        }
        return expectedMean.getMean();
    }

    /**
     * Dispatches on the exact model name. GMMNORM takes no prior flag because it always applies
     * the cluster weights.
     */
    private Map<String,double[]> classifySamples(CNP cnp, MixtureModel model, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap, boolean useFrequencyPrior) {
        // Use the true cluster density function, taking into account the locus-specific model parameters:
        if (mMixtureModel.equals("GMM")) {
            return classifySamplesGmm(cnp, (GaussianMixtureModel)model, readCountMap, expectedCountMap, useFrequencyPrior);
        } else if (mMixtureModel.equals("PMM")) {
            return classifySamplesPmm(cnp, (PoissonMixtureModel)model, readCountMap, expectedCountMap, useFrequencyPrior);
        } else if (mMixtureModel.equals("GMMNORM")) {
            return classifySamplesGmmNorm(cnp, (GaussianMixtureModel)model, readCountMap, expectedCountMap);
        } else {
            throw new RuntimeException("Unrecognized mixture model: " + mMixtureModel);
        }
    }

    /**
     * Scales each cluster by the sample's expected count: normal mean E*means[i] and sd
     * sqrt(E*variances[i]). With E = 100, means 0, 0.5, 1 and variances 0.2, 0.3, 0.6, that gives
     * means 0, 50, 100 and sds of about 4.47, 5.48, 7.75. The densities at the read count are
     * normalised to sum to 1, then converted to log10.
     */
    private Map<String,double[]> classifySamplesGmm(CNP cnp, GaussianMixtureModel model, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap, boolean useFrequencyPrior) {
        int nClusters = model.getClusterCount();
        double[] weights = model.getClusterWeights();
        double[] means = model.getClusterMeans();
        double[] variances = model.getClusterVariances();
        List<String> sampleList = getDepthSampleList(cnp);
        Map<String,double[]> likelihoodMap = new LinkedHashMap<String,double[]>(sampleList.size());
        for (String sample : sampleList) {
            double readCount = convertToDouble(readCountMap.get(sample));
            double expected = convertToDouble(expectedCountMap.get(sample));
            // Samples with missing or non-positive expected counts are left out of the result map,
            // while a missing or negative read count throws.
            if (Double.isNaN(expected) || expected <= 0.0) {
                continue;
            }
            if (Double.isNaN(readCount) || readCount < 0.0) {
                throw new RuntimeException("Illegal read count: " + readCount);
            }
            double sum = 0.0;
            double[] likelihoods = new double[nClusters];
            for (int i = 0; i < nClusters; ++i) {
                double mu = expected * means[i];
                double sigma = StrictMath.sqrt(expected * variances[i]);
                NormalDistribution dist = new NormalDistribution(mu, sigma);
                likelihoods[i] = dist.getDensity(readCount);
                if (useFrequencyPrior) {
                    likelihoods[i] = weights[i] * likelihoods[i]; // use G[i] with prioris
                }
                sum += likelihoods[i];
            }
            for (int i = 0; i < nClusters; ++i) {
                likelihoods[i] = StrictMath.log10(likelihoods[i] / sum);
            }
            likelihoodMap.put(sample, likelihoods);
        }
        return likelihoodMap;
    }

    /**
     * Uses Poisson densities with lambda E*means[i] at the read count, rounded to an int. Here a
     * sample with a missing read count is skipped rather than rejected.
     */
    private Map<String,double[]> classifySamplesPmm(CNP cnp, PoissonMixtureModel model, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap, boolean useFrequencyPrior) {
        int nClusters = model.getClusterCount();
        double[] weights = model.getClusterWeights();
        double[] means = model.getClusterMeans();
        List<String> sampleList = getDepthSampleList(cnp);
        Map<String,double[]> likelihoodMap = new LinkedHashMap<String,double[]>(sampleList.size());
        for (String sample : sampleList) {
            Number readCountValue = readCountMap.get(sample);
            double expected = convertToDouble(expectedCountMap.get(sample));
            if (readCountValue == null || Double.isNaN(expected) || expected <= 0.0) {
                continue;
            }
            int readCount = convertToInt(readCountValue);
            if (readCount < 0) {
                throw new RuntimeException("Illegal read count: " + readCount);
            }
            double sum = 0.0;
            double[] likelihoods = new double[nClusters];
            for (int i = 0; i < nClusters; ++i) {
                double lambda = expected * means[i];
                PoissonDistribution dist = new PoissonDistribution(lambda);
                likelihoods[i] = dist.getDensity(readCount);
                if (useFrequencyPrior) {
                    likelihoods[i] = weights[i] * likelihoods[i]; // use P[i] with prioris
                }
                sum += likelihoods[i];
            }
            for (int i = 0; i < nClusters; ++i) {
                likelihoods[i] = StrictMath.log10(likelihoods[i] / sum);
            }
            likelihoodMap.put(sample, likelihoods);
        }
        return likelihoodMap;
    }

    /**
     * Evaluates the ratio of read count to expected count under unscaled normals with the model's
     * means and variances, always weighted by the cluster weights. For example, 130 reads over 100
     * expected is evaluated at 1.3.
     */
    private Map<String,double[]> classifySamplesGmmNorm(CNP cnp, GaussianMixtureModel model, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap) {
        int nClusters = model.getClusterCount();
        double[] weights = model.getClusterWeights();
        double[] means = model.getClusterMeans();
        double[] variances = model.getClusterVariances();
        NormalDistribution[] distributions = new NormalDistribution[nClusters];
        for (int i = 0; i < nClusters; ++i) {
            distributions[i] = new NormalDistribution(means[i], StrictMath.sqrt(variances[i]));
        }
        List<String> sampleList = getDepthSampleList(cnp);
        Map<String,double[]> likelihoodMap = new LinkedHashMap<String,double[]>(sampleList.size());
        for (String sample : sampleList) {
            double readCount = convertToDouble(readCountMap.get(sample));
            double expected = convertToDouble(expectedCountMap.get(sample));
            if (Double.isNaN(expected) || expected <= 0.0) {
                continue;
            }
            if (Double.isNaN(readCount) || readCount < 0.0) {
                throw new RuntimeException("Illegal read count: " + readCount);
            }
            double[] likelihoods = new double[nClusters];
            double sum = 0.0;
            for (int i = 0; i < nClusters; ++i) {
                double normalizedDepth = readCount / expected;
                likelihoods[i] = weights[i] * distributions[i].getDensity(normalizedDepth);
                sum += likelihoods[i];
            }
            for (int i = 0; i < nClusters; ++i) {
                likelihoods[i] = StrictMath.log10(likelihoods[i] / sum);
            }
            likelihoodMap.put(sample, likelihoods);
        }
        return likelihoodMap;
    }

    /*
     * Subclasses may override these methods to exclude special samples from read depth analysis.
     */
    protected List<String> getFullDepthSampleList() {
        // Use the data set samples if available, otherwise the predetermined sample list.
        DataSet dataSet = getGenotypingContext().getDataSet();
        // The order of this list defines the column order of the read-count and expected-count
        // files.
        if (dataSet != null) {
            return dataSet.getSampleList();
        }
        List<String> sampleList = getSampleList();
        if (sampleList == null) {
            throw new IllegalStateException("No data set found and no sample list set.");
        }
        return sampleList;
    }

    /**
     * Drops every sample that computeGenotypeFilters reports for the site, keeping the full list's
     * order. Callers invoke it repeatedly per site, and each call recomputes the filters.
     */
    protected List<String> getDepthSampleList(CNP cnp) {
        Map<String,List<String>> filterMap = computeGenotypeFilters(cnp);
        if (filterMap == null || filterMap.isEmpty()) {
            return getFullDepthSampleList();
        }
        List<String> depthSampleList = new ArrayList<String>();
        for (String sample : getFullDepthSampleList()) {
            if (!filterMap.keySet().contains(sample)) {
                depthSampleList.add(sample);
            }
        }
        return depthSampleList;
    }

    private GenomeMask getGenomeMask() {
        return getGenotypingContext().getGenomeMask();
    }

    private GenomeMask getAltAlleleMask() {
        return getGenotypingContext().getAltAlleleMask();
    }

    /**
     * Caches each mode's mask on the CNP under "#Mask:" plus the mode. A null mask is also stored,
     * but because null fails the check it is recomputed on every call.
     */
    private GenomeMask getLocalGenomeMask(CNP cnp, String maskMode) {
        // Consider previously computed masks:
        String maskKey = "#Mask:" + maskMode;
        GenomeMask mask = (GenomeMask)cnp.getAttribute(maskKey);
        if (mask != null) {
            return mask;
        }
        verbose("Computing local " + maskMode + " genome mask ...");
        mask = computeLocalGenomeMask(cnp, maskMode);
        cnp.setAttribute(maskKey, mask);
        verbose("Computing local genome mask done.");
        return mask;
    }

    /**
     * NONE gives no mask. MXDUP and MXINC use the DUPMASK file when given; otherwise they generate
     * a mask over all intervals with multiplicity equal to the interval count, or return null for
     * one interval or none. M2INT and M2EXT always use multiplicity 2. M1 is not handled here and
     * throws.
     */
    private GenomeMask computeLocalGenomeMask(CNP cnp, String maskMode) {
        if (maskMode.equals("NONE")) {
            return null;
        }

        if (maskMode.equals("MXDUP") || maskMode.equals("MXINC")) {
            // Handle explicit duplications, using a precomputed mask file if specified.
            String maskFile = (String)getCnpAttribute(cnp, GENOME_MASK_ATTR_KEY);
            if (maskFile != null) {
                return openGenomeMask(maskFile);
            }
            List<GenomeInterval> intervalList = getRefDepthIntervals(cnp);
            if (intervalList == null || intervalList.size() <= 1) {
                return null;
            }
            int multiplicity = intervalList.size();
            // MXDUP masks in internal mode and MXINC in inclusive mode.
            GenomeMaskIntervalMode intervalMode = maskMode.equals("MXDUP") ? GenomeMaskIntervalMode.INTERNAL : GenomeMaskIntervalMode.INCLUSIVE;
            return computeLocalGenomeMask(cnp, intervalList, multiplicity, intervalMode);

        } else if (maskMode.equals("M2INT")) {
            // Handle M2INT case, using depth interval as the basis.
            List<GenomeInterval> intervalList = getRefDepthIntervals(cnp);
            return computeLocalGenomeMask(cnp, intervalList, 2, GenomeMaskIntervalMode.INTERNAL);

        } else if (maskMode.equals("M2EXT")) {
            // Handle M2EXT case, using depth interval as the basis.
            List<GenomeInterval> intervalList = getRefDepthIntervals(cnp);
            return computeLocalGenomeMask(cnp, intervalList, 2, GenomeMaskIntervalMode.EXTERNAL);
        }
        throw new RuntimeException("Internal error: unknown local genome mask mode: " + maskMode);
    }

    /**
     * Sorts the intervals, which also rejects overlaps, then reconfigures the shared mask
     * algorithm before generating, so the settings and the generated mask use the same sorted
     * list.
     */
    private GenomeMask computeLocalGenomeMask(CNP cnp, List<GenomeInterval> intervalList, int multiplicity, GenomeMaskIntervalMode intervalMode) {
        GenomeMaskAlgorithm algorithm = mGenomeMaskAlgorithm;
        intervalList = sortMaskIntervals(intervalList);
        algorithm.setMultiplicity(multiplicity);
        algorithm.setIntervalList(intervalList);
        algorithm.setIntervalMode(intervalMode);
        return algorithm.generateMaskForIntervals(intervalList);
    }

    /**
     * Writes the unmasked runs of each interval as BED lines with a 0-based start and an exclusive
     * end. For an interval starting at 1001 with 10 bases and bits 3..5 masked, it writes
     * 1000..1003 and 1006..1010. A null mask writes the whole interval.
     */
    private void writeGenomeMaskBedFile(GenomeMask mask, File bedFile, List<GenomeInterval> intervalList) {
        PrintStream outputStream;
        try {
            outputStream = new ErrorCheckingPrintStream(bedFile);
        } catch (IOException exc) {
            throw new RuntimeException("Cannot create genome mask bed file " + bedFile + ": " + exc.getMessage(), exc);
        }
        for (GenomeInterval interval : intervalList) {
            if (mask == null) {
                outputStream.println(interval.getSequenceName() + '\t' + (interval.getStart() - 1) + '\t' + interval.getEnd());
            } else {
                int nextIndex = 0;
                int startPosition = interval.getStart();
                BitSet bitSet = mask.getBitMask(interval);
                // Flipping within the interval length turns set bits into unmasked bases, so the
                // scan below finds unmasked runs.
                bitSet.flip(0, interval.getLength());
                while (true) {
                    int startIndex = bitSet.nextSetBit(nextIndex);
                    if (startIndex < 0) {
                        break;
                    }
                    int endIndex = bitSet.nextClearBit(startIndex) - 1;
                    if (endIndex < 0) {
                        endIndex = bitSet.length();
                    }
                    outputStream.println(interval.getSequenceName() + '\t' + (startPosition + startIndex - 1) + '\t' + (startPosition + endIndex));
                    nextIndex = endIndex + 1;
                }
            }
        }
        outputStream.close();
    }

    /**
     * Sorts a copy in reference order, leaving the caller's list unchanged. After sorting, only
     * neighbouring intervals need to be compared for overlap.
     */
    private List<GenomeInterval> sortMaskIntervals(List<GenomeInterval> intervalList) {
        GenomeIntervalComparator comparator = new GenomeIntervalComparator(getGenotypingContext().getReferenceSequenceFile());
        intervalList = new ArrayList<GenomeInterval>(intervalList);
        Collections.sort(intervalList, comparator);

        // Sanity check to make sure there are no overlaps.
        GenomeInterval prevInterval = null;
        for (GenomeInterval interval : intervalList) {
            if (prevInterval != null && interval.overlaps(prevInterval)) {
                throw new ArgumentException("Explicit DUPINTERVALS must not overlap");
            }
            prevInterval = interval;
        }
        return intervalList;
    }

    /**
     * Returns true when there is no ploidy map, false when the site has no reference interval, and
     * otherwise whether the gender-independent ploidy is exactly 2.
     */
    private boolean isDiploidLocus(CNP cnp) {
        PloidyMap ploidyMap = getPloidyMap();
        if (ploidyMap == null) {
            return true;
        }
        GenomeInterval interval = getRefDepthInterval(cnp);
        if (interval == null) {
            return false;
        }
        double ploidy = ploidyMap.getPloidy(interval, null);
        return (ploidy == 2.0);
    }

    /**
     * CNV sites use the configured count or one derived from the data. Other sites use max ploidy
     * + 1 when a ploidy map applies, for example 2 clusters at a haploid locus, and otherwise 3.
     */
    private int getModelDepthClusters(CNP cnp, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap) {
        if (isExcessCopyNumber(cnp)) {
            // Use the configured cluster count, if available:
            if (mExcessCopyNumberClusters != null) {
                return mExcessCopyNumberClusters.intValue();
            }
            // Otherwise, auto-detect the CNV cluster count based on the read count data:
            return computeExcessCopyNumberClusters(cnp, readCountMap, expectedCountMap);
        }
        // When max ploidy is known for a locus, number of clusters should be adjusted accordingly:
        Integer maxPloidy = getMaxPloidy(cnp);
        if (maxPloidy != null) {
            return maxPloidy.intValue() + 1;
        }
        // In the absence of CNV and ploidy information, we use three clusters in the depth algorithm:
        // - 0-copy (CN0)
        // - 1-copy (CN1)
        // - 2-copy (CN2)
        return 3;
    }

    /**
     * Starts from max ploidy + 1, or 3, and raises the count to 1 + round(ratio + 0.5) for any
     * sample's observed/expected ratio. For example, a ratio of 2.3 gives 1 + round(2.8) = 4
     * clusters, and 3.0 gives 1 + round(3.5) = 5. Samples with missing, NaN or non-positive values
     * are ignored.
     */
    private int computeExcessCopyNumberClusters(CNP cnp, Map<String,Number> readCountMap, Map<String,Number> expectedCountMap) {
        // The minimum cluster count is the sum of one (for CN0) and the max ploidy across the cnp interval:
        int cnClusters = 3;
        Integer maxPloidy = getMaxPloidy(cnp);
        if (maxPloidy != null) {
            cnClusters = maxPloidy.intValue() + 1;
        }
        // Increase the cluster count to cover the observed read depth:
        List<String> sampleList = getDepthSampleList(cnp);
        for (String sample : sampleList) {
            Number readCountValue = readCountMap.get(sample);
            Number expectedCountValue = expectedCountMap.get(sample);
            if (readCountValue == null || expectedCountValue == null) {
                continue;
            }
            double readCount = readCountValue.doubleValue();
            double expectedCount = expectedCountValue.doubleValue();
            if (Double.isNaN(readCount) || Double.isNaN(expectedCount) || readCount <= 0.0 || expectedCount <= 0.0) {
                continue;
            }
            double readDepth = readCount / expectedCount;
            int depthBound = 1 + (int)StrictMath.round(readDepth + 0.5);
            if (depthBound > cnClusters) {
                cnClusters = depthBound;
            }
        }
        return cnClusters;
    }

    /**
     * Takes the larger of the male and female ploidy and rounds up, so 1.5 becomes 2. A result
     * below 1, including NaN, which casts to 0, throws.
     */
    private Integer getMaxPloidy(CNP cnp) {
        PloidyMap ploidyMap = getPloidyMap();
        if (ploidyMap == null) {
            return null;
        }
        GenomeInterval interval = getRefDepthInterval(cnp);
        if (interval == null) {
            return null;
        }
        double ploidy = StrictMath.max(ploidyMap.getPloidy(interval, Gender.MALE), ploidyMap.getPloidy(interval, Gender.FEMALE));
        int maxPloidy = (int)StrictMath.ceil(ploidy);
        if (maxPloidy < 1) {
             throw new RuntimeException("Illegal ploidy for interval " + interval + " : " + ploidy);
        }
        return maxPloidy;
    }

    private PloidyMap getPloidyMap() {
        return getGenotypingContext().getMetaData().getPloidyMap();
    }

    private boolean isExcessCopyNumber(CNP cnp) {
        return GenotypingUtilities.isCNV(cnp);
    }

    private boolean isInsertion(CNP cnp) {
        return GenotypingUtilities.isInsertion(cnp);
    }

    /**
     * Looks first at the CNP's own attributes, then at the VariantContext stored under "VC", so a
     * CNP attribute wins when both exist.
     */
    private Object getCnpAttribute(CNP cnp, String key) {
        Object result = cnp.getAttribute(key);
        if (result == null) {
            VariantContext vc = (VariantContext)cnp.getAttribute("VC");
            if (vc != null) {
                result = vc.getAttribute(key);
            }
        }
        return result;
    }

    /**
     * Sums the interval lengths with no clamping of negative lengths.
     */
    private int getTotalLength(List<GenomeInterval> intervalList) {
        int length = 0;
        for (GenomeInterval interval : intervalList) {
            length += interval.getLength();
        }
        return length;
    }

    /**
     * Clamps the interval to [1, sequence length] and returns null for an unknown or empty
     * sequence, or when nothing is left. start == end + 1 is allowed as an empty interval. For
     * example, on a 5000 bp sequence 4900..5200 becomes 4900..5000, and 6000..7000 becomes null.
     */
    private GenomeInterval trimIntervalToReference(GenomeInterval interval) {
        String seqName = interval.getSequenceName();
        int start = interval.getStart();
        int end = interval.getEnd();
        int seqLength = getGenotypingContext().getReferenceSequenceFile().getSequenceLengthInt(seqName);
        if (seqLength <= 0) {
            return null;
        }
        if (start < 1 || end > seqLength || start > end + 1) {
            start = StrictMath.max(1, start);
            end = StrictMath.min(seqLength, end);
            if (start > end + 1) {
                // Return null if interval appears invalid.
                return null;
            }
            interval = new GenomeInterval(seqName, start, end);
        }
        return interval;
    }

    /**
     * Runs once: mRefReadCountAlgorithm is set late in this method and checked at its start, so a
     * failure before that point lets a later call retry. Parameters are read before output files
     * are opened, and the algorithms are built after that.
     */
    @Override
    protected void init() {
        if (mRefReadCountAlgorithm != null) {
            return;
        }
        try {
            ParameterBundle params = getParameters();
            mSampleFragmentsPerBaseMap = getGenotypingContext().getMetaData().getSampleFragmentsPerBaseMap();
            if (mSampleFragmentsPerBaseMap == null && !mExomeMode) {
                throw new RuntimeException("No read depth coverage file found in metadata directory");
            }
            mGenderMap = getGenotypingContext().getMetaData().getGenderMap();
            mEffectiveLengthThreshold = params.getIntegerParameter("depth.effectiveLengthThreshold");
            mExcessCopyNumberClusters = params.getIntegerParameter("depth.cnvClusters");
            mMixtureModel = params.getStringParameter("depth.mixtureModel");
            if (mMixtureModel == null) {
                mMixtureModel = "GMM";
            }
            // Handle external algorithm params. Default to the external algorithm if a script is specified.
            String emMode = params.getStringParameter("depth.EMAlgorithmMode");
            if (emMode != null) {
                if (emMode.equals("internal")) {
                    mUseExternalEMAlgorithm = false;
                } else if (emMode.equals("external")) {
                    mUseExternalEMAlgorithm = true;
                } else if (emMode.equals("both")) {
                    mCompareEMAlgorithms = true;
                }
            }
            mRScript = params.getStringParameter("depth.mixtureModelScript");
            if (mRScript != null && emMode == null) {
                mUseExternalEMAlgorithm = true;
            }
            if (mUseExternalEMAlgorithm || mCompareEMAlgorithms) {
                // With no script or "default", the bundled genotyping/compute_gmm.R path is
                // resolved.
                if (mRScript == null || mRScript.equals("default")) {
                    mRScript = "genotyping/compute_gmm.R";
                }
                mRScript = RUtilities.findRScript(mRScript);
            }
            mEmitFractionalCopyNumber = defaultToTrue(params.getBooleanParameter("depth.emitFractionalCopyNumber"));
            // Handle the optional modes for reading and writing read counts, expected counts and models.
            mWriteModelInputs = defaultToFalse(params.getBooleanParameter("depth.writeModelInputs"));
            boolean readReadCounts = defaultToFalse(params.getBooleanParameter("depth.readReadCounts"));
            boolean writeReadCounts = defaultToFalse(params.getBooleanParameter("depth.writeReadCounts"));
            if (readReadCounts || writeReadCounts) {
                File readCountFile = generateRunFile(".genotypes.counts.dat");
                // When both reading and writing are requested, an existing file is replayed and a
                // missing one is created, so a second run reuses the first run's counts.
                if (readReadCounts && writeReadCounts) {
                    if (readCountFile.exists()) {
                        writeReadCounts = false;
                    } else {
                        readReadCounts = false;
                    }
                }
                if (readReadCounts) {
                    mReadCountFileReader = new BufferedReader(new FileReader(readCountFile));
                } else {
                    mReadCountFileWriter = new ErrorCheckingPrintWriter(new FileWriter(readCountFile));
                    // The writer gets its header at once, while the reader takes its header lazily
                    // on the first loadReadCounts call.
                    writeReadCountFileHeader();
                }
            }
            boolean writeExpectedCounts = defaultToFalse(params.getBooleanParameter("depth.writeExpectedCounts"));
            if (writeExpectedCounts) {
                mExpectedCountFileWriter = new ErrorCheckingPrintWriter(new FileWriter(generateRunFile(".genotypes.expected.dat")));
                writeExpectedCountFileHeader();
            }
            boolean writeModels = defaultToFalse(params.getBooleanParameter("depth.writeModels"));
            if (writeModels) {
                String model = mMixtureModel.toLowerCase();
                // The file name follows the lower-cased model name, for example
                // .genotypes.gmm.dat.
                mModelFileWriter = new ErrorCheckingPrintWriter(new FileWriter(generateRunFile(".genotypes." + model + ".dat")));
                writeModelFileHeader();
            }
            // Separate instances keep the per-mode settings apart: the M2 counter has mapping
            // quality 0 and the alt counter has the alt allele mask.
            mRefReadCountAlgorithm = createReadCountAlgorithm();
            mRefReadCountAlgorithmM2 = createReadCountAlgorithm();
            mRefReadCountAlgorithmM2.setMinimumMappingQuality(0);
            mRefReadCountAlgorithmM2.setGenomeMask(null); // Will filter repeats based on explicit M2 intervals.
            mAltReadCountAlgorithm = createReadCountAlgorithm();
            mAltReadCountAlgorithm.setGenomeMask(getAltAlleleMask());
            mReadCountCache = getGenotypingContext().getMetaData().getReadCountCache();
            // Optionally require read-count cache:
            boolean requireCache = defaultToFalse(params.getBooleanParameter("depth.requireReadCountCache"));
            // When the cache is required, it must exist and list every sample in the full depth
            // sample list.
            if (requireCache && (mReadCountCache == null || !cacheContainsSamples(mReadCountCache, getFullDepthSampleList()))) {
                throw new RuntimeException("Required read count cache not found");
            }
            boolean useGCNormalization = defaultToFalse(params.getBooleanParameter("depth.useGCNormalization"));
            if (useGCNormalization) {
                // Without GC normalization, expected counts come from fragments per base, and M2
                // augmentation and per-sample masks are unavailable.
                mReadDepthAlgorithm = createReadDepthAlgorithm();
            }
            mGenomeMaskAlgorithm = createGenomeMaskAlgorithm();
            mParityPValueThreshold = params.getDoubleParameter("depth.parityPValueThreshold");
            mParityCorrectionThreshold = params.getDoubleParameter("depth.parityCorrectionThreshold");
            // Parameters for M2 augmentation:
            if (params.getBooleanParameter("depth.useM2Augmentation") != null) {
                mUseM2Augmentation = params.getBooleanParameter("depth.useM2Augmentation");
                if (mUseM2Augmentation) {
                    verbose("M2 depth augmentation is globally enabled.");
                } else {
                    verbose("M2 depth augmentation is globally disabled.");
                }
            }
            boolean writeGenomeMaskFiles = defaultToFalse(params.getBooleanParameter("depth.writeGenomeMaskFiles"));
            if (writeGenomeMaskFiles) {
                // The masks directory sits under the run directory, and mkdir creates only that
                // one level.
                mWriteGenomeMaskFilesDirectory = new File(getRunDirectory(), "masks");
                mWriteGenomeMaskFilesDirectory.mkdir();
                verbose("Writing local genome mask files to " + mWriteGenomeMaskFilesDirectory);
            }

        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * Returns true only when every listed sample appears in the cache's sample list.
     */
    private boolean cacheContainsSamples(ReadCountCache cache, List<String> sampleList) {
        Set<String> cacheSamples = new HashSet<String>(cache.getSampleList());
        return cacheSamples.containsAll(sampleList);
    }

    /**
     * Builds a read counter wired to the context's reference, metadata, data set and excluded read
     * groups, starting with the global genome mask. An insert radius map is added only when
     * depth.maximumInsertSizeRadius is set.
     */
    private ReadCountAlgorithm createReadCountAlgorithm() {
        ParameterBundle params = getParameters();
        ReadCountAlgorithm algorithm = new ReadCountAlgorithm();
        algorithm.setDebug(getDebug());
        algorithm.setParameters(params);
        algorithm.setReferenceFile(getGenotypingContext().getReferenceSequenceFile());
        algorithm.setMetaData(getGenotypingContext().getMetaData());
        algorithm.setDataSet(getGenotypingContext().getDataSet());
        if (params.getDoubleParameter("depth.maximumInsertSizeRadius") != null) {
            Map<ReadGroupPath,EmpiricalInsertSizeDistribution> eisdMap = getGenotypingContext().getInsertSizeDistributionMap();
            algorithm.setInsertRadiusMap(new InsertRadiusMap(eisdMap, params.getDoubleParameter("depth.maximumInsertSizeRadius").doubleValue()));
        }
        algorithm.setExcludedReadGroups(getGenotypingContext().getMetaData().getExcludedReadGroups());
        algorithm.setGenomeMask(getGenomeMask());
        return algorithm;
    }

    /**
     * A missing GC profile map only produces a warning; the algorithm is still built. initialize()
     * runs after every setter.
     */
    private ReadDepthAlgorithm createReadDepthAlgorithm() {
        Map<ReadGroupPath,GCProfile> gcProfileMap = createGCProfileMap();
        if (gcProfileMap == null) {
            warn("GC normalization is enabled, but no GC profiles were found");
        } else {
            verbose("Enabling GC normalization: " + gcProfileMap.size() + " profiles loaded.");
        }
        ReadDepthAlgorithm algorithm = new ReadDepthAlgorithm();
        algorithm.setFragmentsPerBaseMap(getGenotypingContext().getMetaData().getFragmentsPerBaseMap());
        algorithm.setChimerismMap(getGenotypingContext().getMetaData().getChimerismMap());
        algorithm.setReferenceSequenceFile(getGenotypingContext().getReferenceSequenceFile());
        algorithm.setGCProfileMap(gcProfileMap);
        algorithm.setExcludedReadGroups(getGenotypingContext().getMetaData().getExcludedReadGroups());
        boolean useChimerismCorrection = defaultToFalse(getParameters().getBooleanParameter("chimerism.use.correction"));
        algorithm.setUseChimerismCorrection(useChimerismCorrection);
        algorithm.initialize();
        return algorithm;
    }

    /**
     * Either GC or bias threshold may be given alone, in which case the other is passed as null.
     * Giving a bias threshold also enables per-sample masks.
     */
    private Map<ReadGroupPath,GCProfile> createGCProfileMap() {
        ParameterBundle params = getParameters();
        GCProfileMapLoader loader = new GCProfileMapLoader();
        if (params.getDoubleParameter("depth.gcLowThreshold") != null || params.getDoubleParameter("depth.gcHighThreshold") != null) {
            loader.setGCThresholds(params.getDoubleParameter("depth.gcLowThreshold"), params.getDoubleParameter("depth.gcHighThreshold"));
        }
        if (params.getDoubleParameter("depth.gcBiasLowThreshold") != null || params.getDoubleParameter("depth.gcBiasHighThreshold") != null) {
            mComputePerSampleMasks = true;
            loader.setBiasThresholds(params.getDoubleParameter("depth.gcBiasLowThreshold"), params.getDoubleParameter("depth.gcBiasHighThreshold"));
        }
        return getGenotypingContext().getMetaData().getGCProfileMap(loader);
    }

    /**
     * The read length defaults to 100 unless depth.m2ReadLength is set, and is passed to the mask
     * algorithm together with the reference and BWT directory.
     */
    private GenomeMaskAlgorithm createGenomeMaskAlgorithm() {
        ParameterBundle params = getParameters();
        int readLength = 100;  // Default value.
        if (params.getIntegerParameter("depth.m2ReadLength") != null) {
            readLength = params.getIntegerParameter("depth.m2ReadLength");
        }
        GenomeMaskAlgorithm algorithm = new GenomeMaskAlgorithm();
        algorithm.setDebug(defaultToFalse(params.getBooleanParameter("depth.debugGenomeMaskAlgorithm")));
        algorithm.setReferenceSequenceFile(getGenotypingContext().getReferenceSequenceFile());
        algorithm.setBwtFileDirectory(getGenotypingContext().getBwtFileDirectory());
        algorithm.setReadLength(readLength);
        return algorithm;
    }

    /**
     * Releases the cache, the replay reader and the writers, closing the writers flushes their
     * rows. Exceptions from closing the reader are ignored. mRefReadCountAlgorithm is not cleared,
     * so a later init() returns early and does not reopen the outputs.
     */
    @Override
    protected void close() {
        if (mGenomeMaskAlgorithm != null) {
            // Release the genome mask algorithm.
            mGenomeMaskAlgorithm = null;
        }
        if (mReadCountCache != null) {
            mReadCountCache.close();
            mReadCountCache = null;
        }
        if (mReadCountFileReader != null) {
            try {
                mReadCountFileReader.close();
            } catch (IOException exc) {
                // Ignored while shutting down.
            }
            mReadCountFileReader = null;
        }
        if (mReadCountFileWriter != null) {
            mReadCountFileWriter.close();
            mReadCountFileWriter = null;
        }
        if (mExpectedCountFileWriter != null) {
            mExpectedCountFileWriter.close();
            mExpectedCountFileWriter = null;
        }
        if (mModelFileWriter != null) {
            mModelFileWriter.close();
            mModelFileWriter = null;
        }
    }

    /**
     * Inserts a directory between a file and its parent; for example, run/x.dat becomes
     * run/depth/x.dat.
     */
    private File interposeSubdirectory(File file, String subdir) {
        return new File(new File(file.getParentFile(), subdir), file.getName());
    }

    /**
     * NaN is written as NA; other values, including infinities, use Double.toString.
     */
    private String formatDouble(double value) {
        if (Double.isNaN(value)) {
            return "NA";
        }
        return Double.toString(value);
    }

    /**
     * NaN is written as NA; other values use the given format pattern.
     */
    private String formatDouble(double value, String format) {
        if (Double.isNaN(value)) {
            return "NA";
        }
        return String.format(format, value);
    }

    private String[] toArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }
}
