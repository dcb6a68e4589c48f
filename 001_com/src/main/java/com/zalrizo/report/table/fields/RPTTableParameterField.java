/*
 * Takes a table field's value from a named parameter of the element's spec rather than from the
 * record. Both getters read the spec of the element being rendered. They look up the parameter
 * named in the meta data only when that spec is a parameters container. A missing container or
 * missing value gives null for strings and NaN for numbers. The constructor enforces the meta data
 * type, which is what the casts in the getters rely on.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.value.Value;

public class RPTTableParameterField extends RPTTableFieldBase
{
	public RPTTableParameterField( IRPTTableFieldMetaData metaData_ )
	{
		super(metaData_);
		if ( !(metaData_ instanceof RPTTableParameterFieldMetaData) )
			throw new IllegalStateException("Field meta data should be \""+RPTTableParameterFieldMetaData.class.getName()+"\"");
	}

	protected int getFieldIndex( IRPTRecord record_, Object identifier_ )
	{
		return record_.getRecordContext().getFieldIndex(identifier_);
	}

	@Override
	public String getStringValue(IRPTTableRecord record_, RPTAbstractTableElement forElement_, RPTEvent event_)
	{
		// Starts at null and stays null unless a parameter value is found.
		String r = null;
		Object spec = forElement_.getSpec();
		if ( spec instanceof IParametersContainer )
		{
			Value v = ((IParametersContainer) spec).getParameterValue(getParameterName());
			if ( v != null )
				r = v.stringValue();
		}

		return r;
	}

	@Override
	public double getNumericValue(IRPTTableRecord record_, RPTAbstractTableElement forElement_, RPTEvent event_)
	{
		// NaN rather than 0 marks "no value", so a missing parameter can be told apart from a
		// parameter equal to zero.
		double r = Double.NaN;
		Object spec = forElement_.getSpec();
		if ( spec instanceof IParametersContainer )
		{
			Value v = ((IParametersContainer) spec).getParameterValue(getParameterName());
			if ( v != null )
				r = v.doubleValue();
		}

		return r;
	}

	@Override
	public Object[] getDependencies( RPTTableElementSpec elementSpec_ )
	{
		// The meta data supplies the shared empty dependency array when none were configured.
		return ((RPTTableParameterFieldMetaData) getFieldMetaData()).getDependencies();
	}

	protected String getParameterName()
	{
		return ((RPTTableParameterFieldMetaData) getFieldMetaData()).getParameterName();
	}
}
