/*
 * Keeps running trade statistics: last, opening, highest and lowest trade, plus traded value,
 * traded volume, and counts of all and broken trades. onSnapshotImpl replaces all of this state
 * from a snapshot, clearTradeInfo resets it, and onTradeImpl advances it one trade at a time. The
 * with setters store the objects they are given directly, while both update methods store copies.
 * The class is abstract, so subclasses supply the rest of IMDItchBBOSnapshot.
 */
package com.zalrizo.marketdata.itch;

public abstract class MDItchTradeData implements IMDItchBBOSnapshot {

	private MDItchPriceSizeTime lastTrade;
	private MDItchPriceSizeTime openTrade;
	private MDItchPriceSizeTime highTrade;
	private MDItchPriceSizeTime lowTrade;
	private long tradedValue;
	private long tradedVolume;
	private long numberOfAllTrades;
	private long numberOfBrokenTrades;

	public MDItchTradeData() {}

	@Override
	public IMDItchBBOPriceSizeTime getLastTrade() {
		return lastTrade;
	}

	@Override
	public IMDItchBBOPriceSizeTime getOpenTrade() {
		return openTrade;
	}

	@Override
	public IMDItchBBOPriceSizeTime getHighTrade() {
		return highTrade;
	}

	@Override
	public IMDItchBBOPriceSizeTime getLowTrade() {
		return lowTrade;
	}

	@Override
	public long getTradedValue() {
		return tradedValue;
	}

	@Override
	public long getTradedVolume() {
		return tradedVolume;
	}

	@Override
	public long getNumberOfAllTrades() {
		return numberOfAllTrades;
	}

	@Override
	public long getNumberOfBrokenTrades() {
		return numberOfBrokenTrades;
	}

	// chain layer

	public MDItchTradeData withLastTrade(MDItchPriceSizeTime t) { this.lastTrade = t; return this; }
	public MDItchTradeData withOpenTrade(MDItchPriceSizeTime t) { this.openTrade = t; return this; }
	public MDItchTradeData withHighTrade(MDItchPriceSizeTime t) { this.highTrade = t; return this; }
	public MDItchTradeData withLowTrade(MDItchPriceSizeTime t) { this.lowTrade = t; return this; }
	public MDItchTradeData withTradedValue(long l) { this.tradedValue = l; return this; }
	public MDItchTradeData withTradedVolume(long l) { this.tradedVolume = l; return this; }
	public MDItchTradeData withNumberOfAllTrades(long l) { this.numberOfAllTrades = l; return this; }
	public MDItchTradeData withNumberOfBrokenTrades(long l) { this.numberOfBrokenTrades = l; return this; }

	/**
	 * Puts the object back in its freshly built state: no trades and all totals zero.
	 */
	public MDItchTradeData clearTradeInfo() {
		this.lastTrade = null;
		this.openTrade = null;
		this.highTrade = null;
		this.lowTrade = null;
		this.tradedValue = 0;
		this.tradedVolume = 0;
		this.numberOfAllTrades = 0;
		this.numberOfBrokenTrades = 0;
		return this;
	}

	// update layer

	public void onSnapshotImpl(IMDItchBBOSnapshot snapshot) {
		// Copies each trade so that later changes to the snapshot's objects do not reach this
		// state; trades that are null stay null.
		this.lastTrade = MDItchPriceSizeTime.copyOf(snapshot.getLastTrade());
		this.openTrade = MDItchPriceSizeTime.copyOf(snapshot.getOpenTrade());
		this.highTrade = MDItchPriceSizeTime.copyOf(snapshot.getHighTrade());
		this.lowTrade = MDItchPriceSizeTime.copyOf(snapshot.getLowTrade());
		this.tradedValue = snapshot.getTradedValue();
		this.tradedVolume = snapshot.getTradedVolume();
		this.numberOfAllTrades = snapshot.getNumberOfAllTrades();
		this.numberOfBrokenTrades = snapshot.getNumberOfBrokenTrades();
	}

	public void onTradeImpl(IMDItchBBOPriceSizeTime trade) {
		long size = trade.getSize();
		long price = trade.getPrice();
		// A positive size is a new trade, a negative size counts as a broken trade, and a zero
		// size changes no counter. Value and volume are adjusted in every case, so a break of size
		// -100 at price 50 subtracts 5000 from value and 100 from volume.
		if (size > 0) {
			// The first positive trade after a clear becomes the open trade and is never replaced
			// by later trades.
			if (openTrade == null)
				openTrade = MDItchPriceSizeTime.copyOf(trade);
			// Strict comparisons keep the earliest trade when the high or low price is tied.
			if (highTrade == null || highTrade.getPrice() < price)
				highTrade = MDItchPriceSizeTime.copyOf(trade);
			if (lowTrade == null || lowTrade.getPrice() > price)
				lowTrade = MDItchPriceSizeTime.copyOf(trade);
			lastTrade = MDItchPriceSizeTime.copyOf(trade);
			numberOfAllTrades += 1;
		} else if (size < 0) {
			numberOfBrokenTrades += 1;
		}
		tradedValue += getTradedValue(price, size);
		tradedVolume += size;
	}

	/**
	 * The plain product in long arithmetic; for example, price 50 and size 100 give 5000.
	 */
	public static long getTradedValue(long price, long size) {return price*size;}

}
