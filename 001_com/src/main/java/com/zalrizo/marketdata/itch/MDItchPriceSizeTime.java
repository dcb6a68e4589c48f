/*
 * A mutable record of price, size, time and id that serves as a best quote or trade. Its setters
 * return the same instance, and copyOf builds a separate copy, or null when given null, so callers
 * can keep values without sharing the caller's object.
 */
package com.zalrizo.marketdata.itch;

public class MDItchPriceSizeTime implements IMDItchBBOPriceSizeTime {

	private long price;
	private long size;
	private long time;
	private long id;

	public MDItchPriceSizeTime() {
	}

	public static MDItchPriceSizeTime copyOf(IMDItchBBOPriceSizeTime pst) {
		return pst == null ? null : new MDItchPriceSizeTime().copyFrom(pst);
	}

	public MDItchPriceSizeTime copyFrom(IMDItchBBOPriceSizeTime src) {
		// Copies all four fields, so a copy compares equal to its source under equals.
		return this
				.withPrice(src.getPrice())
				.withSize(src.getSize())
				.withTime(src.getTime())
				.withId(src.getId());
	}

	@Override
	public long getPrice() {
		return price;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public long getId() {
		return id;
	}

	public MDItchPriceSizeTime withPrice(long price) {
		this.price = price;
		return this;
	}

	public MDItchPriceSizeTime withSize(long size) {
		this.size = size;
		return this;
	}

	public MDItchPriceSizeTime withTime(long time) {
		this.time = time;
		return this;
	}

	public MDItchPriceSizeTime withId(long id) {
		this.id = id;
		return this;
	}

	@Override
	public int hashCode() {
		// Hashes only price and size, which is consistent because equals also requires those two
		// to match. Records that differ only in time or id share a hash.
		return Long.hashCode(getPrice() ^ getSize());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IMDItchBBOPriceSizeTime)) {
			return false;
		}
		IMDItchBBOPriceSizeTime that = (IMDItchBBOPriceSizeTime) obj;
		// Unlike MDItchPriceSize, equality also needs time and id to match.
		return this.getPrice() == that.getPrice()
				&& this.getSize() == that.getSize()
				&& this.getTime() == that.getTime()
				&& this.getId() == that.getId();
	}

	@Override
	public String toString() {
		return "(price=" + getPrice()
				+ " size=" + getSize()
				+ " time=" + getTime()
				+ " id=" + getId()
				+ ")"
				;
	}

}
