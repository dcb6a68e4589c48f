package com.zalrizo.recorddata.report;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;

/**
 * It is a specific implementation of {@link IRDSubscriptionIdBuilder} interface that
 * allows creating the counterpart object directly.
 * It could be identified by configuration element like that:
 * <pre>
 * {@code
 * <SubscriptionIdBuilder type="com.zalrizo.recorddata.report.RDIndirectSubscriptionIdBuilder">
 * 		<SubscriptionIdBuilder type="..." .../>
 * </SubscriptionIdBuilder>
 * }
 * </pre>
 */
public class RDIndirectSubscriptionIdBuilder implements IRDSubscriptionIdBuilder {

	public RDIndirectSubscriptionIdBuilder() {
	}

	public RDIndirectSubscriptionIdBuilder(XMLData configurationData) {
	}

	/**
	 * Overridden method from interface {@link IRDSubscriptionIdBuilder} that implements algorithm in
	 * witch the first element of <code>indirectSubscriptionfieldIds</code> array is regarded as
	 * an instance of {@link IRDSubscriptionIdBuilder} to be used to create actual subscription
	 * identifier on base remaining part of <code>indirectSubscriptionfieldIds</code> array as
	 * <code>subscriptionFieldIds</code> argument of {@link #composeSubscriptionIdentifier(Object[], IRPTRecord, IRPTRecordContext, int[])}
	 * method.
	 *
	 * @param indirectSubscriptionfieldIds The values to be set as subscriptionfieldIds of subscription identifier object.
	 * @return The subscription identifier which is basically created by {@link IRDSubscriptionIdBuilder}
	 * instance stored as element indirectSubscriptionfieldIds array.
	 */
	public Object composeSubscriptionIdentifier(Object[] indirectSubscriptionfieldIds, IRPTRecord record,
		IRPTRecordContext recordContext, int[] indicesOfAffectedFields) {

		// Element 0 must be an IRDSubscriptionIdBuilder, or a ClassCastException is thrown; the
		// remaining elements, from index 1 on, go to that builder. An empty array fails with an
		// index error.
		return ((IRDSubscriptionIdBuilder)indirectSubscriptionfieldIds[0]).composeSubscriptionIdentifier(
			Arrays.copyOfRange(indirectSubscriptionfieldIds, 1, indirectSubscriptionfieldIds.length), record,
			recordContext, indicesOfAffectedFields);
	}
}
