package org.tornenex.sv.dataset;

import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.nio.file.Paths;
import java.util.Objects;

import org.tornenex.sv.util.io.FileLocation;

/**
 * The location of a SAM/BAM/CRAM input file, with its index and the reference it needs.
 */
public class SAMLocation {

    private final FileLocation mLocation;
    private final FileLocation mIndexLocation;
    private final String mReferenceLocation;

    private SAMLocation(FileLocation location, FileLocation indexLocation, String referenceLocation) {
        mLocation = location;
        mIndexLocation = indexLocation;
        mReferenceLocation = referenceLocation;
    }

    /**
     * Creates a location from a path; the index is looked up in the index cache directory, if given.
     */
    public static SAMLocation create(String location, String indexCacheLocation, String referenceLocation) {
        FileLocation indexLocation = null;
        if (indexCacheLocation != null) {
            String name = new FileLocation(location).getPath().getFileName().toString();
            indexLocation = new FileLocation(new FileLocation(indexCacheLocation).getPath().resolve(name + ".bai"));
        }
        return new SAMLocation(new FileLocation(location), indexLocation, referenceLocation);
    }

    public static SAMLocation create(FileLocation location, FileLocation indexLocation, String referenceLocation) {
        return new SAMLocation(location, indexLocation, referenceLocation);
    }

    public FileLocation getLocation() {
        return mLocation;
    }

    /**
     * Opens the file with htsjdk, with its index (from the cache or beside the file) and reference.
     */
    public SamReader createSamFileReader() {
        SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
        if (mReferenceLocation != null) {
            factory.referenceSequence(Paths.get(mReferenceLocation));
        }
        SamInputResource resource = SamInputResource.of(mLocation.getPath());
        if (mIndexLocation != null) {
            resource.index(mIndexLocation.getPath());
        }
        return factory.open(resource);
    }

    @Override
    public String toString() {
        return mLocation.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SAMLocation && mLocation.equals(((SAMLocation) o).mLocation)
            && Objects.equals(mIndexLocation, ((SAMLocation) o).mIndexLocation);
    }

    @Override
    public int hashCode() {
        return mLocation.hashCode();
    }
}
