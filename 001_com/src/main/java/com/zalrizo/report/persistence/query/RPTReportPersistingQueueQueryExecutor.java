/*
 * Queues batches of persisting queries and runs them later on one dispatching thread, which hands
 * each batch to the superclass execute. execute only copies the caller's collection and posts it.
 * The dispatcher built in initialize() runs each posted batch and logs progress. initialize()
 * creates the event queue, so it must run before execute, clear, stop, the size checks or
 * visitQueries. Size and emptiness combine the pending queue with the superclass state.
 * visitQueries pauses dispatching so that pending and wrapped queries can be walked together.
 */
package com.zalrizo.report.persistence.query;

import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IQueue;
import com.zalrizo.util.Queue;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

// executes queries asynchronously on a low-priority event queue thread,
// delegating to the wrapped RPTReportPersistingQueryExecutor
public class RPTReportPersistingQueueQueryExecutor extends RPTReportPersistingQueryExecutorWrapper {
	
	private static final String LOGGING_STEP_ATTRIBUTE = "persistingQueueLoggingStep";
	
	/**
	 * Passed to EventQueue.setTroubleThresholds when the queue is built; EventQueue decides what
	 * they mean.
	 */
	private static final int TROUBLE_SIZE_THRESHOLD = 100000;
	private static final int TROUBLE_WAIT_THRESHOLD = 10000;
	
	private IQueue<Collection<IRPTReportPersistingQuery>> queue;
	private EventQueue<Collection<IRPTReportPersistingQuery>> eventQueue;
	private String queueName;
	/**
	 * Zero or a negative value turns progress logging off, because dispatchEvent only logs when
	 * the step is above zero.
	 */
	private int queriesCountLoggingStep = 0; 

	public RPTReportPersistingQueueQueryExecutor() {
		// The default queue name is the simple class name, which initialize(XMLData) keeps unless
		// a "queueName" attribute overrides it.
		setQueueName(getClass().getSimpleName());
	}
	
	public RPTReportPersistingQueueQueryExecutor(IRPTReportPersistingQueryExecutor delegatee) {
		// This constructor does not start the queue; initialize() still has to be called before
		// execute.
		this();
		setQueryExecutor(delegatee);
	}

	@Override
	public void initialize(XMLData xmlData) {
		XMLData[] executorData = xmlData.getChildrenByTagName("Delegate"); 
		// Only the first "Delegate" child is instantiated; with none, any executor set earlier is
		// kept.
		if (executorData.length > 0) {
			setQueryExecutor((IRPTReportPersistingQueryExecutor) UtilityFunctions.instantiateObject(executorData[0]));
		}
		
		setQueueName(xmlData.getAttributeStringValue("queueName", queueName));
		setQueriesCountLoggingStep(xmlData.getAttributeIntegerValue(LOGGING_STEP_ATTRIBUTE, queriesCountLoggingStep));
		// Runs last, because the queue name is handed to the EventQueue constructor here, and
		// setting it later does not rename an existing queue.
		initialize();
	}

	protected void initialize() {
		IEventDispatcher<Collection<IRPTReportPersistingQuery>> eventDispatcher = 
			new IEventDispatcher<Collection<IRPTReportPersistingQuery>>() {
				
				// Counts dispatched collections, not single queries.
				public int queriesCount_ = 0;
				
				@Override
				public void dispatchEvent(Collection<IRPTReportPersistingQuery> queries) {
					RPTReportPersistingQueueQueryExecutor.super.execute(queries);
					queriesCount_++;
					// With a step of 1000, a line is logged after the 1000th, 2000th and so on
					// dispatched collection, together with the current queue size.
					if (queriesCountLoggingStep > 0 && (queriesCount_ % queriesCountLoggingStep) == 0) {
						GlobalSystem.getLogFacility().debug().write(
							"Persisting queue '" + queueName + "': executed " + queriesCount_ + " queries, " +
							eventQueue.getSize() + " queries left");
					}
				}
				
		};
		// getQueue() is an overridable hook, and the result is kept in a field so visitQueries can
		// iterate the same queue the EventQueue drains.
		queue = getQueue();
		eventQueue = new EventQueue<Collection<IRPTReportPersistingQuery>>(eventDispatcher, queueName, queue);
		eventQueue.setTroubleThresholds(TROUBLE_SIZE_THRESHOLD, TROUBLE_WAIT_THRESHOLD);
		eventQueue.startDispatching();
		// set priority of the thread to min level
		eventQueue.getThread().setPriority(Thread.MIN_PRIORITY);
	}

	protected IQueue<Collection<IRPTReportPersistingQuery>> getQueue() {
		return new Queue<Collection<IRPTReportPersistingQuery>>(new LinkedList<Collection<IRPTReportPersistingQuery>>());
	}
	
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	
	public void setQueriesCountLoggingStep(int queriesCountLoggingStep) {
		this.queriesCountLoggingStep = queriesCountLoggingStep;
	}

	@Override
	public void execute(Collection<IRPTReportPersistingQuery> queries) {
		// A shallow copy is posted, so later adds or removes on the caller's collection do not
		// change the queued batch, while the query objects themselves stay shared.
		Collection<IRPTReportPersistingQuery> clonedQueries = cloneQueries(queries);
		eventQueue.postEvent(clonedQueries);
	}

	protected Collection<IRPTReportPersistingQuery> cloneQueries(Collection<IRPTReportPersistingQuery> queries) {
		return new ArrayList<IRPTReportPersistingQuery>(queries);
	}
	
	public void clear() {
		eventQueue.clear();
	}

	public void stop() {
		eventQueue.stopDispatching();
	}
	
	public void waitUntilAllUpdatesProcessed() {
		eventQueue.waitUntilAllUpdatesProcessed();
	}

	@Override
	public void uninitialize() {
		// A fresh Exception is logged only to record the call stack; uninitialization continues
		// even with work still pending.
		if (!isEmpty()) {
			GlobalSystem.getLogFacility().error().write(
				"Persisting executor '" + eventQueue.getName() + "' is not empty yet. " +
				"It has " + getSize() + " unpersisted entities", new Exception());
		}
		super.uninitialize();
	}
	
	@Override
	public String toString() {
		return eventQueue.toString();
	}

	@Override
	public boolean isEmpty() {
		return eventQueue.isEmpty() && super.isEmpty();
	}
	
	@Override
	public int getSize() {
		int thisSize = eventQueue.getSize(); 
		// When nothing is queued here but the whole chain is not empty, the superclass holds the
		// work and its size is reported. Example: 0 queued and 5 in the superclass gives 5, while
		// 3 queued gives 3 and the superclass is not added.
		return thisSize <= 0 && !isEmpty() ? super.getSize() : thisSize;
	}

	@Override
	public void visitQueries(IRPTReportPersistingQueryVisitor visitor) {
		// Dispatching is paused while the pending batches are walked, and the finally block
		// resumes it even if the visitor throws.
		synchronized(eventQueue) {
			try {
				eventQueue.pauseDispatching();
				for (Iterator it = queue.iterator(); it.hasNext(); ) {
					Collection<IRPTReportPersistingQuery> queries = (Collection<IRPTReportPersistingQuery>) it.next(); 
					for (Iterator jt = queries.iterator(); jt.hasNext(); ) {
						IRPTReportPersistingQuery query = (IRPTReportPersistingQuery) jt.next(); 
						visitor.visit(query);				
					}
				}
				// Pending queued queries are visited first, then those the superclass reports.
				super.visitQueries(visitor);
			} finally {
				eventQueue.resumeDispatching();
			}
		}
	}

}
