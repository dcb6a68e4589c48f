package com.zalrizo.report.targeting;

import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.util.GlobalSystem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

/**
 * Implementation of {@link RPTTargetingEventSource} based on
 * {@link RPTCustomTargetingEventSourceImplBase} implementation class provided as a parameter for constructor.
 *
 * This class just collects data and delegates actual communications and logic to
 * the specified object.
 */
public class RPTCustomTargetingEventSource extends RPTTargetingEventSource {

    public static final String CUSTOM_TARGETING_SOURCE_IMPL = "implementationClass";

    public static final String SINGLE_THREAD_DISPATCHING = "singleThreadDispatching";

    public static final String COALESCE_EVENTS = "coalesceEvents";

    /**
     * Implementation of source logic.
     */
    RPTCustomTargetingEventSourceImplBase impl_;

    /**
     * Source name as defined by configuration.
     */
    private String name = null;

    /**
     * Registered records of all subscribed listeners. Must keep as long as listener is subscribed
     * (see {@link #isLastRecordVolatile(Object)}) or not support {@link #getLastRecord(Object)} call.
     */
    @GuardedBy ("records_")
    private Map<Object, RPTDefaultRecord> records;

    /**
     * Record context describing format of the record to make later process and validate
     * outgoing records.
     * Formed in accordance with {@link RPTCustomTargetingEventSourceImplBase#getRecordFieldNames()} and
     * {@link RPTCustomTargetingEventSourceImplBase#getRecordFieldTypes()} results.
     */
    RPTRecordContext recordContext_;

    /**
     * Both flags are applied by initialize before the event thread is named, so the thread exists
     * (if at all) only after that call.
     */
    public RPTCustomTargetingEventSource(String name, RPTCustomTargetingEventSourceImplBase impl, boolean singleThreadDispatching, boolean coalesceEvents) {
        super();

        initialize(singleThreadDispatching, coalesceEvents);

        this.name = name;
        impl_ = impl;

        // The map is synchronized because records are added and removed on subscribe and
        // unsubscribe while onEvent reads them, possibly on other threads.
        records = Collections.synchronizedMap(new HashMap<Object, RPTDefaultRecord>());

        if (eventThread_ != null) {
            eventThread_.setName(this.name);
        }

        // The record layout is fixed at construction; the impl must return matching name and type
        // arrays.
        recordContext_ = new RPTRecordContext(impl_.getRecordFieldNames(), impl_.getRecordFieldTypes());

        // need to register
        if (!RPTTargetingEventSourceManager.isInitialized()) {
            new RPTTargetingEventSourceManager("Targeting event source manager");
        }

        try {
            RPTTargetingEventSourceManager.getInstance().
                    registerTargetingSource(this);
        } catch (RPTReportRegistrationException excep) {
            // A registration failure is only logged; the source is still constructed and wired to
            // its impl.
            GlobalSystem.getLogFacility().error().write(excep);
        }

        // The impl gets its back-reference last, so events it raises after this point reach a
        // fully built source.
        impl_.setSource(this);
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object composeSubscriptionIdentifier(Object[] values) {
        return impl_.composeSubscriptionIdentifier(values);
    }

    /**
     * Returns the implementation provided at the construction stage.
     */
    public RPTCustomTargetingEventSourceImplBase getImpl() {
        return impl_;
    }

    /**
     * Remember all the records (= listeners). Records are removed at {@link #onLastListenerClosesEventFlow} method.
     * See {@link #isLastRecordVolatile(Object)}.
     */
    @Override
    public IRPTRecord getLastRecord(Object subscriptionIdentifier) {
        // Returns null when nothing is subscribed for the identifier.
        return records.get(subscriptionIdentifier);
    }

    /**
     * This source has stored records for all listeners.
     */
    @Override
    protected boolean isLastRecordVolatile(Object subscriptionIdentifier) { return false; }

    /**
     * First interested listener appeared.
     * Provides implementation of common case with records creation and storing a listener.
     * It also delegates to impl to provide source-specific actions.
     * Note, a single call of this method is followed by a corresponding call of {@link #onLastListenerClosesEventFlow}
     * with no other calls with the same {@code subscriptionIdentifier} in between. Generally saying,
     * all 'fire-and-get' sources definitely need storing one record. See {@link #isLastRecordVolatile}.
     *
     * @param subscriptionIdentifier
     */
    @Override
    protected void onFirstListenerOpensEventFlow(Object subscriptionIdentifier) {
        // The record is stored before the impl subscribes, so events the impl fires during
        // subscribe find it in the map.
        RPTDefaultRecord record = new RPTDefaultRecord(subscriptionIdentifier, recordContext_);
        records.put(subscriptionIdentifier, record);
        impl_.subscribe(subscriptionIdentifier, record);
    }

    /**
     * All listener has unsubscribed.
     * Provides implementation of common actions for source-type 'fire-and-get' - removing the stored
     * record and delegating some subclass-defined business logic.
     * * @inheritDoc
     */
    @Override
    protected void onLastListenerClosesEventFlow(Object subscriptionIdentifier) {
        // The record is removed from the map before the impl is told, so late events for this
        // identifier are ignored by onEvent.
        impl_.unsubscribe(subscriptionIdentifier, records.remove(subscriptionIdentifier));
    }

    /**
     * Implementation of data event handling. Pass event to source for further
     * processing and generate new record if event has caused a change in the record.
     */
    public void onEvent(Object subscriptionIdentifier, Object data) {
        // Events for identifiers with no subscription are dropped.
        RPTDefaultRecord record = records.get(subscriptionIdentifier);

        if (record != null && impl_.updateRecordForEvent(record, data)) {
            // Only records the impl reports as changed are sent to listeners.
            sendRecordForSubscriptionId(record, subscriptionIdentifier, false);
        }
    }
}
