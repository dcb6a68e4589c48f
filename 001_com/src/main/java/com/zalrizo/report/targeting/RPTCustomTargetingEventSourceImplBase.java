package com.zalrizo.report.targeting;

import com.zalrizo.report.record.RPTDefaultRecord;

/**
 * The abstract class to be extended for implementing
 * custom targeting event sources.
 *
 */
public abstract class RPTCustomTargetingEventSourceImplBase {

    /**
     * Set by the source constructor through setSource; it is null until then, so onEvent must not
     * be called earlier.
     */
    private RPTCustomTargetingEventSource source;

    /**
     * Produces results on request.
     * It may be different calls for the same data but must differ from calls for different data.
     * It may return null (and accept null).
     *
     * Result objects should be able to proper work in hash storages and its {@link Object#hashCode} and
     * {@link Object#equals} methods have to act as appropriate.
     */
    protected abstract Object composeSubscriptionIdentifier(Object[] values);

    /**
     * A listener is interested in a data defined by the {@code subscriptionIdentifier}.
     * Provide update data into passed record. The call of {@link #subscribe} shall be the first for
     * the {@code subscriptionIdentifier} and corresponds to the {@link #unsubscribe} call.
     *
     * @param subscriptionIdentifier
     */
    protected abstract void subscribe(Object subscriptionIdentifier, RPTDefaultRecord record);

    /**
     * The last listener does not need the record specified in {@link #subscribe}.
     * This data might be provided.
     *
     * This method has not been called in between any {@link #subscribe} calls for the same {@code subscriptionIdentifier}.
     *
     * @param subscriptionIdentifier
     * @param record record previously subscribed by {@link #subscribe}
     */
    protected abstract void unsubscribe(Object subscriptionIdentifier, RPTDefaultRecord record);

    /**
     * Provide the following data to the associated record.
     *
     * @param record record to handle
     * @param data event data
     * @return true if the record changed and thus must be fired to listeners
     */
    protected abstract boolean updateRecordForEvent(RPTDefaultRecord record, Object data);

    /**
     * Define names of fields in {@link RPTDefaultRecord} (array size must be precisly as {@link #getRecordFieldTypes}.
     *
     */
    protected abstract String[] getRecordFieldNames();

    /**
     * Define types of fields in {@link RPTDefaultRecord} (
     * returned value  must be one of {@code IRPTConstants} TYPE-named members values and array
     * size must be precisly as {@link #getRecordFieldNames}.
     */
    protected abstract int[] getRecordFieldTypes();

    /**
     * Integration interface. Do not call.
     */
    public void setSource(RPTCustomTargetingEventSource source_) {
        source = source_;
    }

    /**
     * The source for which this impl provides logic of.
     */
    public RPTCustomTargetingEventSource getSource() {
        return source;
    }

    /**
     * Call when a new data that may change (or was changed) appeared.
     * Forwarded to the {@link #source}.
     *
     * @param subscriptionIdentifier
     * @param data changes in the data relative to a specific record defined by {@code subscriptionIdentifier}.
     *             May not completely define the record.
     */
    protected final void onEvent(Object subscriptionIdentifier, Object data) {
        // Throws NullPointerException if the impl has not yet been attached to a source.
        source.onEvent(subscriptionIdentifier, data);
    }
}
