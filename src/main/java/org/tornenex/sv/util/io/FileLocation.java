/*
 * Keeps an input location as a string and derives from it, on demand, a Path, a buffered input
 * stream or an htsjdk seekable stream. Open failures become UncheckedIOException with the location
 * in the message. Equality and hashing use the exact string, so "a/b" and "./a/b" are different
 * locations.
 */
package org.tornenex.sv.util.io;

import htsjdk.samtools.seekablestream.SeekableFileStream;
import htsjdk.samtools.seekablestream.SeekableStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The location of an input file, given as a path.
 */
public class FileLocation {

    private final String mLocation;

    public FileLocation(String location) {
        mLocation = location;
    }

    public FileLocation(Path path) {
        this(path.toString());
    }

    public FileLocation(File file) {
        this(file.getPath());
    }

    public String getLocation() {
        return mLocation;
    }

    public Path getPath() {
        // Paths.get throws InvalidPathException if the string is not a valid path on this
        // platform.
        return Paths.get(mLocation);
    }

    public InputStream newInputStream() {
        try {
            // Each call opens a new stream, and the caller must close it.
            return new BufferedInputStream(Files.newInputStream(getPath()));
        } catch (IOException exc) {
            throw new UncheckedIOException("Cannot open " + this + ": " + exc.getMessage(), exc);
        }
    }

    public SeekableStream newSeekableStream() {
        try {
            // Opens the file each time it is called; the returned stream belongs to the caller.
            return new SeekableFileStream(getPath().toFile());
        } catch (IOException exc) {
            throw new UncheckedIOException("Cannot open " + this + ": " + exc.getMessage(), exc);
        }
    }

    @Override
    public String toString() {
        return mLocation;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain FileLocation.
        return o != null && o.getClass() == getClass() && mLocation.equals(((FileLocation) o).mLocation);
    }

    @Override
    public int hashCode() {
        return mLocation.hashCode();
    }
}
