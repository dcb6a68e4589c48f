/*
 * Audit event carrying a list of records. The list is created on the first add and is externalized
 * as a count followed by the records.
 */
package com.zalrizo.util.audit.event;

import com.zalrizo.report.record.IRPTRecord;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class MultiAuditRecordEvent
	extends AuditEventBase
{

	protected List	auditRecords_;

	public IRPTRecord[] getAuditRecords()
	{
		// Returns null when nothing was added or when zero records were read; otherwise a new
		// array in list order.
		return (null == auditRecords_ ? null : (IRPTRecord[])auditRecords_.toArray(new IRPTRecord[auditRecords_.size()]));
	}

	public boolean addAuditRecord(IRPTRecord auditRecord)
	{
		if (null == auditRecords_)
			auditRecords_ = new ArrayList();

		return auditRecords_.add(auditRecord);
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		super.writeExternal(out);

		// A null list and an empty list both serialize as count 0.
		if (null == auditRecords_ || auditRecords_.isEmpty())
			out.writeInt(0);
		else
		{
			out.writeInt(auditRecords_.size());
			// Written from the last index down: list [x, y, z] is written z, y, x, and the front
			// inserts in readExternal rebuild [x, y, z].
			for (int i = auditRecords_.size() - 1; 0 <= i; --i)
				out.writeObject((IRPTRecord)auditRecords_.get(i));
		}
	}

	public void readExternal(ObjectInput in, StringBuilder outBindingMismatchMessage)
		throws IOException, ClassNotFoundException
	{
		super.readExternal(in, outBindingMismatchMessage);
		int num = in.readInt();
		if (0 < num)
		{
			auditRecords_ = new ArrayList(num);
			// records are written last first, so each one read goes to the front
			for (int i = num - 1; 0 <= i; --i)
				auditRecords_.add(0, in.readObject());
		}
	}
}
