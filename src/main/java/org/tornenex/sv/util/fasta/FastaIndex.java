/*
 * Loads a whole .fai file in the constructor into a list that keeps file order and a map keyed by
 * sequence name. Later lookups and iteration need no I/O.
 */
package org.tornenex.sv.util.fasta;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A samtools fasta index (.fai), its entries in file order.
 */
public class FastaIndex implements Iterable<FastaIndexEntry> {

    private final List<FastaIndexEntry> mEntryList = new ArrayList<FastaIndexEntry>();
    private final Map<String, FastaIndexEntry> mEntryMap = new HashMap<String, FastaIndexEntry>();

    public FastaIndex(File indexFile) {
        try {
            // Reads every line at once; blank lines are skipped.
            for (String line : Files.readAllLines(indexFile.toPath())) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] fields = line.split("\t");
                // Columns in order: name, length, byte offset, bases per line, bytes per line.
                FastaIndexEntry entry = new FastaIndexEntry(fields[0], Long.parseLong(fields[1]),
                    Long.parseLong(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
                mEntryList.add(entry);
                // If a name appears twice, the map keeps the later entry while the list keeps
                // both.
                mEntryMap.put(entry.getSequenceName(), entry);
            }
        } catch (IOException exc) {
            throw new UncheckedIOException("Error reading fasta index " + indexFile + ": " + exc.getMessage(), exc);
        }
    }

    public FastaIndexEntry getEntry(String sequenceName) {
        // Returns null for a name not in the index.
        return mEntryMap.get(sequenceName);
    }

    public List<FastaIndexEntry> getEntryList() {
        // A read-only view, so callers and iterator() cannot change the entries.
        return Collections.unmodifiableList(mEntryList);
    }

    @Override
    public Iterator<FastaIndexEntry> iterator() {
        return getEntryList().iterator();
    }
}
