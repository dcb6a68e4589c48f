/*
 * Queue of records coalesced by name. Adding a record whose name is already queued merges its
 * fields into the queued record instead of appending a new entry. As a result, each name appears
 * at most once between being added and being popped. Every mutator is synchronized on the queue.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.ArrayQueue;
import com.zalrizo.util.multibin.IBin;

import java.util.HashMap;
import java.util.Map;

public class RDCoalescingRecordQueue extends ArrayQueue<IRDRecord> implements IBin<IRDRecord> {
	/**
	 * Holds exactly the records currently queued, keyed by getName().
	 */
	private Map<String, IRDRecord> recordsByName = new HashMap<String, IRDRecord>();
	protected long countPosted_;
	protected long countPopped_;

	@Override
	public String getDescription() {
		return getClass().getSimpleName();
	}

	public void close() {
		clear();
	}

	public synchronized void clear() {
		super.clear();
		recordsByName.clear();
	}

	@Override
	public synchronized void pushFront(IRDRecord t) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized boolean add(IRDRecord record) {
		String recordName = record.getName();
		IRDRecord m = recordsByName.get(recordName);

		if (null == m) {
			super.add(record);
			recordsByName.put(recordName, record);
		} else {
			// The queued record keeps its place. For example, add A, add B, then add A2 with the
			// same name as A: the queue stays A, B, with A2's fields merged into A, and
			// countPosted is 3.
			m.copyFieldsFromRecord(record, false, true);
		}
		countPosted_++;
		return true;
	}

	@Override
	public synchronized IRDRecord pop() {
		IRDRecord result = super.pop();
		if (null != result) {
			// Dropping the name lets the next add for it queue a new entry.
			recordsByName.remove(result.getName());
			countPopped_++;
		}
		return result;
	}

	/**
	 * Counts every add, merged or not, so posted minus popped is not the queue size.
	 */
	public long getCountPosted() {
		return countPosted_;
	}

	public long getCountPopped() {
		return countPopped_;
	}
}
