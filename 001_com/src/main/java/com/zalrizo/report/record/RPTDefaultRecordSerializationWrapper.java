/*
 * Wraps an RPTDefaultRecord so it can pass through Java serialization and externalization while
 * presenting the IRPTRecord interface. Stream reads and writes, cloning and the record context all
 * go to the wrapped record, and nanosecond reads go through RPTRecordDefaultMethodUtil with this
 * wrapper. After deserialization, readResolve replaces the wrapper with the inner record, so
 * readers receive the RPTDefaultRecord itself.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.RecordWrapper;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class RPTDefaultRecordSerializationWrapper extends RecordWrapper implements IRPTRecord, IExternalizable, Serializable {

	private static final long serialVersionUID = 321329889093401923L;
	
	private RPTDefaultRecord record;

	public RPTDefaultRecordSerializationWrapper() {
		this(new RPTDefaultRecord());
	}
	
	public RPTDefaultRecordSerializationWrapper(RPTDefaultRecord record) {
		super(record);
		this.record = record;
	}
	
	@Override
	public IRPTRecordContext getRecordContext() {
		return record.getRecordContext();
	}

	@Override
	public long getNanosSinceEpochAt(int index) {
		return RPTRecordDefaultMethodUtil.getNanosSinceEpochAt(this, index);
	}
	
	@Override
	public Object clone() {
		// Returns a copy of the inner record, not a new wrapper.
		return record.clone();
	}

	@Override
	public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
		record.readExternal(in, sb);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		record.readExternal(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		record.writeExternal(out);
	}

	Object readResolve() throws ObjectStreamException {
		return record;
	}
	
}
