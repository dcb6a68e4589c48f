/*
 * Collects every record from a FileDB read into three parallel growing lists (timestamps, wire
 * messages, non-metadata fields) and packs them into one ELTFdbMessagesData. Records arrive either
 * pushed in batches through onGetMessages, where a final zero-count call completes them, or pulled
 * from an iterator by readFromIterator. getData returns null until one of those completing steps
 * has run. The lists are never cleared, so a reused instance returns earlier records too.
 */
package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.util.LongArrayList;

import java.util.ArrayList;

/**
 * Message listener suited to obtain all data read by iterator and place it to
 * arrays.
 * 
 * DISCLAIMER: NOT useful for quires high volume of data.
 * 
 */
public class ELTFdbCumulativeMessageListener implements IELTFdbMessageListener {

	private static final int INITIAL_CAPACITY = 10000;

	private final LongArrayList timestamps = new LongArrayList(INITIAL_CAPACITY);
	private final ArrayList<byte[]> wireMessages = new ArrayList<byte[]>(INITIAL_CAPACITY);
	private final ArrayList<byte[]> nonMetadataFields = new ArrayList<byte[]>(INITIAL_CAPACITY);
	private ELTFdbMessagesData data;

	/**
	 * A call with zero count completes the collected data.
	 * 
	 * @return zero. 
	 */
	@Override
	public int onGetMessages(int count, long[] timestamps, byte[][] wireMessages, byte[][] nonMetadataFields) {
		// A zero count marks the end of the batches, so the lists so far are copied into the
		// arrays of a new data object.
		if (count == 0) {
			data = new ELTFdbMessagesData(this.timestamps.toArray(), this.wireMessages.toArray(new byte[
					this.wireMessages.size()][]), this.nonMetadataFields.toArray(new byte[this.nonMetadataFields
					.size()][]));
		} else {
			// Capacity grows once per batch rather than inside the loop: with 10000 held and a
			// batch of 500, each list is sized for at least 10500.
			this.timestamps.ensureCapacity(this.timestamps.size() + count);
			this.wireMessages.ensureCapacity(this.wireMessages.size() + count);
			this.nonMetadataFields.ensureCapacity(this.nonMetadataFields.size() + count);
			// Only the first count entries of each passed array are read, so the arrays may be
			// longer than count.
			for (int i = 0; i < count; i++) {
				this.timestamps.add(timestamps[i]);
				this.wireMessages.add(wireMessages[i]);
				this.nonMetadataFields.add(nonMetadataFields[i]);
			}
		}
		return 0;
	}

	public void readFromIterator(IELTFdbMessageTableIterator iterator) throws ELTFdbException {
		while (iterator.next()) {
			timestamps.add(iterator.getTimestamp());
			wireMessages.add(iterator.getWireMessage());
			nonMetadataFields.add(iterator.getNonMetadataFields());
		}
		// Built once the iterator is exhausted, with all three arrays in read order.
		data = new ELTFdbMessagesData(timestamps.toArray(), wireMessages.toArray(new byte[wireMessages.size()][]),
				nonMetadataFields.toArray(new byte[this.nonMetadataFields.size()][]));
	}

	/**
	 * Null until a zero-count onGetMessages call or readFromIterator has completed the data.
	 */
	public final ELTFdbMessagesData getData() {
		return this.data;
	}

}
