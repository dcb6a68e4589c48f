/*
 * Encodes IMDItchClient callbacks as a compact binary stream and decodes that stream back into the
 * same callbacks. Each message starts with one byte whose top bit selects the BBO family (0) or
 * the MBL family (0x80) and whose low seven bits give the type, followed by the sequence number as
 * a long and a body that depends on the type. The on* methods write to the stream installed by
 * setOutputStream and flush after each message. parseOne reads one message from the input it is
 * given and replays it on the client it is given, building new local objects for quotes, snapshots
 * and levels.
 */
package com.zalrizo.marketdata.itch.stream;

import com.zalrizo.marketdata.itch.IMDItchBBOPriceSizeTime;
import com.zalrizo.marketdata.itch.IMDItchBBOSnapshot;
import com.zalrizo.marketdata.itch.IMDItchMBLLevelInfo;
import com.zalrizo.marketdata.itch.IMDItchMBLLevelPointer;
import com.zalrizo.marketdata.itch.IMDItchMBLSnapshot;
import com.zalrizo.marketdata.itch.IMDItchNOII;
import com.zalrizo.marketdata.itch.IMDItchPriceSize;
import com.zalrizo.marketdata.itch.MDItchLevelPointer;
import com.zalrizo.marketdata.itch.MDItchLocalBook;
import com.zalrizo.marketdata.itch.MDItchLocalData;
import com.zalrizo.marketdata.itch.MDItchLocalNOII;
import com.zalrizo.marketdata.itch.MDItchPriceLevel;
import com.zalrizo.marketdata.itch.MDItchPriceSize;
import com.zalrizo.marketdata.itch.MDItchPriceSizeTime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MDItchStreamClient implements IMDItchClient {

	/**
	 * The high bit of the leading byte. It is added to a type code, which always stays below 0x80.
	 */
	static final int FLAG_BBO=0x00;
	static final int FLAG_MBL=0x80;

	/**
	 * Bid and ask variants sit on consecutive even and odd codes, so adding the side (0 for bid, 1
	 * for ask) picks one of them and type & 1 recovers the side.
	 */
	static final int TYPE_BBO_CONFIRM=0x00;
	static final int TYPE_BBO_SNAPSHOT=0x01;
	static final int TYPE_BBO_BEST_BID=0x02; // IMDItchBBOPriceSizeTime
	static final int TYPE_BBO_BEST_ASK=0x03; // IMDItchBBOPriceSizeTime
	static final int TYPE_BBO_NONE_BID=0x04;
	static final int TYPE_BBO_NONE_ASK=0x05;
	static final int TYPE_BBO_TRADE=0x06; // IMDItchBBOPriceSizeTime
	static final int TYPE_BBO_TRADE_ACTION=0x07; // String
	static final int TYPE_BBO_NOII=0x08; // LocalNOII

	/**
	 * Bits of the snapshot presence byte that tell the reader which optional blocks follow;
	 * together they cover the values 0 to 7.
	 */
	static final int FLAG_BBO_SNAPSHOT_HAS_BID=0x01;
	static final int FLAG_BBO_SNAPSHOT_HAS_ASK=0x02;
	static final int FLAG_BBO_SNAPSHOT_HAS_TRD=0x04;

	/**
	 * The MBL codes reuse the BBO numbers and are told apart only by FLAG_MBL; paired codes follow
	 * the same layout of even for bid and odd for ask.
	 */
	static final int TYPE_MBL_CONFIRM=0x00;
	static final int TYPE_MBL_SNAPSHOT=0x01;
	static final int TYPE_MBL_INSERT_BID=0x02;
	static final int TYPE_MBL_INSERT_ASK=0x03;
	static final int TYPE_MBL_REMOVE_BID=0x04;
	static final int TYPE_MBL_REMOVE_ASK=0x05;
	static final int TYPE_MBL_REMAPP_BID=0x06;
	static final int TYPE_MBL_REMAPP_ASK=0x07;
	static final int TYPE_MBL_CHANGE_BID=0x08;
	static final int TYPE_MBL_CHANGE_ASK=0x09;

	/**
	 * Every on* method writes here, so setOutputStream must be called before the first on* call.
	 */
	private DataOutputStream output;

////
//// BBO output
////

	public void onAckBBO(long seq, String symbol) throws IOException {
		output.writeByte(FLAG_BBO+TYPE_BBO_CONFIRM);
		output.writeLong(seq);
		output.writeUTF(symbol);
		// Flushing after each message lets a peer parsing the stream see the message as soon as it
		// is written.
		output.flush();
	}

	public void onSnapshotBBO(long seq, IMDItchBBOSnapshot snapshot) throws IOException {
		// Side 0 is bid and side 1 is ask, matching the side bytes used by onQuoteBBO and
		// parseOne.
		boolean hasBid = snapshot.getBestQuote((byte) 0) != null;
		boolean hasAsk = snapshot.getBestQuote((byte) 1) != null;
		boolean hasTrd = snapshot.getLastTrade() != null;
		// For example, a bid and a last trade with no ask give 0x01 | 0x04 = 0x05.
		int flags
			= (hasBid ? FLAG_BBO_SNAPSHOT_HAS_BID : 0)
			| (hasAsk ? FLAG_BBO_SNAPSHOT_HAS_ASK : 0)
			| (hasTrd ? FLAG_BBO_SNAPSHOT_HAS_TRD : 0);
		output.writeByte(FLAG_BBO+TYPE_BBO_SNAPSHOT);
		output.writeLong(seq);
		output.writeByte(flags);
		if (hasBid)
			writePriceSizeTime(output,snapshot.getBestQuote((byte) 0));
		if (hasAsk)
			writePriceSizeTime(output,snapshot.getBestQuote((byte) 1));
		// The trade block also writes the open, high and low trades, so those must be non-null
		// whenever a last trade exists. parseOne reads these eight values in the same order.
		if (hasTrd) {
			writePriceSizeTime(output, snapshot.getLastTrade());
			writePriceSizeTime(output, snapshot.getOpenTrade());
			writePriceSizeTime(output, snapshot.getHighTrade());
			writePriceSizeTime(output, snapshot.getLowTrade());
			output.writeLong(snapshot.getTradedValue());
			output.writeLong(snapshot.getTradedVolume());
			output.writeLong(snapshot.getNumberOfAllTrades());
			output.writeLong(snapshot.getNumberOfBrokenTrades());
		}
		// Always written as the last field, after any optional blocks.
		output.writeUTF(snapshot.getLastTradingStateAndReason());
		output.flush();
	}

	public void onTradeBBO(long seq, IMDItchBBOPriceSizeTime trade) throws IOException {
		output.writeByte(FLAG_BBO+TYPE_BBO_TRADE);
		output.writeLong(seq);
		writePriceSizeTime(output,trade);
		output.flush();
	}

	public void onTradingActionBBO(long seq, String action) throws IOException {
		output.writeByte(FLAG_BBO+TYPE_BBO_TRADE_ACTION);
		output.writeLong(seq);
		output.writeUTF(action);
		output.flush();
	}

	public void onNetOrderImbalanceBBO(long seq, IMDItchNOII bbo) throws IOException {
		output.writeByte(FLAG_BBO+TYPE_BBO_NOII);
		output.writeLong(seq);
		// The field order must match the NOII case in parseOne: time, paired quantity, imbalance
		// quantity, equilibrium price, two chars, the two price-size pairs for index 0 and 1, and
		// then the extension char.
		output.writeLong(bbo.getTime());
		output.writeLong(bbo.getPairedQuantity());
		output.writeLong(bbo.getImbalanceQuantity());
		output.writeLong(bbo.getEquilibriumPrice());
		output.writeChar(bbo.getImbalanceDirection());
		output.writeChar(bbo.getCrossType());
		for (byte i=0; i < 2; i++)
			writePriceSize(output,bbo.getBest(i));
		output.writeChar(bbo.getExtension());
		output.flush();
	}

	public void onQuoteBBO(long seq, byte buySell, IMDItchBBOPriceSizeTime quote) throws IOException {
		// Only the low bit is kept, so any even value is a bid and any odd value an ask. An ask
		// quote becomes the byte 0x03, and a missing ask becomes 0x05.
		byte side=(byte)(buySell&1);
		// A null quote sends a message with no body after the sequence number, which parseOne
		// turns back into a null quote.
		if (quote != null) {
			output.writeByte(FLAG_BBO+TYPE_BBO_BEST_BID+side);
			output.writeLong(seq);
			writePriceSizeTime(output,quote);
		}
		else {
			output.writeByte(FLAG_BBO+TYPE_BBO_NONE_BID+side);
			output.writeLong(seq);
		}
		output.flush();
	}

	/**
	 * Writes 32 bytes in the order id, time, size, price; readPriceSizeTime reads the same order.
	 */
	private void writePriceSizeTime(DataOutputStream out, IMDItchBBOPriceSizeTime q) throws IOException {
		out.writeLong(q.getId());
		out.writeLong(q.getTime());
		out.writeLong(q.getSize());
		out.writeLong(q.getPrice());
	}

	/**
	 * Fills in and returns the object it is given, so callers pass a new object for each value
	 * they keep.
	 */
	private MDItchPriceSizeTime readPriceSizeTime(DataInputStream in, MDItchPriceSizeTime q) throws IOException {
		q.withId(in.readLong());
		q.withTime(in.readLong());
		q.withSize(in.readLong());
		q.withPrice(in.readLong());
		return q;
	}

	/**
	 * Writes size before price, which is the reverse of the field order in MDItchPriceSize;
	 * readPriceSize reads the same order.
	 */
	private void writePriceSize(DataOutputStream out, IMDItchPriceSize ps) throws IOException {
		out.writeLong(ps.getSize());
		out.writeLong(ps.getPrice());
	}

	private MDItchPriceSize readPriceSize(DataInputStream in, MDItchPriceSize ps) throws IOException {
		ps.withSize(in.readLong());
		ps.withPrice(in.readLong());
		return ps;
	}

////
//// MBL output
////

	@Override
	public void onAckMBL(long seq, String msg) throws IOException {
		output.writeByte(FLAG_MBL+TYPE_MBL_CONFIRM);
		output.writeLong(seq);
		output.writeUTF(msg);
		output.flush();
	}

	@Override
	public void onSnapshotMBL(long seq, IMDItchMBLSnapshot snap) throws IOException {
		output.writeByte(FLAG_MBL+TYPE_MBL_SNAPSHOT);
		output.writeLong(seq);
		// Writes the max depth, then for bid and then for ask a level count followed by that many
		// levels in index order from 0.
		output.writeInt(snap.getMaxDepth());
		for (byte side=0; side < 2; side++) {
			int depth=snap.getDepth(side);
			output.writeInt(depth);
			for (int level=0; level < depth; level++) {
				IMDItchMBLLevelInfo pl=snap.getPriceLevel(side,level);
				writeLevelInfo(output,pl);
			}
		}
		output.flush();
	}

	@Override
	public void onInsertLevelMBL(long seq, IMDItchMBLLevelPointer where, IMDItchMBLLevelInfo pl) throws IOException {
		// The low bit of the side picks the bid or ask code; for example, an ask insert is 0x80 +
		// 0x02 + 1 = 0x83.
		byte side=(byte)(where.getSide()&1);
		output.writeByte(FLAG_MBL+TYPE_MBL_INSERT_BID+side);
		output.writeLong(seq);
		output.writeInt(where.getLevel());
		writeLevelInfo(output,pl);
		output.flush();
	}

	@Override
	public void onRemoveLevelMBL(long seq, IMDItchMBLLevelPointer where, IMDItchMBLLevelInfo pl) throws IOException {
		byte side=(byte)(where.getSide()&1);
		// A non-null level turns the removal into the REMAPP type, which carries that level; a
		// null level sends only the index. parseOne hands null back to the client for the plain
		// removal.
		if (pl != null) {
			output.writeByte(FLAG_MBL+TYPE_MBL_REMAPP_BID+side);
			output.writeLong(seq);
			output.writeInt(where.getLevel());
			writeLevelInfo(output,pl);
		}
		else {
			output.writeByte(FLAG_MBL+TYPE_MBL_REMOVE_BID+side);
			output.writeLong(seq);
			output.writeInt(where.getLevel());
		}
		output.flush();
	}

	@Override
	public void onChangeLevelMBL(long seq, IMDItchMBLLevelPointer where, IMDItchMBLLevelInfo pl) throws IOException {
		byte side=(byte)(where.getSide()&1);
		output.writeByte(FLAG_MBL+TYPE_MBL_CHANGE_BID+side);
		output.writeLong(seq);
		output.writeInt(where.getLevel());
		writeLevelInfo(output,pl);
		output.flush();
	}

	/**
	 * Writes in the order time, size, price, order number; readPriceLevel reads the same order.
	 */
	private void writeLevelInfo(DataOutputStream out, IMDItchMBLLevelInfo pl) throws IOException {
		out.writeLong(pl.getTime());
		out.writeLong(pl.getSize());
		out.writeLong(pl.getPrice());
		out.writeLong(pl.getOrdNum());
	}

	/**
	 * Rejects only negative indexes; no upper bound is checked against any book depth here.
	 */
	private int readLevelIndex(DataInputStream in) throws IOException {
		int level = in.readInt();
		if (level < 0)
			throw new MDItchStreamProtocolException("level " + level);
		return level;
	}

	private MDItchPriceLevel readPriceLevel(DataInputStream in, MDItchPriceLevel pl) throws IOException {
		pl.withTime(in.readLong());
		pl.withSize(in.readLong());
		pl.withPrice(in.readLong());
		pl.withOrdNum(in.readLong());
		return pl;
	}

////
//// BBO + MBL input
////

	public boolean parseOne(DataInputStream in, IMDItchClient client) throws IOException, MDItchStreamProtocolException {
		// read returns -1 only at end of stream, so a clean end between messages yields false. An
		// end inside a message instead surfaces as an EOFException from readLong and the similar
		// calls.
		int mask = in.read();
		if (mask < 0)
			return false;
		// For example, the byte 0x83 gives type 0x03 with flag 0x80, which is an MBL ask insert.
		int type = mask & 0x7f;
		int flag = mask & 0x80;
		if (flag == FLAG_BBO) {
			switch (type) {
				case TYPE_BBO_CONFIRM: {
					long seq = in.readLong();
					String symbol = in.readUTF();
					client.onAckBBO(seq, symbol);
				}
				break;
				case TYPE_BBO_SNAPSHOT: {
					long seq = in.readLong();
					byte mask1 = in.readByte();
					// Refuses any bits outside the three known presence flags.
					if (mask1 < 0 || mask1 > 7)
						throw new MDItchStreamProtocolException("mask " + mask1);
					// Parts that are absent are simply not set on the new snapshot.
					MDItchLocalData snap = new MDItchLocalData();
					if ((mask1 & FLAG_BBO_SNAPSHOT_HAS_BID) != 0) {
						MDItchPriceSizeTime q = readPriceSizeTime(in, new MDItchPriceSizeTime());
						snap.withBestQuote((byte) 0, q);
					}
					if ((mask1 & FLAG_BBO_SNAPSHOT_HAS_ASK) != 0) {
						MDItchPriceSizeTime q = readPriceSizeTime(in, new MDItchPriceSizeTime());
						snap.withBestQuote((byte) 1, q);
					}
					if ((mask1 & FLAG_BBO_SNAPSHOT_HAS_TRD) != 0) {
						snap.withLastTrade(readPriceSizeTime(in, new MDItchPriceSizeTime()));
						snap.withOpenTrade(readPriceSizeTime(in, new MDItchPriceSizeTime()));
						snap.withHighTrade(readPriceSizeTime(in, new MDItchPriceSizeTime()));
						snap.withLowTrade(readPriceSizeTime(in, new MDItchPriceSizeTime()));
						snap.withTradedValue(in.readLong());
						snap.withTradedVolume(in.readLong());
						snap.withNumberOfAllTrades(in.readLong());
						snap.withNumberOfBrokenTrades(in.readLong());
					}
					snap.withLastTradingStateAndReason(in.readUTF());
					client.onSnapshotBBO(seq, snap);
				}
				break;
				case TYPE_BBO_BEST_BID:
				case TYPE_BBO_BEST_ASK: {
					// The side comes from the type code, so 0x02 gives the bid side 0 and 0x03
					// gives the ask side 1.
					byte side = (byte) (type & 1);
					long seq = in.readLong();
					IMDItchBBOPriceSizeTime q = readPriceSizeTime(in, new MDItchPriceSizeTime());
					client.onQuoteBBO(seq, side, q);
				}
				break;
				case TYPE_BBO_NONE_BID:
				case TYPE_BBO_NONE_ASK: {
					byte side = (byte) (type & 1);
					long seq = in.readLong();
					client.onQuoteBBO(seq, side, null);
				}
				break;
				case TYPE_BBO_TRADE: {
					long seq = in.readLong();
					IMDItchBBOPriceSizeTime trade = readPriceSizeTime(in, new MDItchPriceSizeTime());
					client.onTradeBBO(seq, trade);
				}
				break;
				case TYPE_BBO_TRADE_ACTION: {
					long seq = in.readLong();
					String action = in.readUTF();
					client.onTradingActionBBO(seq, action);
				}
				break;
				case TYPE_BBO_NOII: {
					long seq = in.readLong();
					MDItchLocalNOII bbo = new MDItchLocalNOII();
					bbo.withTime(in.readLong());
					bbo.withPairedQuantity(in.readLong());
					bbo.withImbalanceQuantity(in.readLong());
					bbo.withEquilibriumPrice(in.readLong());
					bbo.withImbalanceDirection(in.readChar());
					bbo.withCrossType(in.readChar());
					// Reads each pair into a fresh object, size first.
					for (byte i=0; i < 2; i++)
						bbo.withBest(i, readPriceSize(in, new MDItchPriceSize()));
					bbo.withExtension(in.readChar());
					client.onNetOrderImbalanceBBO(seq, bbo);
				}
				break;
				default:
					throw new MDItchStreamProtocolException("got " + mask);
			}
		}
		else { // MBL
			switch (type) {
			case TYPE_MBL_CONFIRM: {
				long seq=in.readLong();
				String symbol=in.readUTF();
				client.onAckMBL(seq,symbol);
			}
			break;
			case TYPE_MBL_SNAPSHOT: {
				long seq=in.readLong();
				int maxDepth=in.readInt();
				// Both per-side counts must lie in the range 0 to maxDepth, so a snapshot is
				// refused before any levels beyond the declared depth are read.
				if (maxDepth < 0)
					throw new MDItchStreamProtocolException("maxDepth "+maxDepth);
				MDItchLocalBook book=new MDItchLocalBook()
						.withMaxDepth(maxDepth);
				for (byte side=0; side < 2; side++) {
					int depth=in.readInt();
					if (depth < 0 || depth > maxDepth)
						throw new MDItchStreamProtocolException("depth "+depth);
					for (int level=0; level < depth; level++) {
						// Levels are added in stream order, which is the index order in which
						// onSnapshotMBL wrote them.
						MDItchPriceLevel pl=readPriceLevel(in,new MDItchPriceLevel());
						book.addPriceLevel(side,pl);
					}
				}
				client.onSnapshotMBL(seq,book);
			}
			break;
			case TYPE_MBL_INSERT_BID:
			case TYPE_MBL_INSERT_ASK: {
				byte side=(byte)(type&1);
				long seq=in.readLong();
				int where=readLevelIndex(in);
				MDItchPriceLevel pl=readPriceLevel(in,new MDItchPriceLevel());
				client.onInsertLevelMBL(seq,new MDItchLevelPointer().withSide(side).withLevel(where),pl);
			}
			break;
			case TYPE_MBL_REMOVE_BID:
			case TYPE_MBL_REMOVE_ASK: {
				byte side=(byte)(type&1);
				long seq=in.readLong();
				int where=readLevelIndex(in);
				// A plain removal carries no level, so the client receives null, which tells it
				// apart from the REMAPP case.
				client.onRemoveLevelMBL(seq,new MDItchLevelPointer().withSide(side).withLevel(where),null);
			}
			break;
			case TYPE_MBL_REMAPP_BID:
			case TYPE_MBL_REMAPP_ASK: {
				byte side=(byte)(type&1);
				long seq=in.readLong();
				int where=readLevelIndex(in);
				MDItchPriceLevel pl=readPriceLevel(in,new MDItchPriceLevel());
				client.onRemoveLevelMBL(seq,new MDItchLevelPointer().withSide(side).withLevel(where),pl);
			}
			break;
			case TYPE_MBL_CHANGE_BID:
			case TYPE_MBL_CHANGE_ASK: {
				byte side=(byte)(type&1);
				long seq=in.readLong();
				int where=readLevelIndex(in);
				MDItchPriceLevel pl=readPriceLevel(in,new MDItchPriceLevel());
				client.onChangeLevelMBL(seq,new MDItchLevelPointer().withSide(side).withLevel(where),pl);
			}
			break;
			default:
				// Reports the whole leading byte, so an unknown MBL type shows up with its 0x80
				// bit set.
				throw new MDItchStreamProtocolException("got "+mask);
			}
		}
		// True means one complete message was passed to the client; call again for the next one.
		return true;
	}

////
//// Setup
////

	public void setOutputStream(DataOutputStream output) {
		this.output = output;
	}

}
