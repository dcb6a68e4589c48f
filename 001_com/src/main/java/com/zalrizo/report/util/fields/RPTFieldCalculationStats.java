/*
 * Sums the calculation time of each field, keyed by field identifier, and turns the totals into a
 * text report. Durations added for the same field are summed. reset drops the whole map, and the
 * next addition creates it again. The report sorts fields by descending total, lists at most ten
 * of them, and pads names so the values line up.
 */
package com.zalrizo.report.util.fields;

import com.zalrizo.util.map.ObjectToDoubleHashMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

/**
 * record spent time for field calculation
 */
public class RPTFieldCalculationStats implements Serializable {
	private static final long serialVersionUID = 1L;

	static final int TIME_STATS_MAX_FIELD_COUNT = 10;

	private ObjectToDoubleHashMap<String> fieldTimes;

	public Set<String> getCalculatedFields() {
		return fieldTimes.keySet();
	}

	public void addFieldCalculationTime(String fldId, long duration) {
		if (fieldTimes == null)
			fieldTimes = new ObjectToDoubleHashMap<String>();
		double oldTime = fieldTimes.get(fldId);
		// Double.MIN_VALUE is taken as "no earlier entry", so the first duration is stored as it
		// is; for example 5 and then 7 give 12.
		double newTime = oldTime != Double.MIN_VALUE ? oldTime + duration : duration;
		// A zero duration for a field already present leaves the map untouched.
		if (oldTime != newTime)
			fieldTimes.put(fldId, newTime);
	}

	public void reset() {
		fieldTimes = null;
	}

	public String getTimeStatisticsInfo() {
		StringBuilder sb = new StringBuilder();
		if (fieldTimes != null && !fieldTimes.isEmpty()) {
			Object[] entries = fieldTimes.entrySet().toArray();
			Arrays.sort(entries, new Comparator() {
				public int compare(Object o, Object o1) {
					ObjectToDoubleHashMap.Entry first = (ObjectToDoubleHashMap.Entry) o;
					ObjectToDoubleHashMap.Entry second = (ObjectToDoubleHashMap.Entry) o1;
					if (first.getValue() == second.getValue())
						return 0;
					// Returning 1 when the first value is smaller puts larger totals first.
					return first.getValue() < second.getValue() ? 1 : -1;
				}
			});
			int n = Math.min(entries.length, TIME_STATS_MAX_FIELD_COUNT);
			if (n > 0) {
				sb.append("\n  Field calculating time (");
				// The "top 10" note is added only when some entries were left out.
				if (entries.length > n)
					sb.append("top ").append(TIME_STATS_MAX_FIELD_COUNT).append("; ");
				sb.append("ms):");
			}
			int maxLen = 0;
			for (int i = 0; i < n; i++)
				maxLen = Math.max(maxLen, ((ObjectToDoubleHashMap.Entry) entries[i]).getKey().toString().length());
			for (int i = 0; i < n; i++) { // append n largest entries
				ObjectToDoubleHashMap.Entry entry = (ObjectToDoubleHashMap.Entry) entries[i];
				String fldName = entry.getKey().toString();
				sb.append("\n  * ").append(fldName).append(':');
				int needSpaces = maxLen - fldName.length();
				if (needSpaces > 0) {
					char[] spc = new char[needSpaces];
					Arrays.fill(spc, ' ');
					sb.append(spc);
				}
				// Totals are cut to whole numbers and placed after a tab, so the padded names keep
				// the columns aligned.
				sb.append('\t').append((long) entry.getValue());
			}
		} else
			sb.append("\n  No fields have been calculated.");
		return sb.toString();
	}
}
