package com.zalrizo.util;

public final class ByteUtilityFunctions {
	private ByteUtilityFunctions() {
		// no implementation required
	}

	/**
	 *  Returns the index of the first occurance of <code>v</code> within
	 *  <code>a</code> betwen the bounding indices. Search begins at the
	 *  bounding indice (inclusive).
	 *
	 *  @return index of first occurance of <code>v</code> within <code>a</code>
	 *  or -1 if <code>v</code> is not found within <code>a</code>.
	 */
	public final static int indexOf(byte[] s, byte v, int startIndice, int endIndice) {
		// Both bounds are inclusive; a negative start is raised to 0, a negative end finds
		// nothing, and an end past the array throws ArrayIndexOutOfBoundsException.
		int found = -1;        // not found

		if (startIndice < 0) {
			startIndice = 0;
		}

		if (endIndice >= 0) {
			for (int i = startIndice; i <= endIndice; ++i) {
				if (s[i] == v) {
					found = i;
					break;
				}
			}
		}

		return found;
	}

	/**
	 *  Returns the index of the first occurance of pattern <code>p</code>
	 *  within pattern <code>s</code>.
	 *
	 *  @return index of first occurance of <code>p</code> within <code>s</code>
	 *  or -1 if <code>p</code> is not found within range s[startIndice, endIndice] inclusively.
	 */
	public final static int indexOf(byte[] s, byte[] p, int startIndice, int endIndice) {
		int s_len = s.length;
		int p_len = p.length;

		if (startIndice < 0) {
			startIndice = 0;
		}

		// An empty pattern matches at the clamped start index.
		if (p_len == 0) {
			return startIndice;
		}

		// encache the first character tested
		byte first = p[0];

		i_loop:
		for (int i = startIndice; i <= endIndice; ) {
			// find first match
			while ((i <= endIndice) && (s[i] != first)) {
				++i;
			}

			if (i > endIndice) {
				return -1; // not found
			}

			// the pattern cannot fit in the rest of the source array
			if (i + p_len > s_len) {
				return -1; // not found
			}

			// test for match
			for (int j = i + 1, max = j + p_len - 1, k = 1;
					j < max; j++, k++) {
				if (s[j] != p[k]) {
					++i;
					continue i_loop;
				}
			}

			// if match is found return index into source array
			return i;
		}

		return -1; // not found
	}

	/**
	 * Reverse the order of all byte whose index, <code>d</code>,
	 * satisfies <code>start</code> &le; <code>d</code> &lt; <code>end</code>.
	 *
	 * @param s the byte array to reverse
	 * @param start the offset of the first byte of the interval to reverse
	 * @param end the offset just past the last byte of the interval to reverse
	 */
	public final static void reverse(byte[] s, final int start, final int end) {
		// r is the offset of the last byte; mpts is the last left index to swap. For start 0 and
		// end 5, r is 4 and mpts is 1, swapping 0 with 4 and 1 with 3 and leaving the middle in
		// place.
		int r = ((end - start) - 1);
		int mpts = ((r - 1) >> 1);

		for (int i = mpts; i >= 0; --i) {
			byte b = s[start + i];
			s[start + i] = s[start + r - i];
			s[start + r - i] = b;
		}
	}

	/**
	 *  Returns true if all elements of <code>s</code> match
	 *  elements of <code>p</code> within the same element
	 *  ranges;  false otherwise
	 */
	public final static boolean isRegionMatches(byte[] s, byte[] p) {
		return isRegionMatches(s, 0, s.length - 1, p, 0, p.length - 1);
	}

	/**
	 *  Returns true if all elements of <code>s</code> match
	 *  elements of <code>p</code> within in the range of indices
	 *  provided (end indices inclusive);  false otherwise
	 */
	public final static boolean isRegionMatches(byte[] s, int s_start, int s_end,
			byte[] p, int p_start, int p_end) {
		boolean matched = false;

		// Ranges of different length never match; two empty ranges, such as two empty arrays, do
		// match.
		if ((s_end - s_start) == (p_end - p_start)) {
			matched = true;

			for (int i = s_start, j = p_start; i <= s_end; i++, j++) {
				if (s[i] != p[j]) {
					matched = false;
					break;
				}
			}
		}

		return matched;
	}
}
