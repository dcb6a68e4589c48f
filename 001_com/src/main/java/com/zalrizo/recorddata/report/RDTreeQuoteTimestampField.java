/*
 * Supplies a report tree field whose numeric value is the timestamp of the record held by the
 * node, and whose string value is not supported.
 */
package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeRecordValueField;

public class RDTreeQuoteTimestampField extends RPTTreeRecordValueField
{
	public RDTreeQuoteTimestampField(IRPTTreeFieldMetaData queryField)
	{
		super(queryField);
	}

	public double getNumericValue(RPTNode curNode, RPTTreeElement curElement, RPTEvent curEvent)
	{
		long timestampValue = 0;
		IRPTRecord curRecord = getRecordFromNode(curNode);

		if( curRecord instanceof IRDRecord )
 		{
 			timestampValue = ((IRDRecord) curRecord).getTimestamp();
		}

		// A timestamp of zero or less yields NaN. The value also stays 0 and yields NaN when the
		// node's record is null or not an IRDRecord.
		return timestampValue > 0 ? timestampValue : Double.NaN;
	}

	public String getStringValue(RPTNode curNode, RPTTreeElement curElement, RPTEvent curEvent)
	{
		throw new UnsupportedOperationException();
	}
}
