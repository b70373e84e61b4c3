/*
 * Names one entry inside a zip archive. It keeps the archive's location as its inherited location
 * and holds the entry itself. Streams are opened through the entry's owning reader. Equality and
 * hashing use only the entry, not the inherited location.
 */
package org.tornenex.sv.util.zip;

import htsjdk.samtools.seekablestream.SeekableStream;

import java.io.InputStream;
import java.util.Objects;

import org.tornenex.sv.util.io.FileLocation;

/** Encapsulates the location of an entry in a zip file. */
public class ZipEntryLocation extends FileLocation {
  private ZipFileEntry mEntry;

  /** Creates a location from a zip file entry. */
  public ZipEntryLocation(ZipFileEntry entry) {
    super(entry.getZipFile().getLocation());
    mEntry=entry;
  }

  public ZipFileEntry getZipFileEntry() {
    return mEntry;
  }

  public FileLocation getArchiveLocation() {
    return new FileLocation(mEntry.getZipFile().getLocation());
  }

  /**
   * Looks the name up in the same archive as this entry; returns null when the archive has no
   * entry by that name.
   */
  public ZipEntryLocation getSiblingLocation(String entryName) {
    ZipFileEntry
      entry;

    entry=mEntry.getZipFile().getEntry(entryName);
    if (entry==null) return null;
    else return new ZipEntryLocation(entry);
  }

  public InputStream newInputStream() {
    return mEntry.getZipFile().openEntry(mEntry);
  }

  public SeekableStream newSeekableStream() {
    return mEntry.getZipFile().openSeekableEntry(mEntry);
  }

  /**
   * Prints the archive location, a slash, then the entry name.
   */
  public String toString() {
    return getLocation()+"/"+mEntry.getName();
  }

  /**
   * The exact class check means a subclass or a plain FileLocation is never equal to this.
   */
  public boolean equals(Object o) {
    return o!=null && o.getClass()==getClass() && equals((ZipEntryLocation)o);
  }

  /**
   * ZipFileEntry defines no equals, so two locations match only when they hold the same entry
   * object.
   */
  public boolean equals(ZipEntryLocation other) {
    return Objects.equals(mEntry, other.mEntry);
  }

  public int hashCode() {
    return Objects.hashCode(mEntry);
  }
}
