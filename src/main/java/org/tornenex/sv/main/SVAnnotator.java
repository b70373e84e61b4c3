/*
 * Annotates each site of an input VCF with INFO and per-sample FORMAT values from a chosen set of
 * annotators, and writes the annotated sites if an output file is given. run builds the annotators
 * by looking up their classes by name, gives each the shared argument collection and report
 * settings, initializes them, then streams each site through annotate. The output header is the
 * input's metadata plus each annotator's header lines, so the writer is opened before any site is
 * added. After the last site each annotator gets onTraversalDone and then close, in list order,
 * and the reader and writer are closed even on failure.
 */
package org.tornenex.sv.main;

import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.GenotypeBuilder;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.gatk.utils.commandline.Argument;
import org.tornenex.gatk.utils.commandline.ArgumentCollection;
import org.tornenex.sv.annotation.SVAnnotatorArgumentCollection;
import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.commandline.CommandLineParser;
import org.tornenex.sv.commandline.CommandLineProgram;
import org.tornenex.sv.util.vcf.VCFReader;

/**
 * The start of the variant annotators:
 * {@code SVAnnotator -A Name [-A Name2] -vcf in.vcf [-O out.vcf] [-R ref.fasta] [-md md] [-writeReport true] ...}.
 * {@code -A Name} runs org.tornenex.sv.annotation.NameAnnotator on each site; the INFO (and FORMAT)
 * fields the annotators return are added to the output VCF. Reports go to reportDirectory/Name.report.dat.
 */
public class SVAnnotator extends CommandLineProgram {

    /**
     * Package in which createAnnotator looks up annotator classes by name.
     */
    private static final String ANNOTATION_PACKAGE = "org.tornenex.sv.annotation";

    /**
     * The order of the names sets the order the annotators run, so a later annotator's value for a
     * key overwrites an earlier one's in annotate.
     */
    @Argument(fullName="annotator", shortName="A", required=true, doc="Annotator(s) to run, by name (e.g. ReciprocalOverlap)")
    private List<String> mAnnotatorNames = null;

    @Argument(fullName="vcfFile", shortName="vcf", required=true, doc="Input VCF file")
    private File mInputFile = null;

    @Argument(fullName="outputFile", shortName="O", required=false, doc="Annotated output VCF file (none if absent)")
    private File mOutputFile = null;

    /**
     * Kept as text and turned into a boolean by CommandLineParser.parseBoolean in run.
     */
    @Argument(fullName="writeReport", shortName="writeReport", required=false, doc="True to write each annotator's report")
    private String mWriteReport = "false";

    @Argument(fullName="writeSummary", shortName="writeSummary", required=false, doc="True to write each annotator's summary")
    private String mWriteSummary = "false";

    @Argument(fullName="reportDirectory", shortName="reportDirectory", required=false, doc="Directory of the reports (default: current)")
    private File mReportDirectory = new File(".");

    /**
     * The one instance is handed to every annotator through setArguments.
     */
    @ArgumentCollection
    private SVAnnotatorArgumentCollection mArguments = new SVAnnotatorArgumentCollection();

    public static void main(String[] args) throws Exception {
        run(new SVAnnotator(), args);
    }

    @Override
    protected int run() {
        // Fully qualified because this class has the same simple name as the annotator interface.
        List<org.tornenex.sv.annotation.SVAnnotator> annotators = new ArrayList<org.tornenex.sv.annotation.SVAnnotator>();
        // Every annotator is created before any file is opened, so an unknown name fails before
        // any work is done.
        for (String name : CommandLineParser.parseStringList(mAnnotatorNames)) {
            annotators.add(createAnnotator(name));
        }
        boolean writeReport = CommandLineParser.parseBoolean(mWriteReport);
        boolean writeSummary = CommandLineParser.parseBoolean(mWriteSummary);
        // The report directory is checked and created only when a report or summary is asked for;
        // otherwise a missing directory is never touched.
        if ((writeReport || writeSummary) && !mReportDirectory.isDirectory() && !mReportDirectory.mkdirs()) {
            throw new ArgumentException("Cannot create report directory " + mReportDirectory);
        }
        for (org.tornenex.sv.annotation.SVAnnotator annotator : annotators) {
            // setArguments must come before initialize, which may depend on the arguments and
            // report settings.
            annotator.setArguments(mArguments, mReportDirectory, writeReport, writeSummary);
            annotator.initialize();
        }

        VCFReader reader = new VCFReader(mInputFile);
        VariantContextWriter writer = null;
        try {
            // Without -O no writer exists, but every site is still annotated, so the annotators
            // still see all sites for their reports and summaries.
            writer = (mOutputFile == null) ? null : openWriter(reader.getHeader(), annotators);
            for (VariantContext vc : reader) {
                VariantContext result = annotate(vc, annotators);
                if (writer != null) {
                    writer.add(result);
                }
            }
            // Runs only after every site has been read; an exception while reading skips these
            // calls.
            for (org.tornenex.sv.annotation.SVAnnotator annotator : annotators) {
                annotator.onTraversalDone();
                annotator.close();
            }
        } finally {
            reader.close();
            if (writer != null) {
                writer.close();
            }
        }
        return 0;
    }

    /**
     * Returns the site with the INFO and FORMAT fields of all annotators added.
     */
    private VariantContext annotate(VariantContext vc, List<org.tornenex.sv.annotation.SVAnnotator> annotators) {
        // A copy of the site's attributes: keys an annotator returns overwrite input values of the
        // same name, and new keys follow the input's keys in insertion order.
        Map<String, Object> info = new LinkedHashMap<String, Object>(vc.getAttributes());
        // FORMAT values per sample name; a sample gets an entry only once an annotator returns a
        // non-null map for it.
        Map<String, Map<String, Object>> format = new LinkedHashMap<String, Map<String, Object>>();
        for (org.tornenex.sv.annotation.SVAnnotator annotator : annotators) {
            putValues(info, annotator.annotate(vc));
            for (Genotype gt : vc.getGenotypes()) {
                Map<String, Object> values = annotator.annotate(vc, gt);
                if (values != null) {
                    // Several annotators' values for one sample merge into that sample's single
                    // map.
                    putValues(format.computeIfAbsent(gt.getSampleName(), key -> new LinkedHashMap<String, Object>()), values);
                }
            }
        }
        VariantContextBuilder builder = new VariantContextBuilder(vc).attributes(info);
        // If no annotator returned FORMAT values, the site keeps its original genotypes.
        if (!format.isEmpty()) {
            List<Genotype> genotypes = new ArrayList<Genotype>();
            for (Genotype gt : vc.getGenotypes()) {
                Map<String, Object> values = format.get(gt.getSampleName());
                // Samples without values keep their genotype object; the others are rebuilt from
                // it with the collected values set as attributes.
                genotypes.add(values == null ? gt : new GenotypeBuilder(gt).attributes(values).make());
            }
            builder.genotypes(genotypes);
        }
        return builder.make();
    }

    /**
     * A null map adds nothing, and null values are skipped so they never remove or blank a key;
     * for example, merging {A=1, B=null} into {B=2} gives {B=2, A=1}.
     */
    private static void putValues(Map<String, Object> target, Map<String, Object> values) {
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (entry.getValue() != null) {
                    target.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private VariantContextWriter openWriter(VCFHeader inputHeader, List<org.tornenex.sv.annotation.SVAnnotator> annotators) {
        // A LinkedHashSet keeps the input lines first and drops any line an annotator declares
        // again that is equal to one already present.
        Set<VCFHeaderLine> lines = new LinkedHashSet<VCFHeaderLine>(inputHeader.getMetaDataInInputOrder());
        for (org.tornenex.sv.annotation.SVAnnotator annotator : annotators) {
            List<VCFHeaderLine> descriptions = annotator.getDescriptions();
            if (descriptions != null) {
                lines.addAll(descriptions);
            }
        }
        // No index is built while writing, and ALLOW_MISSING_FIELDS_IN_HEADER lets sites carry
        // keys that no header line declares.
        VariantContextWriter writer = new VariantContextWriterBuilder().setOutputFile(mOutputFile)
            .unsetOption(Options.INDEX_ON_THE_FLY).setOption(Options.ALLOW_MISSING_FIELDS_IN_HEADER).build();
        // The genotype columns keep the input file's sample names.
        writer.writeHeader(new VCFHeader(lines, inputHeader.getGenotypeSamples()));
        return writer;
    }

    /**
     * Creates the annotator org.tornenex.sv.annotation.Name or NameAnnotator.
     */
    private static org.tornenex.sv.annotation.SVAnnotator createAnnotator(String name) {
        // NameAnnotator is tried before Name; for example, -A ReciprocalOverlap first tries
        // org.tornenex.sv.annotation.ReciprocalOverlapAnnotator, then
        // org.tornenex.sv.annotation.ReciprocalOverlap.
        for (String className : new String[] { name + "Annotator", name }) {
            try {
                Class<?> type = Class.forName(ANNOTATION_PACKAGE + "." + className);
                // A class that exists but is abstract or not an annotator falls through to the
                // next name instead of raising an error.
                if (org.tornenex.sv.annotation.SVAnnotator.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                    // Needs a no-argument constructor; without one, the
                    // ReflectiveOperationException below aborts the search.
                    return (org.tornenex.sv.annotation.SVAnnotator) type.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException exc) {
                // try the next name
            } catch (ReflectiveOperationException exc) {
                // Any reflective failure other than a missing class stops the search at once, even
                // if the other name would have worked.
                throw new RuntimeException("Cannot create annotator " + className + ": " + exc.getMessage(), exc);
            }
        }
        // Reached only when neither name gives a concrete annotator class.
        throw new ArgumentException("Unknown annotator (-A): " + name);
    }
}
