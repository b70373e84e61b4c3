/*
 * Holds the command-line options shared by the annotators, filled into the @Argument fields, and
 * turns them into usable objects on request. Heavy resources (reference, metadata, genome mask,
 * ploidy and gender maps, population map) are opened on first request and cached in private
 * fields. Lists, booleans, the sequence translation map and the gene type filter are parsed again
 * on each call. Metadata and the ploidy and gender maps work together: getMetaData attaches any
 * maps given by file, and the map getters fall back on the metadata's maps when no file is given.
 * An invalid -variantIntervalMode is reported only when parseVariantIntervalMode is called.
 */
package org.tornenex.sv.annotation;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.metadata.gender.GenderMap;
import org.tornenex.sv.metadata.ploidy.PloidyMap;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 * The arguments shared by all annotators (the *ArgDoc classes document the ones each annotator reads).
 */
public class SVAnnotatorArgumentCollection {

    /**
     * Opened lazily by getReferenceFile; getPloidyMap also reads it when opening a ploidy map
     * file.
     */
    @Argument(fullName="referenceFile", shortName="R", required=false, doc="Reference sequence (indexed fasta)")
    private File mReferenceFile = null;

    /**
     * Passed through CommandLineParser.parseStringList and handed to MetaData.open by getMetaData.
     */
    @Argument(fullName="metaDataLocation", shortName="md", required=false, doc="Path to meta-data directory")
    private List<String> mMetaDataLocationList = null;

    @Argument(fullName="auxFilePrefix", shortName="auxFilePrefix", required=false, doc="Prefix of the genotyping aux files")
    private String mAuxFilePrefix = null;

    @Argument(fullName="tempDir", shortName="tempDir", required=false, doc="Directory for temporary files")
    private File mTempDirectory = null;

    /**
     * getSampleList parses these values anew on every call; SVAnnotator.getSampleList forwards to
     * it.
     */
    @Argument(fullName="sample", shortName="sample", required=false, doc="Sample(s) or .list file of sample names")
    private List<String> mSampleArgs = null;

    @Argument(fullName="population", shortName="population", required=false, doc="Population(s) or .list file of populations")
    private List<String> mPopulationArgs = null;

    /**
     * Each file maps sample to population; getPopulationToSamplesMap merges all files, so a sample
     * listed under two populations in different files ends up in both sets.
     */
    @Argument(fullName="populationMapFile", shortName="populationMapFile", required=false, doc="Map file(s) of sample to population")
    private List<File> mPopulationMapFiles = null;

    @Argument(fullName="ploidyMapFile", shortName="ploidyMapFile", required=false, doc="Map file containing ploidy information")
    private File mPloidyMapFile = null;

    /**
     * Kept as text and resolved to file locations by CommandLineParser.parseFileLocationList in
     * getGenderMap.
     */
    @Argument(fullName="genderMapFile", shortName="genderMapFile", required=false, doc="Map file(s) containing the gender for each sample")
    private List<String> mGenderMapFiles = null;

    @Argument(fullName="genomeMaskFile", shortName="genomeMaskFile", required=false, doc="Alignability mask for reference sequence")
    private List<File> mGenomeMaskFiles = null;

    /**
     * Boolean options are kept as text, default "true", and converted by
     * CommandLineParser.parseBoolean each time the getter runs.
     */
    @Argument(fullName="filterVariants", shortName="filterVariants", required=false, doc="True to ignore variants that have been filtered")
    private String mFilterVariants = "true";

    @Argument(fullName="filterGenotypes", shortName="filterGenotypes", required=false, doc="True to ignore genotypes that have been filtered")
    private String mFilterGenotypes = "true";

    @Argument(fullName="genotypeQualityThreshold", shortName="genotypeQualityThreshold", required=false, doc="Ignore genotypes below this genotype quality")
    private Double mGenotypeQualityThreshold = null;

    @Argument(fullName="comparisonFile", shortName="comparisonFile", required=false, doc="VCF file of variants for comparison")
    private File mComparisonFile = null;

    /**
     * Read case-insensitively by parseVariantIntervalMode, which SVAnnotator.getVariantInterval
     * uses to choose the minimum, nominal or maximum interval of a site.
     */
    @Argument(fullName="variantIntervalMode", shortName="variantIntervalMode", required=false, doc="NOMINAL (default), MINIMUM or MAXIMUM")
    private String mVariantIntervalMode = "NOMINAL";

    @Argument(fullName="reciprocalOverlapRankBy", shortName="reciprocalOverlapRankBy", required=false, doc="LENGTH or FRACTION (default)")
    private String mReciprocalOverlapRankBy = "FRACTION";

    @Argument(fullName="reciprocalOverlapCompareIds", shortName="reciprocalOverlapCompareIds", required=false, doc="Use IDs to avoid comparing a variant with itself")
    private String mReciprocalOverlapCompareIds = "true";

    /**
     * Thresholds left unset stay null; the getters return the boxed value with no default.
     */
    @Argument(fullName="duplicateScoreThreshold", shortName="duplicateScoreThreshold", required=false, doc="Concordance LOD score threshold")
    private Double mDuplicateScoreThreshold = null;

    @Argument(fullName="duplicateLegacyScoreThreshold", shortName="duplicateLegacyScoreThreshold", required=false, doc="Legacy concordance score threshold")
    private Double mDuplicateLegacyScoreThreshold = null;

    @Argument(fullName="duplicateOverlapThreshold", shortName="duplicateOverlapThreshold", required=false, doc="Minimum overlap of redundant events")
    private Double mDuplicateOverlapThreshold = null;

    /**
     * Null unless given; RedundancyAlgorithm.setOverlapDenominator accepts only UNION or SHORTEST
     * and throws ArgumentException for other text.
     */
    @Argument(fullName="duplicateOverlapDenominator", shortName="duplicateOverlapDenominator", required=false, doc="UNION or SHORTEST")
    private String mDuplicateOverlapDenominator = null;

    @Argument(fullName="discordantGenotypeThreshold", shortName="discordantGenotypeThreshold", required=false, doc="Maximum discordant genotypes of redundant events")
    private Integer mDiscordantGenotypeThreshold = null;

    /**
     * Defaults to 1 rather than null, unlike the other numeric thresholds here.
     */
    @Argument(fullName="classifyMinimumObservations", shortName="classifyMinimumObservations", required=false, doc="Minimum confident observations per copy number class")
    private Integer mClassifyMinimumObservations = 1;

    @Argument(fullName="eventMapFile", shortName="eventMapFile", required=false, doc="Map of variant IDs to comparison IDs")
    private File mEventMapFile = null;

    @Argument(fullName="compareOverlappingVariants", shortName="compareOverlappingVariants", required=false, doc="Compare with all overlapping variants")
    private String mCompareOverlappingVariants = "false";

    @Argument(fullName="useBestGenotypeEncoding", shortName="useBestGenotypeEncoding", required=false, doc="Use the better of the two genotype encodings")
    private String mUseBestGenotypeEncoding = "false";

    @Argument(fullName="variant", shortName="variant", required=false, doc="Variant ID(s) or .list file of IDs to compare")
    private List<String> mVariantArgs = null;

    /**
     * Output paths for comparison reports; this class only stores them and does not open them.
     */
    @Argument(fullName="comparisonTruthFile", shortName="comparisonTruthFile", required=false, doc="Output file of truth data")
    private File mComparisonTruthFile = null;

    @Argument(fullName="comparisonDiscordantTruthFile", shortName="comparisonDiscordantTruthFile", required=false, doc="Output file of discordant truth data")
    private File mComparisonDiscordantTruthFile = null;

    @Argument(fullName="comparisonDiscordantDetailFile", shortName="comparisonDiscordantDetailFile", required=false, doc="Output file of discordant genotype details")
    private File mComparisonDiscordantDetailFile = null;

    @Argument(fullName="perSampleSummaryFile", shortName="perSampleSummaryFile", required=false, doc="Output file of per-sample concordance")
    private File mPerSampleSummaryFile = null;

    @Argument(fullName="repeatTrackFile", shortName="repeatTrackFile", required=false, doc="UCSC repeat masker track file")
    private File mRepeatTrackFile = null;

    @Argument(fullName="tagFile", shortName="tagFile", required=false, doc="VCF file of tag SNPs")
    private File mTagFile = null;

    @Argument(fullName="tagWindowSize", shortName="tagWindowSize", required=false, doc="Window around the variant searched for tags")
    private Integer mTagWindowSize = null;

    @Argument(fullName="tagR2Threshold", shortName="tagR2Threshold", required=false, doc="Minimum r2 of reported tags")
    private Double mTagR2Threshold = null;

    @Argument(fullName="geneTrackFile", shortName="geneTrackFile", required=false, doc="File of gene models (GTF format)")
    private File mGeneTrackFile = null;

    /**
     * getSequenceTranslationMap reads this file again on every call.
     */
    @Argument(fullName="sequenceTranslationMapFile", shortName="sequenceTranslationMapFile", required=false, doc="Map of annotation sequence names to reference names")
    private File mSequenceTranslationMapFile = null;

    @Argument(fullName="geneTypeFilter", shortName="geneTypeFilter", required=false, doc="Gene types to consider")
    private List<String> mGeneTypeFilter = null;

    @Argument(fullName="geneDescriptionFile", shortName="geneDescriptionFile", required=false, doc="Map of gene names to descriptions")
    private File mGeneDescriptionFile = null;

    /**
     * Caches of objects built from the arguments above; null means not yet built or not
     * configured, and the getters try to build it again on the next call.
     */
    private IndexedFastaFile mReference = null;
    private MetaData mMetaData = null;
    private GenomeMask mGenomeMask = null;
    private PloidyMap mPloidyMap = null;
    private GenderMap mGenderMap = null;
    private Map<String, Set<String>> mPopulationToSamplesMap = null;

    /**
     * Opens the indexed fasta on the first call and reuses it; without -R it returns null.
     */
    public IndexedFastaFile getReferenceFile() {
        if (mReference == null && mReferenceFile != null) {
            mReference = IndexedFastaFile.open(mReferenceFile);
        }
        return mReference;
    }

    public MetaData getMetaData() {
        // mMetaData is assigned before any map is attached, and the attach calls below run only
        // when a map file was given, so getPloidyMap and getGenderMap take their file branch and
        // never re-enter getMetaData while it is unfinished.
        if (mMetaData == null && mMetaDataLocationList != null) {
            mMetaData = MetaData.open(CommandLineParser.parseStringList(mMetaDataLocationList));
            // Installing the file map into the metadata keeps it consistent with getPloidyMap,
            // which returns the same cached file map.
            if (mPloidyMapFile != null) {
                mMetaData.setPloidyMap(getPloidyMap());
            }
            if (mGenderMapFiles != null) {
                mMetaData.setGenderMap(getGenderMap());
            }
        }
        return mMetaData;
    }

    /** The -ploidyMapFile map, else that of the metadata. */
    public PloidyMap getPloidyMap() {
        // Resolution example: with -ploidyMapFile the file is opened against the reference from
        // -R; with only -md the metadata's map is taken; with neither, null is returned and the
        // lookup is repeated on the next call.
        if (mPloidyMap == null) {
            if (mPloidyMapFile != null) {
                mPloidyMap = PloidyMap.open(mPloidyMapFile, getReferenceFile());
            } else if (getMetaData() != null) {
                mPloidyMap = getMetaData().getPloidyMap();
            }
        }
        return mPloidyMap;
    }

    /** The -genderMapFile map, else that of the metadata. */
    public GenderMap getGenderMap() {
        // Same order as getPloidyMap: an explicit gender map file wins over the metadata's map,
        // and a null result is not cached.
        if (mGenderMap == null) {
            if (mGenderMapFiles != null) {
                mGenderMap = GenderMap.open(CommandLineParser.parseFileLocationList(mGenderMapFiles));
            } else if (getMetaData() != null) {
                mGenderMap = getMetaData().getGenderMap();
            }
        }
        return mGenderMap;
    }

    public GenomeMask getGenomeMask() {
        // All mask files are handed to GenomeMask.open together and the result is cached.
        if (mGenomeMask == null && mGenomeMaskFiles != null) {
            mGenomeMask = GenomeMask.open(mGenomeMaskFiles);
        }
        return mGenomeMask;
    }

    public String getAuxFilePrefix() {
        return mAuxFilePrefix;
    }

    public File getTempDirectory() {
        return mTempDirectory;
    }

    /**
     * Not cached: CommandLineParser.parseStringList runs on each call.
     */
    public List<String> getSampleList() {
        return CommandLineParser.parseStringList(mSampleArgs);
    }

    public List<String> getPopulationList() {
        return CommandLineParser.parseStringList(mPopulationArgs);
    }

    /** Populations and their samples from the -populationMapFile files (sample, population per line). */
    public Map<String, Set<String>> getPopulationToSamplesMap() {
        // Built once from all population map files on the first call; null when no
        // -populationMapFile was given.
        if (mPopulationToSamplesMap == null && mPopulationMapFiles != null) {
            mPopulationToSamplesMap = new LinkedHashMap<String, Set<String>>();
            for (File file : mPopulationMapFiles) {
                for (Map.Entry<String, String> entry : CommandLineParser.parseStringMap(file).entrySet()) {
                    // computeIfAbsent creates a population's set the first time it is seen; the
                    // linked collections keep populations and samples in the order the parsed maps
                    // yield them, e.g. entries s1 to A, s2 to B, s3 to A give A={s1, s3} and
                    // B={s2}.
                    mPopulationToSamplesMap.computeIfAbsent(entry.getValue(), key -> new LinkedHashSet<String>()).add(entry.getKey());
                }
            }
        }
        return mPopulationToSamplesMap;
    }

    public boolean getFilterVariants() {
        // Unlike the cached resources, this flag is converted from text on every call.
        return CommandLineParser.parseBoolean(mFilterVariants);
    }

    public boolean getFilterGenotypes() {
        return CommandLineParser.parseBoolean(mFilterGenotypes);
    }

    public Double getGenotypeQualityThreshold() {
        return mGenotypeQualityThreshold;
    }

    public File getComparisonFile() {
        return mComparisonFile;
    }

    /** Returns the interval mode of -variantIntervalMode: -1 (MINIMUM), 0 (NOMINAL) or 1 (MAXIMUM). */
    public int parseVariantIntervalMode() {
        // toUpperCase makes the match case-insensitive, e.g. "maximum" gives 1.
        switch (mVariantIntervalMode.toUpperCase()) {
            case "MINIMUM": return -1;
            case "NOMINAL": return 0;
            case "MAXIMUM": return 1;
            // Unknown text is reported here, each time the mode is read, rather than during
            // argument parsing.
            default: throw new ArgumentException("Invalid variantIntervalMode: " + mVariantIntervalMode);
        }
    }

    public String getReciprocalOverlapRankBy() {
        return mReciprocalOverlapRankBy;
    }

    public boolean getReciprocalOverlapCompareIds() {
        return CommandLineParser.parseBoolean(mReciprocalOverlapCompareIds);
    }

    public Double getDuplicateScoreThreshold() {
        return mDuplicateScoreThreshold;
    }

    public Double getDuplicateLegacyScoreThreshold() {
        return mDuplicateLegacyScoreThreshold;
    }

    public Double getDuplicateOverlapThreshold() {
        return mDuplicateOverlapThreshold;
    }

    public String getDuplicateOverlapDenominator() {
        return mDuplicateOverlapDenominator;
    }

    public Integer getDiscordantGenotypeThreshold() {
        return mDiscordantGenotypeThreshold;
    }

    public Integer getClassifyMinimumObservations() {
        return mClassifyMinimumObservations;
    }

    public File getEventMapFile() {
        return mEventMapFile;
    }

    public boolean getCompareOverlappingVariants() {
        return CommandLineParser.parseBoolean(mCompareOverlappingVariants);
    }

    public boolean getUseBestGenotypeEncoding() {
        return CommandLineParser.parseBoolean(mUseBestGenotypeEncoding);
    }

    public List<String> getVariantList() {
        return CommandLineParser.parseStringList(mVariantArgs);
    }

    public File getComparisonTruthFile() {
        return mComparisonTruthFile;
    }

    public File getComparisonDiscordantTruthFile() {
        return mComparisonDiscordantTruthFile;
    }

    public File getComparisonDiscordantDetailFile() {
        return mComparisonDiscordantDetailFile;
    }

    public File getPerSampleSummaryFile() {
        return mPerSampleSummaryFile;
    }

    public File getRepeatTrackFile() {
        return mRepeatTrackFile;
    }

    public File getTagFile() {
        return mTagFile;
    }

    public Integer getTagWindowSize() {
        return mTagWindowSize;
    }

    public Double getTagR2Threshold() {
        return mTagR2Threshold;
    }

    public File getGeneTrackFile() {
        return mGeneTrackFile;
    }

    public Map<String, String> getSequenceTranslationMap() {
        // The file is parsed again on each call, so callers looking up many names should keep the
        // returned map.
        return CommandLineParser.parseStringMap(mSequenceTranslationMapFile);
    }

    public Set<String> getGeneTypeFilter() {
        List<String> types = CommandLineParser.parseStringList(mGeneTypeFilter);
        // Converting to a HashSet drops duplicate types and their order; a null parsed list stays
        // null.
        return types == null ? null : new HashSet<String>(types);
    }

    public File getGeneDescriptionFile() {
        return mGeneDescriptionFile;
    }
}
