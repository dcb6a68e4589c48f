package com.zalrizo.report.persistence.query;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The purpose of this class is to collect all added queries in an internal batch
 * and pass it to the delegate either when certain period of time has passed,
 * when the batch reaches the size threshold, or when the executor has been explicitly
 * flushed by calling method {@link #flush()}.
 * 
 * XML attributes : 
 * <br>batchPeriodInSec which defines the flush period in seconds. The default is 30 sec.
 * <br>batchSizeThreshold which defines the batch size that causes an immediate flush. The default is 3000.
 * <br>merge which defines whether queries with the same record id are merged. The default is true.
 * <br>A "Delegate" child element, if present, defines the wrapped executor.
 *
 * When initialize {@link #initialize(com.zalrizo.util.xml.XMLData)} is called it creates 
 * an internal timer object to execute the batch. 
 * 
 */
public class RPTReportPersistingBatchQueryExecutor extends RPTReportPersistingQueryExecutorWrapper {
	private static final long defaultPeriodInSec=30;
	private static final int defaultSizeThreshold=3000;

	private Collection<IRPTReportPersistingQuery> batch;
	private boolean mergeEnabled = true;
	private int sizeThreshold = defaultSizeThreshold;
	private long period;
	private Timer timer;

	public RPTReportPersistingBatchQueryExecutor() {
	}

	public RPTReportPersistingBatchQueryExecutor(IRPTReportPersistingQueryExecutor queryExecutor) {
		super(queryExecutor);
	}

	public void initialize(XMLData xmlData) {
		XMLData[] xmlDelegates = xmlData.getChildrenByTagName("Delegate");
		if (xmlDelegates.length > 0)
			setQueryExecutor((IRPTReportPersistingQueryExecutor) UtilityFunctions.instantiateObject(xmlDelegates[0]));

		// The XML value is in seconds but the period is kept in milliseconds, so the default 30
		// becomes 30000.
		setPeriod(xmlData.getAttributeLongValue("batchPeriodInSec", defaultPeriodInSec)*1000);
		// The current field value is the fallback, so a threshold set before initialize stays as
		// the default.
		setSizeThreshold(xmlData.getAttributeIntegerValue("batchSizeThreshold", sizeThreshold));
		setMerge(xmlData.getAttributeBooleanValue("merge", mergeEnabled));
		initialize();
	}
	
	/**
	 * It internally creates a batch and sets timer with the given interval period. 
	 */
	public void initialize() {
		// The batch has to exist before execute, flush or isEmpty are called, or they throw
		// NullPointerException. With merging on, every query added must implement
		// IRPTReportPersistingMergeableQuery.
		batch = mergeEnabled ? new RPTReportPersistingMergeableQueryBatch() : new ArrayList<IRPTReportPersistingQuery>();
		// A new Timer is made on each call, and its thread is a daemon; uninitialize cancels the
		// latest one. Calling initialize more than once leaves the earlier timers flushing.
		timer = new Timer(true);
		timer.schedule(new ExecuteBatchTask(), period, period);
	}

	@Override
	public void uninitialize() {
		if (timer != null)
			timer.cancel();
		super.uninitialize();
	}
	
	/**
	 * Sets period.
	 * @param period in milliseconds
	 */
	public void setPeriod(long period) {
		this.period = period;
	}

	/**
	 * Sets size threshold. When the batch size reaches this numbers the batch is executed immediately.
	 * @param sizeThreshold number of queries
	 */
	public void setSizeThreshold(int sizeThreshold) {
		this.sizeThreshold = sizeThreshold;
	}

	public void setMerge(boolean mergeEnabled) {
		this.mergeEnabled = mergeEnabled;
	}

	/**
	 * Adds the passed queries to the current internal batch.
	 * If the size of the internal batch reaches the size threshold (by default 3000),
	 * then the internal batch is executed immediately.
	 */
	public void execute(Collection<IRPTReportPersistingQuery> reportPersistingQueries) {
		// The batch object is the lock, so timer flushes and callers' adds cannot interleave.
		// Reassigning batch would break this locking.
		synchronized (batch) {
			batch.addAll(reportPersistingQueries);
			if (batch.size() >= sizeThreshold)
				flush();
		}
	}

	/**
	 * Executes the current batch if it is not empty.
	 * It also clears the batch after it.
	 */
	public void flush() {
		synchronized (batch) {
			if (!batch.isEmpty()) {
				// The delegate runs while the lock is held, so callers of execute block until the
				// write ends. The delegate must not keep the collection, because it is cleared
				// right after.
				super.execute(batch);
				batch.clear();
			}
		}
	}

	/**
	 * An internal task to execute the current batch and thus flusing it.  
	 */
	private class ExecuteBatchTask extends TimerTask {
		public void run() {
			flush();
		}
	}

	@Override
	public boolean isEmpty() {
		return batch.isEmpty() && super.isEmpty();
	}

	@Override
	public int getSize() {
		int size = batch.size();
		// When this batch is empty, the delegate's size is reported, unless everything is empty.
		return size > 0 || isEmpty() ? size : super.getSize();
		
	}

	@Override
	public void visitQueries(IRPTReportPersistingQueryVisitor visitor) {
		synchronized (batch) {
			for (IRPTReportPersistingQuery query : batch) {
				visitor.visit(query);
			}
			super.visitQueries(visitor);
		}
	}
}
