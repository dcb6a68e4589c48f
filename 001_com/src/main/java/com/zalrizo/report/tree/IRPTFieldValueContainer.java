/*
 * Combines a mutable record, an old-values record and externalization into one container that can
 * be asked whether it holds a field and can be given a record context.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTOldValuesRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.util.IExternalizable;

import java.io.IOException;
import java.io.ObjectOutput;

public interface IRPTFieldValueContainer extends IRPTMutableRecord, IRPTOldValuesRecord, IExternalizable {

	public boolean containsField(Object fieldIdentifier);

	public void setRecordContext(IRPTRecordContext recordContext);
	
	/**
	 * Old values are set by field number, with separate setters for numeric and string fields.
	 */
	public void setOldNumericFieldValueAt(double value, int fieldNum);
	
	public void setOldStringFieldValueAt(String value, int fieldNum);
	
	public void writeExternal(ObjectOutput out, RPTRecordExternalizationHelper externalizationHelper) throws IOException;
}
