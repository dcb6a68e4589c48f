/*
 * Keeps one changed flag per field of a record context as bits packed into an int array, sized
 * once from the context's numeric and string field counts.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.util.fields.IRPTLightFieldChanges;

import java.util.Arrays;

public final class RPTRecordUpdateTracker implements IRPTLightFieldChanges {
	private final int[] changedBits;
	
	public RPTRecordUpdateTracker(IRPTRecordContext recordContext) {
		int fieldCount = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount();
		// Rounds up to whole words: 40 fields give 1 + 1 = 2 words, 32 fields exactly 1, and zero
		// fields an empty array.
		this.changedBits = new int[wordIndex(fieldCount) + (bitOffset(fieldCount) > 0 ? 1 : 0)];
		markAllFieldsNonChanged();
	}
	
	@Override
	public final void markAllFieldsNonChanged() {
		Arrays.fill(changedBits, 0);
	}

	@Override
	public final boolean setFieldChangedAt(int fieldIndex) {
		boolean changed = false;
		
		final int wordIndex = wordIndex(fieldIndex);
		final int bitOffset = bitOffset(fieldIndex);

		final int bits = changedBits[wordIndex];
		// Returns true only when the bit was clear before, so callers can detect a field's first
		// change; field 37 sets bit 5 of word 1.
		if (((bits >> bitOffset) & 1) != 1) {
			changedBits[wordIndex] = (bits | (1 << bitOffset));
			changed = true;
		}
		return changed;
	}

	@Override
	public final boolean isFieldChangedAt(int fieldIndex) {
		final int index = wordIndex(fieldIndex);
		final int offset = bitOffset(fieldIndex);
		
		return 1 == ((changedBits[index] >> offset) & 1);
	}

	// each int word holds the changed flags of 32 fields
	private static int wordIndex(int bitIndex) {
		// Shifting right by 5 divides by 32.
		return bitIndex >> 5;
	}

	private static int bitOffset(int bitIndex) {
		// Keeps the low five bits, the position inside the word.
		return bitIndex & 31;
	}
}
