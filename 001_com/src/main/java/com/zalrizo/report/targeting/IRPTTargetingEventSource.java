package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;

/**
 * Basic common interface for objects that send the data to listeners.
 * Essential difference from event sources consists in ability of dynamic
 * opening of a subscription, i.e. getting the data relevant to the current
 * state of business objects.
 *
 */
public interface IRPTTargetingEventSource extends IRPTReport {

    /**
     * Call this method to request the opening of the specified flow
     * This method should be invoked only in case, when the listener
     * is being added from the event consumer thread, not from RPT 
     * Engine's event dispatch thread.
     *
     * @param subscriptionIdentifier object's identifier subscribed
     * listener will receive events generated for this object 
     * @param eventListener IRPTEventListener requesting this event flow
     * 
     */
    void openEventFlow(
        Object subscriptionIdentifier, IRPTEventListener eventListener);
        
    /**
     * Call this method to request the closing of the specified flow
     *
     * @param subscriptionIdentifier object's identifier the
     * listener was subscribed to
     * @param eventListener IRPTEventListener closing this event flow
     * 
     */
    void closeEventFlow(
        Object subscriptionIdentifier, IRPTEventListener eventListener);

    /**
     * Call this method to request an unique identifier for the dynamic flow
     *
     * @param values values of corresponding condition fields
     * to be passed to the source to incorporate them into the subscription
     * identifier
     *
     * @param record - complete current record 
     * @param recordContext - metadata for the record provided. Has not been applied any changes from {@code values}
     * @param updatedFieldIndices indices of fields being updated.
     * @return unique identifier for the dynamic flow
     */
    public Object composeSubscriptionIdentifier(Object[] values, IRPTRecord record, IRPTRecordContext recordContext, int[] updatedFieldIndices);
        
    /**
     * Requests the event source to send the last specific record relevant 
     * to the object identified by the subscriptionIdentifier through
     * the onEvent(subscriptionIdentifier, data) method. The method onEventFlow 
     * must be called with the subscriptionIdentifier and eventListener as its parameters
     * before the onEvent method is called, even if there is no event to send
     * in which case null data must be sent.
     *
     * @param subscriptionIdentifier object's identifier subscribed
     * listener will receive events generated for this object 
     * @param eventListener IRPTEventListener requesting this event flow
     * 
     * @throws RPTAccessException thrown if listener is not in chain or
     * if the source does not contain the subscription for the subscriptionIdentifier
     * @throws RPTIllegalListenerException thrown if listener is an instance of
     * {@code IRPTGrandTotalListener} or {@code IRPTSubTotalListener} interface
     */
    public void requestEvent(
        Object subscriptionIdentifier,
        IRPTEventListener eventListener)
        throws RPTAccessException, RPTIllegalListenerException;
}
