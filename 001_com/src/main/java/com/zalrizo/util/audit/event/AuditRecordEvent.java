/*
 * Audit event carrying a single record, externalized as the base event state followed by the
 * record object.
 */
package com.zalrizo.util.audit.event;

import com.zalrizo.report.record.IRPTRecord;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AuditRecordEvent
	extends AuditEventBase
{

	protected IRPTRecord	auditRecord_;

	public AuditRecordEvent()
	{
	}

	public AuditRecordEvent(IRPTRecord auditRecord)
	{
		setAuditRecord(auditRecord);
	}

	public IRPTRecord getAuditRecord()
	{
		return auditRecord_;
	}

	public void setAuditRecord(IRPTRecord auditRecord)
	{
		this.auditRecord_ = auditRecord;
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		super.writeExternal(out);
		out.writeObject(auditRecord_);
	}

	public void readExternal(ObjectInput in, StringBuilder outBindingMismatchMessage)
		throws IOException, ClassNotFoundException
	{
		super.readExternal(in, outBindingMismatchMessage);
		// Reads in the same order writeExternal writes: base state first, then the record.
		auditRecord_ = (IRPTRecord)in.readObject();
	}
}
