/*
 * Runs depth-based copy number genotyping on arbitrary genome intervals. The reference, mask,
 * metadata, data set and temp directory setters all write into one GenotypingContext, which is
 * handed to the depth module. Call the setters and setParameters first, then initialize, which
 * builds the module with depth options overridden so that fractional copy numbers are emitted and
 * no count, model or normalization files are read or written. After that, each genotypeInterval
 * call wraps an interval as a CNP and delegates to the module, and close releases it.
 */
package org.tornenex.sv.genotyping;

import java.io.File;

import org.apache.log4j.Logger;
import org.tornenex.sv.dataset.DataSet;
import org.tornenex.sv.main.SVGenotyper;
import org.tornenex.sv.mask.GenomeMask;
import org.tornenex.sv.metadata.MetaData;
import org.tornenex.sv.util.CNP;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
 *
 * Driver for running depth genotyping with additional control over the context
 *
 */
public class DepthGenotyper {
    private ParameterBundle mParameters = null;
    private GenotypingContext mGenotypingContext = new GenotypingContext();

    private GenotypingDepthModule mDepthModule = null;


    public void setParameters(ParameterBundle value) {
        mParameters = value;
    }

    public IndexedFastaFile getReferenceFile() {
        return mGenotypingContext.getReferenceSequenceFile();
    }

    public void setReferenceFile(IndexedFastaFile value) {
        mGenotypingContext.setReferenceSequenceFile(value);
    }

    public void setGenomeMask(GenomeMask value) {
        mGenotypingContext.setGenomeMask(value);
    }

    public void setMetaData(MetaData value) {
        mGenotypingContext.setMetaData(value);
    }

    public void setDataSet(DataSet value) {
        mGenotypingContext.setDataSet(value);
    }

    public void setTempDirectory(File value) {
        mGenotypingContext.setTempDirectory(value);
    }

    public void initialize() {
        // Overrides go into a bundle built from mParameters, not into mParameters itself.
        ParameterBundle moduleParameters = new ParameterBundle(mParameters);
        moduleParameters.setParameter("depth.emitFractionalCopyNumber", true);
        // A zero threshold keeps the effective length from being compared against any positive
        // cutoff.
        moduleParameters.setParameter("depth.effectiveLengthThreshold", 0);
        moduleParameters.setParameter("depth.readReadCounts", false);
        moduleParameters.setParameter("depth.writeReadCounts", false);
        moduleParameters.setParameter("depth.writeExpectedCounts", false);
        moduleParameters.setParameter("depth.writeModels", false);
        moduleParameters.setParameter("depth.writeNormalization", false);

        GenotypingDepthModule depthModule = new GenotypingDepthModule();
        depthModule.setVerbose(true);
        depthModule.setLogger(Logger.getLogger(SVGenotyper.class));
        depthModule.setParameters(moduleParameters);
        depthModule.setGenotypingContext(mGenotypingContext);

        // Makes the module's results carry the read counts along with the genotypes.
        depthModule.setReturnReadCounts(true);
        depthModule.init();
        // Assigned only after init returns, so if init throws, mDepthModule stays null and
        // genotypeInterval keeps rejecting calls.
        mDepthModule = depthModule;
    }

    public void close() {
        mDepthModule.close();
    }

    public GenotypingDepthResult genotypeInterval(GenomeInterval interval) {
        if (mDepthModule == null) {
            throw new IllegalStateException("DepthGenotyper is not initialized");
        }
        // The interval's string form becomes the CNP id, so identical intervals get identical ids.
        String cnpId = interval.toString();
        // Positions come straight from the interval, shifted by one on the outer side: for start
        // 1000 and end 2000 the arguments are 1000, 999, 2001, 2000.
        CNP cnp = new CNP(cnpId,
                          interval.getSequenceName(),
                          interval.getStart(),
                          interval.getStart() - 1,
                          interval.getEnd() + 1,
                          interval.getEnd());
        cnp.setCnpType("CNV");
        return mDepthModule.genotypeCnp(cnp);
    }
}
