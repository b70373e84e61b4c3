/*
 * A read-only record for one sequence that crosses a junction. It holds an id, the junction
 * sequence, and two flanking segments, each given as a sequence name with inclusive start and end
 * coordinates, all fixed by the constructor. A separate attribute map is the only mutable state
 * and is created on first write. format() renders the record as one space-separated text line that
 * relates junction positions to the flanking coordinates.
 */
package org.tornenex.sv.breakpoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cross junction sequence data object.
 */
public class JunctionRecord {
	private String mJunctionId;
	private String mJunctionSequence;

	private String mLeftSequenceName;
	private int mLeftStart;
	private int mLeftEnd;

	private String mRightSequenceName;
	private int mRightStart;
	private int mRightEnd;
	
	/**
	 * Stays null until the first setAttribute call; the read methods treat null as an empty map,
	 * so records without attributes allocate nothing.
	 */
	private Map<String,Object> mAttributes = null;

	public JunctionRecord(String junctionId, String junctionSequence, String leftSequenceName, int leftStart, int leftEnd,
			String rightSequenceName, int rightStart, int rightEnd) {
		mJunctionId = junctionId;
		mJunctionSequence = junctionSequence;
		mLeftSequenceName = leftSequenceName;
		mLeftStart = leftStart;
		mLeftEnd = leftEnd;
		mRightSequenceName = rightSequenceName;
		mRightStart = rightStart;
		mRightEnd = rightEnd;
	}
	
	public String getJunctionId() {
		return mJunctionId;
	}
	
	public String getJunctionSequence() {
		return mJunctionSequence;
	}
	
	public String getLeftSequenceName() {
		return mLeftSequenceName;
	}
	
	public int getLeftStart() {
		return mLeftStart;
	}
	
	public int getLeftEnd() {
		return mLeftEnd;
	}
	
	public String getRightSequenceName() {
		return mRightSequenceName;
	}
	
	public int getRightStart() {
		return mRightStart;
	}
	
	public int getRightEnd() {
		return mRightEnd;
	}
	
	public Object getAttribute(String key) {
		if (mAttributes == null) {
			return null;
		}
		return mAttributes.get(key);
	}
	
	public void setAttribute(String key, Object value) {
		if (mAttributes == null) {
			mAttributes = new HashMap<String,Object>();
		}
		mAttributes.put(key, value);
	}
	
	/**
	 * The result is a read-only view, so callers must use setAttribute to change entries.
	 */
	public Map<String,Object> getAttributes() {
		if (mAttributes == null) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(mAttributes);
	}
	
	/**
	 * Merges into the existing attributes rather than replacing them. A key already present is
	 * overwritten and all other keys are kept.
	 */
	public void setAttributes(Map<String,Object> attributes) {
		for (Map.Entry<String,Object> entry : attributes.entrySet()) {
			setAttribute(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Fields are the id, the junction length, the left junction range with its source coordinates,
	 * the right junction range with its source coordinates, and the sequence. For a 100-base
	 * junction with left chr1:1001-1050 and right chr2:2001-2030, this gives "J 100 1-50
	 * chr1:1001-1050 71-100 chr2:2001-2030 SEQ".
	 */
	public String format() {
		StringBuilder builder = new StringBuilder();
		builder.append(mJunctionId);
		builder.append(' ');
		
		if (mJunctionSequence == null) {
			builder.append("null");
		} else {
			builder.append(mJunctionSequence.length());
		}
		builder.append(' ');
		
		if (mLeftSequenceName == null) {
			builder.append("null");
		} else {
			// The left segment is placed at junction positions 1 to its own inclusive length, so
			// 1001-1050 maps to 1-50.
			int leftLength = mLeftEnd - mLeftStart + 1;
			builder.append(1);
			builder.append('-');
			builder.append(leftLength);
			builder.append(' ');
			builder.append(mLeftSequenceName);
			builder.append(':');
			builder.append(mLeftStart);
			builder.append('-');
			builder.append(mLeftEnd);
		}
		builder.append(' ');
		
		if (mRightSequenceName == null) {
			builder.append("null");
		} else {
			if (mJunctionSequence == null) {
				builder.append("null");
			} else {
				int junctionLength = mJunctionSequence.length();
				// The right segment is taken to end at the last junction base. A 30-base right
				// segment in a 100-base junction starts at 100 - 30 + 1 = 71.
				int rightLength = mRightEnd - mRightStart + 1;
				builder.append(junctionLength - rightLength + 1);
				builder.append('-');
				builder.append(junctionLength);
			}
			builder.append(' ');
			builder.append(mRightSequenceName);
			builder.append(':');
			builder.append(mRightStart);
			builder.append('-');
			builder.append(mRightEnd);
		}
		builder.append(' ');

		builder.append(mJunctionSequence);
		
		return builder.toString();
	}
}
