/*
 * Loads ploidy rules from a whitespace-separated text file, or builds a single catch-all rule, and
 * answers ploidy queries over genome intervals. Each rule pairs an optional interval and an
 * optional gender with an integer ploidy. checkEntryList validates the rule list before any
 * PloidyMap is constructed. getPloidy walks the rules in order, removing the covered parts of the
 * query and adding a length-weighted share of each rule's ploidy. getUniformPloidySegments cuts a
 * query at rule boundaries, and getIntegerPloidy rounds getPloidy's result.
 */
package org.tornenex.sv.metadata.ploidy;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.tornenex.sv.commandline.ArgumentException;
import org.tornenex.sv.metadata.gender.Gender;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.fasta.IndexedFastaFile;

/**
* Represents a map of ploidy rules for different genders and genomic intervals.
*/
public class PloidyMap
{
    public static final int DEFAULT_PLOIDY = 2;
    
	/**
	 * Rules are kept in file order; getPloidy relies on this order, and checkEntryList requires
	 * the wildcard rule to be the final one.
	 */
	private List<PloidyMapEntry> mEntryList = null;
	private IndexedFastaFile mReferenceFile = null;

	
    /**
     * Reached only through open and createUniformMap, and both validate the list with
     * checkEntryList first.
     */
    private PloidyMap(IndexedFastaFile referenceFile, List<PloidyMapEntry> entryList)
    {
        mReferenceFile = referenceFile;
        mEntryList = entryList;
    }

    
    public static PloidyMap open(File ploidyMapFile, IndexedFastaFile referenceFile)
    {
        if (!ploidyMapFile.exists())
        {
            throw new ArgumentException("Ploidy map file not found: " + ploidyMapFile);
        }
        
        return parsePloidyMapFile(ploidyMapFile, referenceFile);
    }
    
    
    /**
     * The single rule has a null interval and a null gender, so it covers every base for every
     * gender; checkEntryList accepts it because that sole wildcard is also the last rule.
     */
    public static PloidyMap createUniformMap(IndexedFastaFile referenceFile, int ploidy)
    {
        List<PloidyMapEntry> entryList = new ArrayList<PloidyMap.PloidyMapEntry>();
        entryList.add(new PloidyMapEntry(null, null, ploidy));
        checkEntryList(null, entryList);
        return new PloidyMap(referenceFile, entryList);
    }
    
    
    /**
     * Computes the average ploidy for the genomic interval for the given gender.
     * Returns a fractional value when the interval is not uniformly covered by a single ploidy segment.
     * Returns NaN if ploidy cannot be determined for this gender and genomic interval.
     */
	public double getPloidy(GenomeInterval interval, Gender gender)
	{
	    // Running mean: for query chr1:1-100, rule chr1:1-40 ploidy 2 and a wildcard ploidy 1, the
	    // result is 2*40/100 + 1*60/100 = 1.4.
	    double ploidy = 0.0;
	    int intervalLength = interval.getLength();
        if (intervalLength < 0)
        {
            return Double.NaN;
        }
	    else if (intervalLength == 0) //  special case: represents genome breakpoint
        {
            //  If 'interval' was specified as /chr,pos+1,pos/ then return ploidy value for /chr,pos,pos+1/
            interval = new GenomeInterval(interval.getSequenceName(), interval.getEnd(), interval.getStart());
            intervalLength = interval.getLength();
            if (intervalLength != 2)
            {
                throw new RuntimeException("Internal error: failed to correct ploidy interval " + interval);
            }
        }
	    
	    // Holds the parts of the query not yet claimed by any rule; it starts as the whole query
	    // and shrinks rule by rule.
	    List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
	    intervalList.add(interval);
	    
	    for (PloidyMapEntry entry : mEntryList)
	    {
	        GenomeInterval entryInterval = entry.getInterval();
	        Gender entryGender = entry.getGender();
	        
	        // Rules for another gender are skipped only when the query gender is known; rules with
	        // no gender are never skipped here.
	        if ((gender != null) && (gender != Gender.NONE) && (entryGender != null) && (gender != entryGender))
	        {
	            continue;
	        }
	        
    	    List<GenomeInterval> newIntervalList = new ArrayList<GenomeInterval>();
	        
	        for (GenomeInterval subInterval : intervalList)
	        {
                //  Compute overlap between 'subInterval' and current 'entry'
                int overlap = computeOverlapLength(subInterval, entryInterval);
                
                if (overlap == 0)
                {
                    newIntervalList.add(subInterval);
                    continue;
                }
                
                // An overlapping gender-specific rule cannot be resolved without a known gender,
                // so the whole result becomes NaN and any partial sum is discarded.
                if ((entryGender != null) && ((gender == null) || (gender == Gender.NONE)))
                {
                    //  gender-specific rule applies, but the gender is unknown
                    return Double.NaN;
                }
                
                //  Add contribution to ploidy mean according to overlap between 'subInterval' and current 'entry'
	            ploidy += entry.getPloidy() * (overlap / (double)intervalLength);
	            
	            //  compute residue not covered by 'entryInterval' - this will be evaluated using subsequent map entries
                List<GenomeInterval> residueList = computeResidue(subInterval, entryInterval);
                
                newIntervalList.addAll(residueList);
	        }
            
	        intervalList = newIntervalList;
	        // Once every base is claimed, later rules cannot change the result, so the loop stops
	        // early.
	        if (intervalList.isEmpty())
	        {
	            break;
	        }
	    }
	    
	    // This is reached when no applicable rule covers some bases; a map ending in a wildcard
	    // rule covers them all.
	    if (!intervalList.isEmpty())
	    {
	        throw new ArgumentException("Ploidy map does not fully contain interval: " + interval);
	    }
	    
	    return ploidy;
	}
	
	
	/**
	 * Returns -1 when getPloidy gives NaN; otherwise StrictMath.round rounds halves up, so 1.5
	 * becomes 2 and 1.4 becomes 1.
	 */
	public int getIntegerPloidy(GenomeInterval interval, Gender gender)
	{
	    double ploidy = getPloidy(interval, gender);
	    if (Double.isNaN(ploidy))
	    {
	        return -1;
	    }
	    return (int)StrictMath.round(ploidy);
	}
	
	
	/**
	 * Return partition of 'interval' into disjoint sub-intervals,
	 * where all bases in each sub-interval have the same ploidy.
	 */
	public List<GenomeInterval> getUniformPloidySegments(GenomeInterval interval)
	{
	    // Overlaps are collected from every rule regardless of gender. A wildcard rule adds the
	    // whole query, so its ends act as boundaries too; rules touching no part of the query add
	    // nothing, which can leave an empty list.
	    List<GenomeInterval> segmentList = new ArrayList<GenomeInterval>();
        int intervalLength = interval.getLength();
        if (intervalLength <= 0)
        {
            return segmentList;
        }
        
        for (PloidyMapEntry entry : mEntryList)
        {
            GenomeInterval overlap = computeOverlap(interval, entry.getInterval());
            if (overlap != null)
            {
                segmentList.add(overlap);
            }
        }

        // Example: query chr1:1-100 with rule chr1:41-60 and a wildcard yields chr1:1-40, 41-60
        // and 61-100.
        return partitionIntoNonOverlappingSegments(segmentList);
	}
	
	
	/**
	 * Partitioning of intervals in 'intervalList' is assumed to be 'compatible', 
	 * i.e. intervals with the same sequence name either overlap or are disjoint.
	 */
	private static List<GenomeInterval> partitionIntoNonOverlappingSegments(List<GenomeInterval> intervalList)
	{
	    // With fewer than two intervals there is nothing to split, and the input list itself is
	    // returned.
	    if ((intervalList == null) || (intervalList.size() < 2))
	    {
	        return intervalList;
	    }
	    
	    // Each interval contributes its 0-based half-open borders; the gaps between consecutive
	    // sorted borders become segments. For 41-60 and 1-100 the sorted borders are 0, 40, 60 and
	    // 100.
	    List<Integer> intervalPoints = new ArrayList<Integer>();
	    for (GenomeInterval interval : intervalList)
	    {
	        //  reference segment borders using 0-based coordinates
	        intervalPoints.add(interval.getStart() - 1);
	        intervalPoints.add(interval.getEnd());
	    }
	    Collections.sort(intervalPoints);
	    
	    // All intervals are taken to lie on the first interval's sequence.
	    String seqName = intervalList.get(0).getSequenceName();
	    List<GenomeInterval> segmentList = new ArrayList<GenomeInterval>();
	    
	    for (int idx = 0; idx < intervalPoints.size() - 1; idx++)
	    {
	        int start = intervalPoints.get(idx);
            int end = intervalPoints.get(idx + 1);
            
            // Equal adjacent borders, which come from shared endpoints, would give an empty
            // segment and are skipped.
            if (end > start)
            {
                //  extract 1-based coordinates
                segmentList.add(new GenomeInterval(seqName, start + 1, end));
            }
	    }
	    
	    return segmentList;
	}
	
	
	/**
	 * A null interval acts as a wildcard; unbounded intervals are rejected.
	 */
	private static int computeOverlapLength(GenomeInterval interval1, GenomeInterval interval2)
	{
		// A null interval stands for the whole genome, so its overlap with another interval is
		// that interval's full length.
		if ((interval1 == null) && (interval2 == null))
		{
			return 0;
		}
		
		if (interval1 == null)
		{
			return interval2.getLength();
		}
		if (interval2 == null)
		{
			return interval1.getLength();
		}
		
        if (!interval1.overlaps(interval2))
        {
            return 0;
        }
        
        // A start of 0 or less, which a "*" start column produces, is read as the start of the
        // sequence. An end of 0 or less, which a "*" end column produces, has no usable bound and
        // throws once overlaps reports an overlap.
        int start1 = StrictMath.max(1, interval1.getStart());
        int start2 = StrictMath.max(1, interval2.getStart());
        int end1 = interval1.getEnd();
        int end2 = interval2.getEnd();
        
        if (end1 <= 0)
        {
            throw new RuntimeException("Unbounded intervals not supported: " + interval1);
        }
        if (end2 <= 0)
        {
            throw new RuntimeException("Unbounded intervals not supported: " + interval2);
        }
        
        int start = StrictMath.max(start1, start2);
        int end = StrictMath.min(end1, end2);
        
		// Clamping at zero keeps the length non-negative even if the clamped starts pass an end.
		return StrictMath.max(0, (end - start + 1));
	}
	
	
	private static GenomeInterval computeOverlap(GenomeInterval interval1, GenomeInterval interval2)
	{
	    if ((interval1 == null) && (interval2 == null))
        {
            return null;
        }
        
        // As in computeOverlapLength, a null wildcard yields the other interval unchanged.
        if (interval1 == null)
        {
            return interval2;
        }
        if (interval2 == null)
        {
            return interval1;
        }
        
        return interval1.getOverlap(interval2);
	}
	
	
    /**
     * Computes interval1 minus interval2 as at most two pieces, one to the left and one to the
     * right; for example, 1-100 minus 41-60 gives 1-40 and 61-100. A null on either side yields an
     * empty list, so in getPloidy a wildcard leaves nothing behind.
     */
    private static List<GenomeInterval> computeResidue(GenomeInterval interval1, GenomeInterval interval2)
    {
        List<GenomeInterval> result = new ArrayList<GenomeInterval>();
        
        //  computes residue interval1\interval2
        if ((interval1 == null) || (interval2 == null))
        {
            return result;
        }
        
        if (!interval1.overlaps(interval2))
        {
            result.add(interval1);
            return result;
        }
        
        String seqName = interval1.getSequenceName();
        int start1 = StrictMath.max(1, interval1.getStart());
        int start2 = StrictMath.max(1, interval2.getStart());
        int end1 = interval1.getEnd();
        int end2 = interval2.getEnd();
        
        if (end1 <= 0)
        {
            throw new RuntimeException("Unbounded intervals not supported: " + interval1);
        }
        if (end2 <= 0)
        {
            throw new RuntimeException("Unbounded intervals not supported: " + interval2);
        }
        
        if (start2 > start1)
        {
            GenomeInterval subInterval = new GenomeInterval(seqName, start1, start2 - 1);
            result.add(subInterval);
        }
        if (end2 < end1)
        {
            GenomeInterval subInterval = new GenomeInterval(seqName, end2 + 1, end1);
            result.add(subInterval);
        }
        
        return result;
    }
    
    
    /**
     * Each data line needs five fields: sequence, start, end, gender and ploidy. Blank lines and
     * lines starting with "#" are skipped. "*" in a coordinate column is stored as 0, and "*" as
     * the sequence makes a wildcard rule.
     */
    private static PloidyMap parsePloidyMapFile(File inputFile, IndexedFastaFile referenceFile)
	{
	    String mapName = inputFile.getPath();
        List<PloidyMapEntry> entryList = new ArrayList<PloidyMap.PloidyMapEntry>();
        
		try
		{
			LineNumberReader reader = new LineNumberReader(new FileReader(inputFile));
			while (true)
			{
				String line = reader.readLine();
				if (line == null)
				{
					break;
				}
				if (line.trim().length() == 0)
				{
					continue;
				}
				if (line.trim().startsWith("#"))
				{
					continue;
				}
				
				// Splitting a line with leading whitespace yields an empty first field, so such a
				// line fails the five-field check.
				String[] fields = line.split("\\s+");
				if (fields.length != 5)
				{
					throw new ArgumentException("Invalid ploidy map " + mapName + ": Expected five fields: " + line);
				}
				
				String seqName = fields[0];
				int start = (fields[1].equals("*")) ? 0 : Integer.parseInt(fields[1]);
				int end = (fields[2].equals("*")) ? 0 : Integer.parseInt(fields[2]);
				Gender gender = parseGender(fields[3]);
				// Non-numeric coordinates or ploidy throw NumberFormatException from parseInt,
				// which is not wrapped in ArgumentException.
				int ploidy = Integer.parseInt(fields[4]);
				
				GenomeInterval interval = (seqName.equals("*")) ? null : new GenomeInterval(seqName, start, end);
				if (interval == null)
				{
					// A wildcard sequence must also use "*" for both coordinates.
					if ((start != 0) || (end != 0))
					{
						throw new ArgumentException("Invalid ploidy map " + mapName + ": Malformed interval: " + line);
					}
				}
				
				if ((interval != null) && (referenceFile != null))
				{
					int seqLength = referenceFile.getSequenceLengthInt(seqName);
					// A length of 0 from the reference file is treated as an unknown sequence
					// name.
					if (seqLength == 0)
					{
						throw new ArgumentException("Invalid ploidy map " + mapName + ": Unrecognized sequence name: " + seqName);
					}
					// A coordinate of 0 means "*" and skips its bound check. A given coordinate
					// must lie within 0..seqLength, and end may not precede start when both are
					// given.
					if (((start != 0) && ((start < 0) || (start > seqLength))) ||
						((end != 0) && ((end < 0) || (end > seqLength))) ||
						((start != 0) && (end != 0) && (end < start)))
					{
						throw new ArgumentException("Invalid ploidy map " + mapName + ": Invalid interval: " + line);
					}
				}
				
				entryList.add(new PloidyMapEntry(interval, gender, ploidy));
			}
			reader.close();
		}
		catch (IOException exc)
		{
			// Read failures are wrapped, so callers see only ArgumentException for bad input
			// files.
			throw new ArgumentException("Cannot read ploidy map " + mapName + ": " + exc.getMessage(), exc);
		}
		
		checkEntryList(mapName, entryList);
		
		return new PloidyMap(referenceFile, entryList);
	}
    
	
	/**
	 * "*" means any gender. Single letters must be uppercase "M" or "F", while "male" and "female"
	 * match in any case; anything else, such as "m", throws.
	 */
	private static Gender parseGender(String text)
	{
		if ((text == null) || (text.equals("*")))
		{
			return null;
		}
		if ((text.equals("M")) || (text.equalsIgnoreCase("MALE")))
		{
			return Gender.MALE;
		}
		if ((text.equals("F")) || (text.equalsIgnoreCase("FEMALE")))
		{
			return Gender.FEMALE;
		}
		throw new ArgumentException("Unrecognized gender: " + text);
	}
	
	
	/**
	 * Enforces two rules: a wildcard rule must be last and carry no gender. Each interval rule is
	 * checked against every earlier rule, and overlap is a conflict unless both rules name
	 * different genders. Because of this, a gender-neutral rule may not overlap any
	 * gender-specific one. A wildcard before position i would already have thrown at its own
	 * index, so interval2 is never null.
	 */
	private static void checkEntryList(String mapName, List<PloidyMapEntry> entryList)
	{
	    int entryCount = entryList.size();
	    
	    for (int i = 0;i < entryCount;i++)
	    {
	        PloidyMapEntry entry1 = entryList.get(i);
	        GenomeInterval interval1 = entry1.getInterval();
	        Gender gender1 = entry1.getGender();
	        
	        if (interval1 == null)
	        {
	            //  wildcard rule - must be last
	            if ((gender1 != null) || (i != entryCount - 1))
	            {
	                throw new ArgumentException("Invalid ploidy map " + mapName + ": wildcard rule is not last");
	            }
	        }
	        else
	        {
        	    for (int j = 0;j < i;j++)
                {
                    PloidyMapEntry entry2 = entryList.get(j);
                    GenomeInterval interval2 = entry2.getInterval();
                    Gender gender2 = entry2.getGender();
                    
                    if ((gender1 != null) && (gender2 != null) && (gender1 != gender2))
                    {
                        //  rules not pertaining to the same gender
                        continue;
                    }
                    
        	        int overlap = computeOverlapLength(interval1, interval2);
        	        if (overlap > 0)
        	        {
        	            throw new ArgumentException("Invalid ploidy map " + mapName + ": conflicting rules");
        	        }
                }
	        }
	    }
	}
	
	
	
    /**
     * Holds one rule. A null interval means every sequence, and a null gender means any gender.
     */
    private static class PloidyMapEntry
	{
	    private GenomeInterval mInterval;
	    private Gender mGender;
	    private int mPloidy;

	    
		PloidyMapEntry(GenomeInterval interval, Gender gender, int ploidy)
		{
		    mInterval = interval;
		    mGender = gender;
		    mPloidy = ploidy;
		}

		
		GenomeInterval getInterval()
		{
			return mInterval;
		}
		
		
		Gender getGender()
		{
			return mGender;
		}
		
		
		int getPloidy()
		{
			return mPloidy;
		}
	}
	
}
