/*
 * A mutable pair of price and size. The fluent setters return the same instance, so a copy is
 * built by chaining withPrice and withSize on a fresh object, as copyOf and copyFrom do.
 */
package com.zalrizo.marketdata.itch;

public class MDItchPriceSize implements IMDItchPriceSize {

	private long price;
	private long size;

	public MDItchPriceSize() {
	}

	public static MDItchPriceSize copyOf(IMDItchPriceSize ips) {
		// A null source gives null rather than an empty pair.
		return ips == null ? null : new MDItchPriceSize().copyFrom(ips);
	}

	public MDItchPriceSize copyFrom(IMDItchPriceSize src) {
		return this
				.withPrice(src.getPrice())
				.withSize(src.getSize());
	}

	@Override
	public long getPrice() {
		return price;
	}

	@Override
	public long getSize() {
		return size;
	}

	public MDItchPriceSize withPrice(long price) {
		this.price = price;
		return this;
	}

	public MDItchPriceSize withSize(long size) {
		this.size = size;
		return this;
	}

	@Override
	public int hashCode() {
		// XORs the two longs, so price 5 with size 3 hashes the same as price 3 with size 5, while
		// equal pairs still get equal hashes.
		return Long.hashCode(getPrice() ^ getSize());
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts any IMDItchPriceSize implementation and compares only the two values.
		if (!(obj instanceof IMDItchPriceSize)) {
			return false;
		}
		IMDItchPriceSize that = (IMDItchPriceSize) obj;
		return this.getPrice() == that.getPrice()
				&& this.getSize() == that.getSize();
	}

	@Override
	public String toString() {
		return "(price=" + getPrice()
				+ " size=" + getSize()
				+ ")"
				;
	}

}
