/*
 * Combines insert-size histograms from several input files into one output file, keyed by read
 * group path. The public entry point picks a strategy from the assume-disjoint flag: either
 * collect every histogram into an ordered map, merging entries that share a path, then write them
 * all, or stream each input entry straight into the output. The overwrite flag decides how an
 * existing output file is treated. IOExceptions are rethrown unchecked.
 */
package org.tornenex.sv.metadata.isize;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.metadata.ReadGroupPath;
import org.tornenex.sv.util.io.FileLocation;

public class InsertSizeHistogramMerger
{
    private boolean mOverwrite = true;
    /**
     * When true, entries are copied without checking for or combining histograms that share a
     * path.
     */
    private boolean mAssumeDisjoint = false;

    
    public boolean getOverwrite()
    {
        return mOverwrite;
    }

    public void setOverwrite(boolean value)
    {
        mOverwrite = value;
    }

    public boolean getAssumeDisjoint()
    {
        return mAssumeDisjoint;
    }

    public void setAssumeDisjoint(boolean value)
    {
        mAssumeDisjoint = value;
    }
    
    
    public void mergeHistograms(File outputFile, List<FileLocation> inputFiles)
    {
        try
        {
            if (mAssumeDisjoint)
            {
                mergeDisjoint(outputFile, inputFiles);
            }
            else
            {
                mergeNonDisjoint(outputFile, inputFiles);
            }
        }
        catch (IOException exc)
        {
            // Keeps the original message and cause so callers need no throws clause.
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    
    private void mergeNonDisjoint(File outputFile, List<FileLocation> inputFiles)
        throws IOException
    {
        //  load current histograms
        Map<ReadGroupPath, InsertSizeHistogram> histogramMap = null;
        // Starts empty when overwriting or when no regular file exists yet; otherwise the existing
        // output histograms seed the map, so new inputs add to them.
        if ((mOverwrite) || (!outputFile.isFile()))
        {
            // Insertion order is kept, so paths are written in the order first seen.
            histogramMap = new LinkedHashMap<ReadGroupPath, InsertSizeHistogram>();
        }
        else
        {
            InsertSizeHistogramFile histFile = new InsertSizeHistogramFile(new FileLocation(outputFile));
            histogramMap = histFile.getHistogramMap();
        }
        
        //  load and merge new histograms
        for (FileLocation inputFile : inputFiles)
        {
            InsertSizeHistogramFile histFile = new InsertSizeHistogramFile(inputFile);
            for (Map.Entry<ReadGroupPath, InsertSizeHistogram> entry : histFile)
            {
                ReadGroupPath path = entry.getKey();
                InsertSizeHistogram newHistogram = entry.getValue();
                InsertSizeHistogram oldHistogram = histogramMap.get(path);
                
                // The first histogram seen for a path is stored as is and absorbs later ones; with
                // path A in three inputs, input 1's histogram ends up merged with inputs 2 and 3.
                if (oldHistogram == null)
                {
                    histogramMap.put(path, newHistogram);
                }
                else
                {
                    oldHistogram.merge(newHistogram);
                }
            }
        }
        
        //  write merged histograms
        outputFile.delete();
        // All data is already in memory, so the output is recreated empty even when it was read as
        // the seed.
        outputFile.createNewFile();
        InsertSizeHistogramFile outputHistFile = new InsertSizeHistogramFile(new FileLocation(outputFile));
        
        for (Map.Entry<ReadGroupPath, InsertSizeHistogram> entry : histogramMap.entrySet())
        {
            ReadGroupPath path = entry.getKey();
            InsertSizeHistogram histogram = entry.getValue();
            outputHistFile.addHistogram(path, histogram);
        }
        
        outputHistFile.close();
    }
    
    
    private void mergeDisjoint(File outputFile, List<FileLocation> inputFiles)
        throws IOException
    {
        // Without overwrite an existing file is kept, and createNewFile then leaves it in place
        // rather than making a new one.
        if (mOverwrite && (outputFile.isFile()))
        {
            outputFile.delete();
        }
        
        outputFile.createNewFile();
        InsertSizeHistogramFile outputHistFile = new InsertSizeHistogramFile(new FileLocation(outputFile));

        for (FileLocation inputFile : inputFiles)
        {
            InsertSizeHistogramFile histFile = new InsertSizeHistogramFile(inputFile);
            for (Map.Entry<ReadGroupPath, InsertSizeHistogram> entry : histFile)
            {
                ReadGroupPath path = entry.getKey();
                InsertSizeHistogram histogram = entry.getValue();
                outputHistFile.addHistogram(path, histogram);
            }
            histFile.close();
        }
        
        outputHistFile.close();
    }

}
