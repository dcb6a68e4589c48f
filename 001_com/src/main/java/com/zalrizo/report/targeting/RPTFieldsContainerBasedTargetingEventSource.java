/*
 * Keeps an in-memory map from key to mutable record, merges incoming field-container updates into
 * those records field by field, and pushes a record to its subscribers when a field actually
 * changed and the record has subscribers. Subclasses supply createKey, which turns an update into
 * the key that is also the subscription id. The constructor reads config attributes, registers the
 * source with the targeting event source manager, builds the field metadata and record context,
 * then runs the subclass initialize hook. Each record serves as its own lock, and records are
 * inserted with putIfAbsent so threads that race to create a key end up sharing one record. Two
 * config flags decide whether subscribers get the live record or a separate record built from it.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An implementation of IRPTFieldsContainerBasedTargetingEventSource
 * backed by a map and storing all the updated fields - independent of the
 * fields displayed on the report.
 *
 */
public abstract class RPTFieldsContainerBasedTargetingEventSource extends RPTXMLConfiguredTargetingEventSource
implements IRPTFieldsContainerBasedTargetingEventSource
{
    /**
     * Static and shared by every instance; when true, each path builds a debug line in the
     * thread-local builder and writes it to the debug log.
     */
    public static volatile boolean DEBUG;
    /**
     * Config attribute name; when absent it defaults to true in the constructor.
     */
    public static final String SUBSCRIBERS_UPDATED_ON_CALLER_THREAD = "subscribersUpdatedOnCallerThread";

    /**
     * The source is registered with the manager before fieldsMetaData_ and recordContext_ are
     * assigned. The subclass hook runs last, so it can rely on recordContext_ and fieldNames_. A
     * registration failure is logged and does not stop construction.
     */
    public RPTFieldsContainerBasedTargetingEventSource(XMLData configNode_)
            throws Exception
    {
        super(configNode_);

        name_ = configNode_.getAttributeStringValue("name");
        records_ = new ConcurrentHashMap<Object, ISubscriberRecord>();
        subscribersUpdatedOnCallerThread_ = configNode_.getAttributeBooleanValue(SUBSCRIBERS_UPDATED_ON_CALLER_THREAD,
                true);
        singleThreadDispatching_ = configNode_.getAttributeBooleanValue("singleThreadDispatching", true);
        // Only passed on to the superclass initialize; not stored here.
        boolean coalesceEvents = configNode_.getAttributeBooleanValue("coalesceEvents", false);

        initialize(singleThreadDispatching_, coalesceEvents);

        if (null != eventThread_) {
            eventThread_.setName(name_);
        }

        // A manager is constructed only when isInitialized reports false; the instance is not kept
        // here, and registration goes through getInstance.
        if (!RPTTargetingEventSourceManager.isInitialized()) {
            new RPTTargetingEventSourceManager("Targeting event source manager");
        }

        try {
            RPTTargetingEventSourceManager.getInstance().registerTargetingSource(this);
        } catch (RPTReportRegistrationException _e_) {
            GlobalSystem.getLogFacility().error().write(_e_);
        }

        fieldsMetaData_ = createFieldsMetaData(configNode_);
        recordContext_ = createRecordContext(fieldsMetaData_);

        // fieldNames_ holds the string form of each field id in getFieldIds order, so ids {1,
        // "px"} become {"1", "px"}.
        Object[] fieldIds = recordContext_.getFieldIds();
        fieldNames_ = new String[fieldIds.length];
        for (int fieldind_ = 0; fieldind_ < fieldIds.length; fieldind_++) {
            fieldNames_[fieldind_] = String.valueOf(fieldIds[fieldind_]);
        }

        // call the initialize implemented by subclass
        initialize(configNode_);
    }

    /**
     * The default reads the field metadata from the same config node the source was built from;
     * subclasses may override it.
     */
    protected IFieldsMetaData createFieldsMetaData(XMLData configNode_)
        throws Exception
    {
        XMLBaseFieldsMetaData fieldsMetaData = new XMLBaseFieldsMetaData(configNode_);
        return fieldsMetaData.getFieldsMetaData();
    }

    /**
     * The context covers every field id in the metadata. Any other IRPTRecordContext is wrapped so
     * that recordContext_ always has the concrete RPTRecordContext type.
     */
    protected RPTRecordContext createRecordContext(IFieldsMetaData fieldsMetaData_)
            throws Exception
    {
        IRPTRecordContext recordContext_ = RPTUtilityFunctions.createRecordContext(
                fieldsMetaData_, fieldsMetaData_.getAllFieldIds());
        return recordContext_ instanceof RPTRecordContext?
                ((RPTRecordContext)recordContext_) : new RPTRecordContext(recordContext_);
    }

    /**
     * Called after the object is initialized.
     *
     * @param configNode_ the xml data
     */
    protected void initialize(XMLData configNode_)
        throws Exception
    {
    }

    /**
     * A null result makes addRecord and both updateRecord(FieldsContainer) and
     * removeRecord(FieldsContainer) return null without touching the map.
     */
    public abstract Object createKey(FieldsContainer updatedRecord_);

    public final String getName()
    {
        return name_;
    }

    /**
     * The default reports false for every subscription id.
     */
    protected boolean isLastRecordVolatile(Object subscriptionId_)
    {
        return false;
    }

    /**
     * Creates an empty record when the key is unknown, so a subscription opened before any data
     * still sets the flag that later lets updates dispatch.
     */
    protected final void onFirstListenerOpensEventFlow(Object subscriptionId_)
    {
        ISubscriberRecord currSubscriberRecord = getRecordAndCreateIfNecessary(subscriptionId_);

        synchronized(currSubscriberRecord) {
            currSubscriberRecord.onFirstListenerOpensEventFlow();

            if (DEBUG) {
                StringBuilder sb_ = StringBuilders_.get();
                try {
                    sb_.append("<!><!><!><!> First subscription for ").append(subscriptionId_);
                    GlobalSystem.getLogFacility().debug().write(sb_.toString());
                } finally {
                    sb_.setLength(0);
                }
            }
        }
    }

    /**
     * Also creates a record for an unknown key, so closing an unknown subscription leaves an
     * empty, unsubscribed record in the map.
     */
    protected final void onLastListenerClosesEventFlow(Object subscriptionId_)
    {
        ISubscriberRecord currSubscriberRecord = getRecordAndCreateIfNecessary(subscriptionId_);

        synchronized(currSubscriberRecord) {
            currSubscriberRecord.onLastListenerClosesEventFlow();

            if (DEBUG) {
                StringBuilder sb_ = StringBuilders_.get();
                try {
                    sb_.append("<!><!><!><!> Last unsubscription for ").append(subscriptionId_);
                    GlobalSystem.getLogFacility().debug().write(sb_.toString());
                } finally {
                    sb_.setLength(0);
                }
            }
        }
    }

    /**
     * Never returns null: an unknown id gets a new empty record, which is stored. When both
     * dispatch flags are true the live record is returned; otherwise a separate record is built
     * while the lock is held, so it does not reflect a half-applied update.
     */
    public IRPTRecord getLastRecord(Object subscriptionId_)
    {
        IRPTRecord rc = null;
        ISubscriberRecord currSubscriberRecord = getRecordAndCreateIfNecessary(subscriptionId_);

        synchronized(currSubscriberRecord) {
            rc = singleThreadDispatching_ && subscribersUpdatedOnCallerThread_?
                    currSubscriberRecord : currSubscriberRecord.createRecordToUpdateSubscribers();
        }

        if (DEBUG) {
            StringBuilder sb_ = StringBuilders_.get();
            try {
                sb_.append("<!><!><!><!> Get record for ").append(subscriptionId_);
                RPTUtilityFunctions.generateRecordTextRepresentation(sb_, rc, null, true);
                GlobalSystem.getLogFacility().debug().write(sb_.toString());
            } finally {
                sb_.setLength(0);
            }
        }

        return rc;
    }

    /**
     * Behaves like updateRecord(FieldsContainer): both update an existing record or create one,
     * and return the key, or null for null input, zero fields or a null key.
     */
    public Object addRecord(FieldsContainer updatedRecord_)
    {
        if (null == updatedRecord_ || 0 == updatedRecord_.getFieldCount()) {
            return null;
        }

        Object recordId = createKey(updatedRecord_);

        if (null == recordId) {
            return null;
        }

        IRPTRecord record_ = updateRecordOrCreateIfNecessary(recordId, updatedRecord_);

        return null != record_? record_.getIdentifier() : null;
    }

    public Object updateRecord(FieldsContainer updatedRecord_)
    {
        if (null == updatedRecord_ || 0 >= updatedRecord_.getFieldCount()) {
            return null;
        }

        Object recordId = createKey(updatedRecord_);

        if (null == recordId) {
            return null;
        }

        final IRPTRecord record_ = updateRecordOrCreateIfNecessary(recordId, updatedRecord_);

        return null != record_? record_.getIdentifier() : null;
    }

    /**
     * Uses the caller's key instead of createKey; returns true when a record now exists for it.
     */
    public boolean updateRecord(Object recordId_, FieldsContainer updatedRecord_)
    {
        if (null == recordId_ || null == updatedRecord_ || 0 >= updatedRecord_.getFieldCount()) {
            return false;
        }

        final IRPTRecord record_ = updateRecordOrCreateIfNecessary(recordId_, updatedRecord_);

        return null != record_;
    }

    /**
     * Fast path is a plain get. On a miss, a fresh record is offered with putIfAbsent; if another
     * thread won the race, this update is applied to the winner's record through updateRecord, so
     * no update is lost.
     */
    protected IRPTRecord updateRecordOrCreateIfNecessary(Object recordId_, FieldsContainer updatedRecord_)
    {
        final ISubscriberRecord currRecord_ = records_.get(recordId_);

        if (null != currRecord_) {
            return updateRecord(currRecord_, updatedRecord_);
        }

        ISubscriberRecord newRecord_ = createRecord(recordId_);
        ISubscriberRecord previousRecord_ = records_.putIfAbsent(recordId_, newRecord_);

        // another thread added record with the same key concurrently
        if (null != previousRecord_) {
            return updateRecord(previousRecord_, updatedRecord_);
        }

        // The lock covers both applying and dispatching. A brand-new record has no subscribers
        // unless a subscription was opened on it after publication, so updateSubscribers usually
        // returns early here.
        synchronized(newRecord_) {
            final boolean update = applyToRecord(newRecord_, updatedRecord_, null);

            if (DEBUG) {
                StringBuilder sb_ = StringBuilders_.get();
                try {
                    sb_.append("<!><!><!><!> Adding record [").append(newRecord_.getIdentifier());
                    RPTUtilityFunctions.generateRecordTextRepresentation(sb_, newRecord_, null, true);
                    sb_.append("] from ").append(updatedRecord_);
                    GlobalSystem.getLogFacility().debug().write(sb_);
                } finally {
                    sb_.setLength(0);
                }
            }

            if (update) {
                updateSubscribers(newRecord_);
            }
        }

        return newRecord_;
    }

    /**
     * Same race handling as above: returns whichever record ends up in the map for the key, never
     * null.
     */
    protected ISubscriberRecord getRecordAndCreateIfNecessary(Object subscriptionId_)
    {
        ISubscriberRecord currRecord_ = records_.get(subscriptionId_);

        if (null != currRecord_) {
            return currRecord_;
        }

        ISubscriberRecord newRecord_ = createRecord(subscriptionId_);
        ISubscriberRecord previousRecord_ = records_.putIfAbsent(subscriptionId_, newRecord_);

        return null != previousRecord_? previousRecord_ : newRecord_;
    }

    protected ISubscriberRecord createRecord(Object recordId_)
    {
        return new DefaultSubscriberRecord(recordId_, recordContext_);
    }

    /**
     * Holding the record's lock across apply and dispatch keeps the sends for one record in the
     * order its updates were applied. In debug mode the builder is passed to applyToRecord so
     * per-field changes land between the before and after snapshots.
     */
    protected IRPTRecord updateRecord(final ISubscriberRecord record_, final FieldsContainer updatedRecord_)
    {
        synchronized(record_) {
            final boolean update;
            if (DEBUG) {
                StringBuilder sb_ = StringBuilders_.get();
                try {
                    sb_.append("<!><!><!><!> Updating ").append(record_.getIdentifier());
                    sb_.append(", before-->[");
                    RPTUtilityFunctions.generateRecordTextRepresentation(sb_, record_, null, true);
                    sb_.append(']');
                    sb_.append(", update-->").append(record_.getIdentifier());
                    sb_.append(", ").append(updatedRecord_);
                    update = applyToRecord(record_, updatedRecord_, sb_);
                    sb_.append(", after-->[");
                    RPTUtilityFunctions.generateRecordTextRepresentation(sb_, record_, null, true);
                    sb_.append(']');
                    GlobalSystem.getLogFacility().debug().write(sb_);
                } finally {
                    sb_.setLength(0);
                }
            } else {
                update = applyToRecord(record_, updatedRecord_, null);
            }

            if (update) {
                updateSubscribers(record_);
            }
        }

        return record_;
    }

    /**
     * Walks only the fields present in the update; names missing from the record context are
     * logged as warnings and skipped. Numeric fields are compared with Double.compare, so NaN
     * matches NaN and 0.0 differs from -0.0: before 1.5 and update 1.5 changes nothing, while 1.5
     * to 2.0 sets the field and appends ", px(1.5-->2.0)" to the log. Returns true when at least
     * one field was written.
     */
    protected boolean applyToRecord(ISubscriberRecord record_, FieldsContainer updatedRecord_, StringBuilder log_)
    {
        boolean modified_ = false;

        Object []fieldNames_ = updatedRecord_.getAllFieldNames().toArray();
        for (Object fieldName_ : fieldNames_) {
            int fieldInd_ = recordContext_.getFieldIndex(fieldName_);

            if (fieldInd_ < 0) {
                GlobalSystem.getLogFacility().warning().write(fieldName_
                        + " is not a field in record context " + recordContext_);
                continue;
            }

            if (recordContext_.isFieldNumericAt(fieldInd_)) {
                final double before_ = record_.getNumericFieldValueAt(fieldInd_);
                final double var_ = updatedRecord_.getNumericFieldValue(fieldName_);

                if (0 != Double.compare(before_, var_)) {
                    record_.setNumericFieldValueAt(var_, fieldInd_);
                    modified_ = true;
                    if (null != log_) {
                        log_.append(", ").append(fieldName_).append('(').append(before_).append("-->").append(var_).append(')');
                    }
                }
            } else {
                final String before_ = record_.getStringFieldValueAt(fieldInd_);
                final String value_ = updatedRecord_.getStringFieldValue(fieldName_);

                if (!UtilityFunctions.eq(before_, value_)) {
                    record_.setStringFieldValueAt(value_, fieldInd_);
                    modified_ = true;
                    if (null != log_) {
                        log_.append(", ").append(fieldName_).append('(').append(before_).append("-->").append(value_).append(')');
                    }
                }
            }
        }

        return modified_;
    }

    /**
     * Removes the specified record from the in memory search space.
     *
     * @param record_ the record to be removed
     *
     * @return the key of the removed record, or
     *         <tt>null</tt> if there was no record for the key.
     */
    public Object removeRecord(FieldsContainer record_)
    {
        // The key is derived exactly as in addRecord and is returned only when a record was
        // actually removed.
        Object recordId_ = createKey(record_);

        return null != recordId_ && removeRecord(recordId_)? recordId_ : null;
    }

    /**
     * Removes the specified record from the in memory search space.
     *
     * @param recordId_ the key of the record to be removed
     *
     * @return <tt>true</tt> if a record was removed for the key.
     */
    public boolean removeRecord(Object recordId_)
    {
        // Removal happens first, so a concurrent add for this key may create a new record before
        // the recreation below.
        final ISubscriberRecord record_ = records_.remove(recordId_);

        if (null != record_) {
            if (DEBUG) {
                StringBuilder sb_ = StringBuilders_.get();
                try {
                    sb_.append("<!><!><!><!> Removing, record-->[").append(recordId_);
                    RPTUtilityFunctions.generateRecordTextRepresentation(sb_, record_, null, true);
                    sb_.append(']');
                    GlobalSystem.getLogFacility().debug().write(sb_);
                } finally {
                    sb_.setLength(0);
                }
            }

            // Subscribers receive the removed record with its last values. Unlike the update
            // paths, this dispatch runs without holding the record's lock.
            updateSubscribers(record_);

            // Open subscriptions outlive the removed data, so the subscriber flag is carried over
            // to the record that now holds the key.
            final boolean subscribed_;
            synchronized(record_) {
                subscribed_ = record_.hasSubscribers();
            }
            if (subscribed_) {
                // The recreated record starts with default field values; only the subscriber flag
                // is set.
                final ISubscriberRecord recreated_ = getRecordAndCreateIfNecessary(recordId_);
                synchronized(recreated_) {
                    recreated_.onFirstListenerOpensEventFlow();
                }
            }
        }
        else if (DEBUG) {
            StringBuilder sb_ = StringBuilders_.get();
            try {
                sb_.append("<!><!><!><!> No record to remove key=").append(recordId_);
                GlobalSystem.getLogFacility().debug().write(sb_);
            } finally {
                sb_.setLength(0);
            }
        }

        return null != record_;
    }

    /**
     * Returns without sending when the record has no subscribers. With both dispatch flags true
     * the live record is sent; otherwise a separate record built from it. The record's identifier
     * serves as the subscription id, so record keys and subscription ids must be the same objects.
     */
    protected void updateSubscribers(ISubscriberRecord record_)
    {
        if (!record_.hasSubscribers()) {
            return;
        }

        IRPTRecord sendRecord_ = singleThreadDispatching_  && subscribersUpdatedOnCallerThread_?
                record_ : record_.createRecordToUpdateSubscribers();

        if (DEBUG) {
            StringBuilder sb_ = StringBuilders_.get();
            try {
                sb_.append("<!><!><!><!> Sending ");
                RPTUtilityFunctions.generateRecordTextRepresentation(sb_, sendRecord_, null, true);
                GlobalSystem.getLogFacility().debug().write(sb_.toString());
            } finally {
                sb_.setLength(0);
            }
        }

        sendRecordForSubscriptionId(sendRecord_, sendRecord_.getIdentifier(), false);
    }

    /**
     * A mutable record that also tracks whether it has subscribers and can build the record handed
     * to subscribers.
     */
    protected static interface ISubscriberRecord extends IRPTMutableRecord {
        boolean hasSubscribers();

        void onFirstListenerOpensEventFlow();

        void onLastListenerClosesEventFlow();

        IRPTRecord createRecordToUpdateSubscribers();
    }

    /**
     * The subscriber flag is a plain field, so the enclosing class mostly reads and writes it
     * while synchronized on the record.
     */
    protected static class DefaultSubscriberRecord extends RPTDefaultRecord
    implements ISubscriberRecord
    {
        protected DefaultSubscriberRecord(Object recordIdentifier_, IRPTRecordContext recordContext_)
        {
            super(recordIdentifier_, recordContext_);
        }

        public boolean hasSubscribers()
        {
            return hasSubscribers_;
        }

        public void onFirstListenerOpensEventFlow()
        {
            hasSubscribers_ = true;
        }

        /**
         * Only clears the flag; the record and its values stay in the map.
         */
        public void onLastListenerClosesEventFlow()
        {
            hasSubscribers_ = false;
        }

        /**
         * Builds a separate RPTDefaultRecord from this one; used when subscribers are not given
         * the live record.
         */
        public IRPTRecord createRecordToUpdateSubscribers()
        {
            return new RPTDefaultRecord(this);
        }

        protected boolean hasSubscribers_;
    }

    /**
     * Keyed by createKey results and by subscription ids, which share one key space.
     */
    protected final ConcurrentMap<Object, ISubscriberRecord> records_;
    /**
     * The live record is shared with subscribers only when this and singleThreadDispatching_ are
     * both true.
     */
    protected final boolean subscribersUpdatedOnCallerThread_;
    protected final boolean singleThreadDispatching_;
    protected final IFieldsMetaData fieldsMetaData_;
    protected final RPTRecordContext recordContext_;
    protected final String []fieldNames_;
    protected final String name_;
    /**
     * One builder per thread, reused by every debug path; each user resets its length in a finally
     * block so the next use starts empty.
     */
    protected static final ThreadLocal<StringBuilder> StringBuilders_
        = new ThreadLocal<StringBuilder>() {
        protected final StringBuilder initialValue() {
            return new StringBuilder();
        }
    };
}
