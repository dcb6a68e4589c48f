package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.targeting.RPTTargetingEventSource;
import com.zalrizo.report.targeting.RPTTargetingEventSourceManager;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.multibin.DefaultBin;
import com.zalrizo.util.multibin.DefaultSingleBinManager;
import com.zalrizo.util.multibin.IBin;
import com.zalrizo.util.multibin.MultiBinEventThread;
import com.zalrizo.util.xml.XMLData;

import javax.annotation.Nonnull;

/**
 * RDTargetingEventSource is a targeting event source for consuming RDRecord objects 
 * from an external record data source.
 * <br><br>
 * A single record data source may be the source of many different targeting 
 * event source instances.  Each instance of RDTargetingEventSource will filter
 * the records sent by the source and only consume those record which correspond to 
 * the source for the particular target event source.  This is done using a 
 * subscription lookup builder which combines target field values in order to
 * build a key that is used to lookup the correct targeting event source to 
 * which a record is intended.
 * <br><br>
 * If the subscription ids provided by the source and the targeting event sources
 * are the same then only 1 to 1 mappings between source and targeting event source
 * is possible.  However, if the subscription ids are different between the source
 * and targeting event source then a 1 to N mapping is possible where a single source 
 * subscription provides data for more than 1 targeting source.
 * <br><br>
 * The composeSubscriptionIdentifier method for RDTargetingEventSource instances always builds 
 * the subscription identifiers of targeting event sources using the values of the source 
 * record field which serves as the name of the source subscription for which the targeting
 * event source subscribes.  This allows for different targeting event source subscription 
 * identifiers to be derived (via a subscription lookup builder) from the same value taken
 * from the source record field which names the source subscription that retrieved the record.
 * <br><br>
 * The subscription lookup builder, however, may use any values available to it through the 
 * record; although, it must be capable of producing the same subscription key used by the 
 * targeting event source to which it will forward values.
 * 
 * <p/>
 * 
 */
public class RDTargetingEventSource extends RPTTargetingEventSource implements IRDSourceListener
{
	/**
	 * Fixed at construction; it maps values taken from source records to the subscription keys of
	 * targeting sources.
	 */
	private final IRDSubscriptionIdBuilder subscriptionIdBuilder;
	/**
	 * Cleared by terminate, so methods that use it after termination throw NullPointerException.
	 */
	private RDSource recordDataSource;
	private final RDTargetingEventSourceSpec sourceSpec;
	/**
	 * Set only when createEventThread makes a coalescing bin; it stays null when records are not
	 * coalesced.
	 */
	private RDCoalescingTargetingRecordEventBin coalescingBin;
	
	
	/**
	 * constructs an instance of RDTargetingEventSource initialized with the given
	 * source specification
	 * 
	 * @param sourceSpec the specification for the source
	 */
	public RDTargetingEventSource(RDTargetingEventSourceSpec sourceSpec)
	{
		super();
		this.sourceSpec = sourceSpec;
		
		// create the subscription id builder
		subscriptionIdBuilder = createSubscriptionIdBuilder(this.sourceSpec);
		
		// initialize data source of the record data
		recordDataSource = sourceSpec.getSourceSpec().createRecordDataSource();
		// The listener is registered before initialize, so the event thread and coalescing bin are
		// created after the source already exists; createEventThread reads recordDataSource.
		recordDataSource.setSourceListener(this);
		initialize(this.sourceSpec.isSingleThreadDispatching(), this.sourceSpec.isCoalesceRecords());
		// With single-thread dispatching no event thread may exist, so thread priority is only
		// applied when one was created.
		if (eventThread_ != null)
		{
			eventThread_.getThread().setPriority(this.sourceSpec.getThreadPriority());
		}// end if (we have an event thread)

		// make sure the event source manager is up and running
		if (!RPTTargetingEventSourceManager.isInitialized())
		{
			// The new manager is created only for its side effect of becoming the shared instance
			// that getInstance returns below.
			new RPTTargetingEventSourceManager("Targeting event source manager");
		}
		try
		{
			RPTTargetingEventSourceManager.getInstance().registerTargetingSource(this);
		}catch (RPTReportRegistrationException e) 
		{
			// log the registration failure and continue
			GlobalSystem.getLogFacility().error().write(e);
		}
		
		//create a buffer if asked for
		this.setBuffer(sourceSpec.createBuffer());
	}// RDTargetingEventSource
	
	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.RPTTargetingEventSource#createEventThread(com.zalrizo.util.IEventDispatcher, boolean)
	 */
	@Override
	@Nonnull
	protected MultiBinEventThread createEventThread(IEventDispatcher reportEventListener, boolean coalesceRecords)
	{
		// This only holds because the constructor passes the spec's own coalescing flag to
		// initialize.
		assert coalesceRecords == this.sourceSpec.isCoalesceRecords();
		DefaultSingleBinManager binManager = new DefaultSingleBinManager();
		IBin eventsBin = coalesceRecords ? this.sourceSpec.createCoalescingBin() : new DefaultBin();
		if (eventsBin instanceof RDCoalescingTargetingRecordEventBin)
		{
			coalescingBin = (RDCoalescingTargetingRecordEventBin)eventsBin;
			// recordDataSource must already be assigned here; the constructor sets it before
			// calling initialize.
			coalescingBin.setIsSourcePropagatingWholeRecord(recordDataSource.isPropagateWholeRecord());
			coalescingBin.setBinManager(binManager);
		}
		binManager.initialize(eventsBin);
		// The thread name includes getName(), which depends on recordDataSource.
		return new MultiBinEventThread(reportEventListener, "RDTargetingEventSource." + getName(), binManager);
	}// createEventThread

	
	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.IRPTTargetingEventSource#getName()
	 */
	public String getName() { return recordDataSource.getName(); }
	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.IRPTTargetingEventSource#composeSubscriptionIdentifier(java.lang.Object[])
	 */
	public Object composeSubscriptionIdentifier(Object[] initArgs)
	{
		// cannot be called when using this version of the method!
		throw new AbstractMethodError();
	}// composeSubscriptionIdentifier

	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.IRPTTargetingEventSource#composeSubscriptionIdentifier(java.lang.Object[], com.zalrizo.report.record.IRPTRecord, com.zalrizo.report.record.IRPTRecordContext, int[])
	 */
	public Object composeSubscriptionIdentifier(
			Object[] initArgs, IRPTRecord sourceRecord, IRPTRecordContext sourceRecordContext,
			int[] recordFieldOrdinalPostitions)
	{
		// The record-based form is the one that works; the one-argument form always throws.
		return subscriptionIdBuilder.composeSubscriptionIdentifier(
				initArgs, sourceRecord, sourceRecordContext, recordFieldOrdinalPostitions);
	}// composeSubscriptionIdentifier

	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.IRPTTargetingEventSource#getLastRecord(java.lang.Object)
	 */
	public IRPTRecord getLastRecord(Object subscriptionIdentifier)
	{
		// subscription Ids are always string data so do not perform any conversion
		String requestedId = (String) subscriptionIdentifier;
		if (null != requestedId)
		{
			// Subscription identifiers are assumed to be Strings; any other type makes the cast
			// above throw ClassCastException.
			IRDRecord rec = recordDataSource.getRecord(requestedId);
			if (rec != null)
			{
				return rec;
			}
			GlobalSystem.getLogFacility().error()
					.write(new Object[] { getName(), " is unable to get record data for ", "name='",
							requestedId, "'" });
		}// end if (we have a requestedId)
		return null;
	}// getLastRecord
	
	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.RPTTargetingEventSource#isLastRecordVolatile(java.lang.Object)
	 */
	@Override
	protected boolean isLastRecordVolatile(Object subscriptionIdentifier)
	{
		// The last record from the data source is treated as stable, so it can be reused instead
		// of fetched again.
		return false;
	}// isLastRecordVolatile
	
	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.RPTTargetingEventSource#onFirstListenerOpensEventFlow(java.lang.Object)
	 */	
	@Override
	protected void onFirstListenerOpensEventFlow(Object subscriptionIdentifier)
	{
		String id = (String)subscriptionIdentifier;
		// make sure subscription ids are always string data as this is what the record data source
		// is always expecting to receive
		if (null != id) recordDataSource.subscribe(id, false);
	}// onFirstListenerOpensEventFlow

	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.RPTTargetingEventSource#onLastListenerClosesEventFlow(java.lang.Object)
	 */	
	@Override
	protected void onLastListenerClosesEventFlow(Object subscriptionIdentifier)
	{
		String id = (String) subscriptionIdentifier;
		if (null != id)
		{
			recordDataSource.unsubscribe(id);
			if (coalescingBin != null)
			{
				// Clearing the coalescing bin while holding the event thread's lock keeps it from
				// running alongside event dispatch.
				synchronized(eventThread_)
				{
					coalescingBin.onUnsubscribe(subscriptionIdentifier);
				}
			}
		}// end if (id is not null)
	}// onLastListenerClosesEventFlow
	
	/**
	 * initializes the targeting source
	 * 
	 * @throws RPTReportRegistrationException if the targeting source could not be initialized for normal operation
	 */
	public void initialize() throws RPTReportRegistrationException
	{
		// perform initialization on the record data source
		recordDataSource.initialize();
	}// initialize

	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.report.targeting.IRPTTargetingEventSource#terminate()
	 */
	public void terminate()
	{
		if (null != recordDataSource)
		{
			// Sets the field to null afterward so a second call to terminate does nothing.
			recordDataSource.terminate();
			recordDataSource = null;
		}// end if (record data source is not null)
	}// terminate

	
	/**
	 * (non-Javadoc)
	 * @see com.zalrizo.recorddata.report.IRDSourceListener#onUnsubscribeComplete(java.lang.String)
	 */
	public void onUnsubscribeComplete(String subscriptionIdentifier)
	{
		// nothing to do here
	}// onUnsubscribeComplete

	/**
	 * sends the given record to all targeting event source specs which are looking
	 * to subscription id of the record
	 * 
	 * @param record
	 *            the record to distribute
	 */
	public void processRecord(IRDRecord record)
	{
		// The record's name is used as the subscription id, so records are routed by the name of
		// the source subscription.
		sendRecordForSubscriptionId(record, record.getName(), false);
	}// processRecord


	/**
	 * the factory method for creating the subscription id builder used to transform
	 * values taken from source records into targeting event source subscription
	 * identifiers
	 * 
	 * @param srcSpec the source spec containing the targeting event source configuration
	 * @return the subscription id builder to use
	 */
	protected static IRDSubscriptionIdBuilder createSubscriptionIdBuilder(
			RDTargetingEventSourceSpec srcSpec)
	{
		// When builder configuration XML exists, the class must have a constructor that takes
		// XMLData; otherwise its no-argument constructor is used.
		if (null != srcSpec.getSubscriptionIdBuilderConfigData())
		{
			return (IRDSubscriptionIdBuilder)UtilityFunctions
				.instantiateObject(srcSpec
					.getSubscriptionIdBuilderImpl(),
					new Class[] { XMLData.class },
						new Object[] { srcSpec
								.getSubscriptionIdBuilderConfigData() });
		}// end if (there is a subscription id builder config)
		return (IRDSubscriptionIdBuilder)UtilityFunctions
					.instantiateObject(srcSpec
							.getSubscriptionIdBuilderImpl());
	}// createSubscriptionIdBuilder

}// RDTargetingEventSource
