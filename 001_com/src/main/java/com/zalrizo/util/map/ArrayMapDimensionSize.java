package com.zalrizo.util.map;

/**
 * Size of each dimension (level) of the array maps: a power of two, so that a key is split into
 * groups of sizePower_ bits, one group per dimension.
 */
public enum ArrayMapDimensionSize {
	/**
	 * The number is sizePower_. For example, _256 gives size_ 256 and mask_ 0xFF.
	 */
	_16(4), _32(5), _64(6), _128(7), _256(8), _512(9), _1024(10), _2048(11), _4096(12), _8192(13), _16384(14), _32768(15), _65536(16);

	/** Number of entries of a dimension. */
	final int size_;
	/** Bits of the key taken by a dimension. */
	final int sizePower_;
	/** Mask of those bits. */
	final int mask_;

	private ArrayMapDimensionSize(int sizePower) {
		sizePower_ = sizePower;
		size_ = 1 << sizePower;
		// key & mask_ picks the low sizePower_ bits; with _256, key 0x1234 gives 0x34.
		mask_ = size_ - 1;
	}
}
