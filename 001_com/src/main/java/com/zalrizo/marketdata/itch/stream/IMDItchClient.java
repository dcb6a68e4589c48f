/*
 * A set of callbacks for two feed kinds. The BBO kind carries acknowledgements, snapshots, trades,
 * quotes, trading actions and order imbalance. The MBL kind carries acknowledgements, book
 * snapshots, and level insert, remove and change. Every callback takes a sequence number first and
 * may throw IOException.
 */
package com.zalrizo.marketdata.itch.stream;

import com.zalrizo.marketdata.itch.IMDItchBBOPriceSizeTime;
import com.zalrizo.marketdata.itch.IMDItchBBOSnapshot;
import com.zalrizo.marketdata.itch.IMDItchMBLLevelInfo;
import com.zalrizo.marketdata.itch.IMDItchMBLLevelPointer;
import com.zalrizo.marketdata.itch.IMDItchMBLSnapshot;
import com.zalrizo.marketdata.itch.IMDItchNOII;

import java.io.IOException;

/** OUTGOING messages */
public interface IMDItchClient {

	public void onAckBBO(long seq, String msg) throws IOException;
	public void onSnapshotBBO(long seq, IMDItchBBOSnapshot snap) throws IOException;
	public void onTradeBBO(long seq, IMDItchBBOPriceSizeTime trd) throws IOException;
	/**
	 * MDItchStreamClient uses only the low bit of side, 0 for bid and 1 for ask, and treats a null
	 * quote as that side having no best quote.
	 */
	public void onQuoteBBO(long seq, byte side, IMDItchBBOPriceSizeTime q) throws IOException;
	public void onTradingActionBBO(long seq, String action) throws IOException;
	public void onNetOrderImbalanceBBO(long seq, IMDItchNOII noii) throws IOException;

	public void onAckMBL(long seq, String msg) throws IOException;
	public void onSnapshotMBL(long seq, IMDItchMBLSnapshot snap) throws IOException;
	public void onInsertLevelMBL(long seq, IMDItchMBLLevelPointer where, IMDItchMBLLevelInfo pl) throws IOException;
	/**
	 * A null level means a plain removal; MDItchStreamClient sends a non-null level together with
	 * the removal.
	 */
	public void onRemoveLevelMBL(long seq, IMDItchMBLLevelPointer where, IMDItchMBLLevelInfo pl) throws IOException;
	public void onChangeLevelMBL(long seq, IMDItchMBLLevelPointer where, IMDItchMBLLevelInfo pl) throws IOException;

}
