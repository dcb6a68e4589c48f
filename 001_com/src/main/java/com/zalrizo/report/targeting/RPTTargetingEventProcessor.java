package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.fields.IRPTField;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.Collection;

/**
 * Manages the subscriptions of targeted report records to targeting event
 * sources, based on their targeting context.
 */
public class RPTTargetingEventProcessor<ReportElement extends IRPTElement> {

    private RPTTargetingEventSourceContainer eventSourceContainer;

    public RPTTargetingEventProcessor(IRPTTargetedEventListener listener) {
        this.eventSourceContainer = new RPTTargetingEventSourceContainer(listener);
    }

    /**
     * Updates targeting subscriptions for the targeted record. Creates new 
     * subscriptions or removes old ones depending on the subscription and condition
     * fields, and stores the subscription ids in the targeted record.
     * 
     * @param reportElement The report element this record is a part of; passed on
     * when targeted field values are cleaned.
     * @param targetedRecord The targeted record to operate on.
     * @param context The context to query subscription information (targeted fields and subscription fields)
     * from.
     * @param forceSubscribe When set, an enabled subscription is subscribed even if its
     * condition field has not changed.
     * @param suspended When set, existing subscriptions are removed and the targeted
     * field values are left unchanged.
     */
    public void updateSubscriptions(
	    ReportElement reportElement,
	    IRPTTargetedReportRecord<ReportElement> targetedRecord, 
	    IRPTTargetedReportRecordContext context, 
            boolean forceSubscribe,
            boolean suspended) {
        RPTTargetedReportRecordContextHelper helper =
            context.getTargetedReportRecordContextHelper();
        RPTTargetingFieldSet[] fieldSets = helper.getFieldSets();
        // The loop index doubles as the subscription slot in the record, so field set order must
        // stay stable.
        for (int i = 0; i < fieldSets.length; i++) {
            RPTTargetingFieldSet fieldSet = fieldSets[i];
            // Field sets without a resolved event source are never subscribed.
            if (fieldSet.getEventSource() != null) {
        	//analyze each field set to decide whether to subscribe it to subscription or not
                updateFieldSetSubscription(
                        reportElement, targetedRecord, fieldSet, i, context,
                        forceSubscribe, suspended);
            }
        }
    }

    /**
     * This method analyzes the targeted record to decide whether to
     * subscribe/unsubscribe it to a particular subscription
     */
    private void updateFieldSetSubscription(
	    ReportElement reportElement,
	    IRPTTargetedReportRecord<ReportElement> record,
	    RPTTargetingFieldSet fieldSet,
	    int subscriptionIndex,
	    IRPTTargetedReportRecordContext context,
	    boolean forceSubscribe,
	    boolean suspended) {
	// Without a manager no subscriptions are kept, so nothing is done.
	if (RPTTargetingEventSourceManager.getInstance() == null) {
	    //no management of the subscriptions anyway
	    return; 
	}
        boolean fieldSetFieldIniated = false;
        boolean fieldSetFieldEnabled = true;
        int conditionFieldIndex = fieldSet.getConditionFieldIndex();
        // Without a condition field the set is always enabled and never counts as newly changed,
        // so only forceSubscribe or an id change triggers a subscription.
        if (conditionFieldIndex >= 0) {
            fieldSetFieldIniated = context.isFieldChangedAt(conditionFieldIndex);
            final Number conditionFieldValue = record.getNumericFieldValueAt(conditionFieldIndex);
            fieldSetFieldEnabled = 
        	RPTUtilityFunctions.convertNumericValueToBoolean(conditionFieldValue);
        }
        // Unsubscribing happens when suspended, or when the condition just changed to false; an
        // unchanged false condition leaves things as they are.
        if (suspended || (fieldSetFieldIniated && !fieldSetFieldEnabled)) {
            // first case - unsubscribe is required, so unsubscribe if subscribed
            Object subscriptionId = record.getSubscriptionId(subscriptionIndex);
            if (subscriptionId != null) {
                eventSourceContainer.unsubscribeRecord(
                        fieldSet, subscriptionId, record);
                record.setSubscriptionId(subscriptionIndex, null);
            }
            // Decide whether to clean up the targeted fields; the condition
            // field's setting decides, defaulting to cleaning them.
	    boolean clearOnUnsubscribe = true;
	    RPTTargetedReportRecordContextHelper helper = context
		    .getTargetedReportRecordContextHelper();
	    if (helper != null && conditionFieldIndex >= 0) {
		IRPTField conditionField = context
			.getFieldAt(conditionFieldIndex);
		if (conditionField instanceof IRPTTargetedConditionField) {
		    clearOnUnsubscribe = helper
			    .getClearOnUnsubscribe((IRPTTargetedConditionField) conditionField);
		}
	    }

	    // While suspended the targeted values are kept, so they can be shown until the record
	    // resumes.
	    if (!suspended && clearOnUnsubscribe) {
                int[] targetedFieldIndices = fieldSet.getTargetedFieldIndices();
                for (int targetedIndex : targetedFieldIndices) {
                    record.cleanTargetedFieldValueAt(targetedIndex, reportElement);
                }
            }
        } else {// second case - subscribe required
            // This branch subscribes without dropping any stored id, so it relies on no
            // subscription being held when the condition has just turned on.
            if (fieldSetFieldEnabled &&
        	    (fieldSetFieldIniated || forceSubscribe)) {
                // the subscription has been marked as new or forced, therefore
                // subscribe it
                // Composing the subscription id
        	Object targetingId =
        	    fieldSet.getEventSource().composeSubscriptionIdentifier(
                            fieldSet.getSubscriptionParameters(), record, context,
                            fieldSet.getSubscriptionFieldIndices());
                // store subscription id in the targeted record, so we can use it
                // for unsubscription later
                if (isSubscriptionIdValid(targetingId)) {
                    eventSourceContainer.subscribeRecord(
                            fieldSet, targetingId, record);
                    record.setSubscriptionId(subscriptionIndex, targetingId);
                }
            }
	    else if (fieldSetFieldEnabled) {
                // the subscription is enabled, but the subscription fields may
                // have changed, so compare the stored subscription id with the
                // newly composed one.
                Object subscriptionId =
                    record.getSubscriptionId(subscriptionIndex);
                Object targetingId =
                        fieldSet.getEventSource().composeSubscriptionIdentifier(
                                fieldSet.getSubscriptionParameters(), record,
                                context, fieldSet.getSubscriptionFieldIndices()); 
                if (subscriptionId != null) {
                    if (isSubscriptionIdValid(targetingId)) {
                        // An unchanged id leaves the subscription untouched, avoiding a pointless
                        // unsubscribe and resubscribe.
                        if (!subscriptionId.equals(targetingId)) {
                            // Changed, so we now unsubscribe from the
                            // former subscription and subscribe to the new one.
                            eventSourceContainer.unsubscribeRecord(
                                    fieldSet, subscriptionId, record);
                            eventSourceContainer.subscribeRecord(
                                    fieldSet, targetingId, record);
                            // store subscription id in the record, so we can
                            // use it for unsubscription later
                            record.setSubscriptionId(subscriptionIndex, targetingId);
                        }
                        // there's nothing to do if the subscription id has been
                        // set, is still valid, and hasn't been changed
                    } else {
                        // The new id is invalid, so drop the existing
                        // subscription.
                        eventSourceContainer.unsubscribeRecord(
                                fieldSet, subscriptionId, record);
                        record.setSubscriptionId(subscriptionIndex, null);
                    }
                } else {
                    // subscriptionId didn't exist;
                    //so, if targeting id is valid, we must subscribe it
                    if (isSubscriptionIdValid(targetingId)) {
                        eventSourceContainer.subscribeRecord(
                                fieldSet, targetingId, record);
                        record.setSubscriptionId(subscriptionIndex, targetingId);
                }// else, there's nothing to do, subscription id did not exist
                 // and now was not composed
                }
            }
        }
    }

    /**
     * @return whether the id is non-null and, if a string, non-empty
     */
    static boolean isSubscriptionIdValid(Object targetingId) {
        // Example: null and "" are invalid; "0" or the Integer 0 are valid.
        return targetingId != null && 
                (!(targetingId instanceof String) ||
                        !((String)targetingId).isEmpty()); 
    }

    public void clearState() {
        this.eventSourceContainer.clearSubscriptions();
    }

    public void executeRequest() {
        this.eventSourceContainer.executeRequest();
    }

    public Collection<RPTTargetingRecordSubscriptions> getSubscriptionsForTargetingEvent(RPTTargetingRecordEvent event) {
        return this.eventSourceContainer.getSubscriptionsForTargetingEvent(event);
    }
}
