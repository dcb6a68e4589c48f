package com.zalrizo.recorddata.report;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.targeting.RPTTargetingEventSource;
import com.zalrizo.util.xml.XMLData;

/**
 * It is default implementation of {@link IRDSubscriptionIdBuilder} for any combination and number
 * of specified subscription attributes.
 * It could be identified by configuration element like that:
 * <pre>
 * {@code
 * <SubscriptionIdBuilder type="com.zalrizo.recorddata.report.RDDefaultSubscriptionIdBuilder" separator=";"/>
 * }
 * </pre>
 */
public class RDDefaultSubscriptionIdBuilder implements IRDSubscriptionIdBuilder {

	public static final String CFG_SEPARATOR = "separator";

	protected String separator_;

	public RDDefaultSubscriptionIdBuilder() {
	}

	public RDDefaultSubscriptionIdBuilder(XMLData configurationData) {
		// A missing separator attribute leaves separator_ null, so parts are then concatenated
		// with nothing between them.
		separator_ = configurationData.getAttributeStringValue(CFG_SEPARATOR, null);
	}

	/**
	 * Convenient method to execute composition of subscription object.
	 * It invokes {@link RPTTargetingEventSource#prepareSubscriptionArray(Object[], com.zalrizo.report.record.IRPTRecord, com.zalrizo.report.record.IRPTRecordContext, int[])}
	 * with specified parameters and then invokes {@link #composeSubscriptionIdentifier(Object[])}.
	 *
	 * @param subscriptionIdentifierParts Array with specifications of simple subscription attributes.
	 * Please look over {@link RPTTargetingEventSource#prepareSubscriptionArray(Object[], com.zalrizo.report.record.IRPTRecord, com.zalrizo.report.record.IRPTRecordContext, int[])} to know details.
	 * @param record Source record object.
	 * @param recordContext The context of parameter <code>record</code>.
	 * @param indicesOfAffectedFields indicesOfAffectedFields Indices of fields that are affected by that method.
	 * @return Subscription object. See method {@link #composeSubscriptionIdentifier(Object[])} for details.
	 */
	public Object composeSubscriptionIdentifier(Object[] subscriptionIdentifierParts,
		IRPTRecord record, IRPTRecordContext recordContext, int[] indicesOfAffectedFields) {

		return composeSubscriptionIdentifier(RPTTargetingEventSource.prepareSubscriptionArray(subscriptionIdentifierParts, record,
			recordContext, indicesOfAffectedFields));
	}

	/**
	 * Implements algorithm in witch the string representation of each <code>subscriptionFieldIds</code> member
	 * is concatenated to produce resulting subscription identifier string.
	 * If <code>separator_</code> is not null and array <code>subscriptionFieldIds</code> has
	 * more than 1 element it is inserted between neighbor members in <code>subscriptionFieldIds</code>
	 * array.
	 * <br/>
	 * For example if the <code>subscriptionFieldIds</code> array contains 3 elements with string
	 * representations as follow: <code>["a", "b", "c"]</code>, and <code>separator_</code> is
	 * assigned as <code>"; "</code> then the method will return <code>"a; b; c"</code> subscription
	 * identifier string representation.
	 *
	 * @param subscriptionFieldIds The values to be set as <code>subscriptionFieldIds</code> of a SubscriptionIdentifier object.
	 * @return  subscription identifier aggregates values obtained from {@link RPTTargetingEventSource#prepareSubscriptionArray(Object[], IRPTRecord, IRPTRecordContext, int[])}.
	 * It combine all this parts together with separator <code>separator_</code>
	 * @throws IllegalArgumentException  if <code>subscriptionFieldIds</code> is <code>null</code> or empty
	 */
	protected Object composeSubscriptionIdentifier(Object[] subscriptionFieldIds) {
		if (null == subscriptionFieldIds || 0 == subscriptionFieldIds.length)
			throw new IllegalArgumentException("subscriptionFieldIds cannot be null or empty.");

		// A single part is returned as its own string with no separator, and a null single part
		// yields null rather than "null".
		if (1 == subscriptionFieldIds.length) return null != subscriptionFieldIds[0] ?
			subscriptionFieldIds[0].toString() : null;

		boolean undefined = false;
		StringBuffer targetingIdentifier = new StringBuffer();
		for (int i = 0; i < subscriptionFieldIds.length; i++) {
			// The separator goes in only once something has been appended, so it never leads the
			// result; with parts ["a", "b"] and ";" the result is "a;b".
			if (null != separator_ && 0 < targetingIdentifier.length())
				targetingIdentifier.append(separator_);
			// A null part is appended here before the check below, but the whole result is then
			// discarded, so the text "null" never reaches the caller.
			targetingIdentifier.append(subscriptionFieldIds[i]);

			Object oID = subscriptionFieldIds[i];
			// A null part or the exact string "Undefined" makes the identifier unresolvable, so
			// the loop stops and the method returns null instead of a partial identifier.
			if (oID == null || oID.equals("Undefined")) {
				undefined = true;
				break;
			}
		}
		if (undefined)
			return null;
		return targetingIdentifier.toString();
	}
}
