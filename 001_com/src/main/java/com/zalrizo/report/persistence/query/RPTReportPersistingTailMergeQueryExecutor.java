/*
 * Queues batches of persisting queries and runs them on a dispatching thread through the
 * superclass execute. A MergeQueue sits behind the EventQueue and merges batches that share a key.
 * The key is the record id of a batch's first query, and batches merge until one reaches the size
 * threshold. MergeQueue keeps the batches in arrival order plus a map from key to the batch still
 * open for merging. push either extends the open batch or appends a new one, and pop takes from
 * the front. initialize(XMLData) builds the queue, so it must run before execute. queueName has no
 * default here.
 */
package com.zalrizo.report.persistence.query;

import com.zalrizo.util.ArrayQueueList;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IQueue;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RPTReportPersistingTailMergeQueryExecutor extends RPTReportPersistingQueryExecutorWrapper {

	/**
	 * Queries per merged batch at or above which a batch stops accepting merges.
	 */
	private static final int DEFAULT_BATCH_SIZE_THRESHOLD = 3000;

	private EventQueue<Collection<IRPTReportPersistingQuery>> eventQueue;
	private String queueName;
	private int batchSizeThreshold = DEFAULT_BATCH_SIZE_THRESHOLD;
	
	public RPTReportPersistingTailMergeQueryExecutor() {
	}
	
	public RPTReportPersistingTailMergeQueryExecutor(IRPTReportPersistingQueryExecutor delegatee) {
		super(delegatee);
	}
	
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public void setBatchSizeThreshold(int batchSizeThreshold) {
		this.batchSizeThreshold = batchSizeThreshold;
	}

	@Override
	public void initialize(XMLData xmlData) {
		XMLData[] executorData = xmlData.getChildrenByTagName("Delegate"); 
		if (executorData.length > 0) {
			setQueryExecutor((IRPTReportPersistingQueryExecutor) UtilityFunctions.instantiateObject(executorData[0]));
		}
		setQueueName(xmlData.getAttributeStringValue("queueName", queueName));
		setBatchSizeThreshold(xmlData.getAttributeIntegerValue("batchSizeThreshold", batchSizeThreshold));
		// Runs after the name and threshold are read, because the queue takes its name at
		// construction and the threshold is read on each push.
		initializeQueue();
	}
	
	private void initializeQueue() {
		IEventDispatcher<Collection<IRPTReportPersistingQuery>> eventDispatcher = new IEventDispatcher<Collection<IRPTReportPersistingQuery>>() {
			@Override
			public void dispatchEvent(Collection<IRPTReportPersistingQuery> queries) {
				RPTReportPersistingTailMergeQueryExecutor.super.execute(queries);
			}			
		};
		eventQueue = new EventQueue<Collection<IRPTReportPersistingQuery>>(eventDispatcher, queueName, new MergeQueue());
		eventQueue.startDispatching();
	}

	@Override
	public void execute(Collection<IRPTReportPersistingQuery> queries) {
		// NOTE: update is put to eventQueue as-is; not deep cloned
		eventQueue.postEvent(queries);
	}

	public void waitUntilAllUpdatesProcessed() {
		eventQueue.waitUntilAllUpdatesProcessed();
	}
	
	@Override
	public boolean isEmpty() {
		return eventQueue.isEmpty() && super.isEmpty();
	}

	@Override
	public int getSize() {
		int queueSize = eventQueue.getSize(); 
		return queueSize <= 0 && !isEmpty() ? super.getSize() : queueSize;
	}
	
	private class MergeQueue implements IQueue<Collection<IRPTReportPersistingQuery>> {
		
		/**
		 * Pending batches in arrival order; this is what the dispatcher pops.
		 */
		private IQueue<RPTReportPersistingMergeableQueryBatch> batches = new ArrayQueueList<RPTReportPersistingMergeableQueryBatch>();
		/**
		 * Holds, per record id, the one batch that later pushes may still merge into; batches that
		 * are closed or popped are absent.
		 */
		private Map<Object, RPTReportPersistingMergeableQueryBatch> batchesByKey = new HashMap<Object, RPTReportPersistingMergeableQueryBatch>();
		
		@Override
		public void push(Collection<IRPTReportPersistingQuery> obj) {
			// The key comes from the first query only, so an empty collection fails in getBatchKey
			// and so does a first query that is not an IRPTReportPersistingMergeableQuery.
			Object key = getBatchKey(obj);
			RPTReportPersistingMergeableQueryBatch batch = batchesByKey.get(key);
			if (batch != null) {
				batch.addAll(obj);
				// The size check runs only on a merge. Example with threshold 3000: a batch of
				// 2990 that gets 20 more reaches 3010 and is dropped from the map, so the next
				// push for that key opens a new batch behind it, while a single new push of 5000
				// stays open.
				if (batch.size() >= batchSizeThreshold) {
					batchesByKey.remove(key);
				}
			} else {
				batch = new RPTReportPersistingMergeableQueryBatch(obj);
				// A new batch goes to the back of the queue and becomes the open batch for its
				// key.
				batches.push(batch);
				batchesByKey.put(key, batch);
			}
		}

		@Override
		public Collection<IRPTReportPersistingQuery> pop() {
			RPTReportPersistingMergeableQueryBatch popped = batches.pop();
			Object key = getBatchKey(popped);
			RPTReportPersistingMergeableQueryBatch batch = batchesByKey.remove(key);
			if (batch != popped) {
				batchesByKey.put(key, batch);
			}
			return popped;
		}

		private Object getBatchKey(Collection<IRPTReportPersistingQuery> obj) {
			IRPTReportPersistingMergeableQuery query = (IRPTReportPersistingMergeableQuery) obj.iterator().next();
			return query.getRecordId();
		}

		@Override
		public void clear() {
			batches.clear();
			batchesByKey.clear();
		}

		@Override
		public boolean isEmpty() {
			// Emptiness and size count batches, not individual queries.
			return batches.isEmpty();
		}

		@Override
		public int size() {
			return batches.size();
		}

		@Override
		public Iterator<Collection<IRPTReportPersistingQuery>> iterator() {
			return (Iterator) batches.iterator();
		}

		@Override
		public int weight() {
			return batches.weight();
		}

		@Override
		public void pushFront(Collection<IRPTReportPersistingQuery> obj) {
			// Only push and pop are supported; front, back and pushFront throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public Collection<IRPTReportPersistingQuery> front() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Collection<IRPTReportPersistingQuery> back() {
			throw new UnsupportedOperationException();
		}
	}	

}
