package com.zalrizo.report.tree.fields.aon;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTTreeRecordValueField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeRecordValueFieldMetaData;

/**
 * This is a single record value field that returns multi value for the node
 * if it has more than one record and different values of a field in these records.
 */
public class RPTAoNTreeRecordValueField extends RPTAoNTreeAbstractField implements IRPTTreeRecordValueField
{
	/**
	 * Constructor
	 * 
	 * @param fmd field meta data
	 */
	public RPTAoNTreeRecordValueField( IRPTTreeFieldMetaData fmd )
	{
		super( fmd );
		// The check runs after super(fmd), so the base constructor has already processed the meta
		// data when this throws.
		if( !(fmd instanceof RPTTreeRecordValueFieldMetaData) )
		{
			throw new IllegalStateException( "Field meta data should be \"" + RPTTreeRecordValueFieldMetaData.class.getName() + "\"" );
		}
		recordFieldId = ((RPTTreeRecordValueFieldMetaData) this.getFieldMetaData()).getRecordFieldId();
	}

	@Override
	protected double getLeafNumericValue( RPTNode node, RPTTreeElement te, RPTEvent event)
	{
		IRPTRecord record = node.getRecordForCalculation();

		double result = Double.NaN;

		// A value preset on the node for calculation takes precedence over reading the record.
		if( node.isRecordFieldValueForCalculationSet() )
		{
			result = node.getNumericRecordFieldValueForCalculation();
		}
		else if( record != null )
		{
			int fi = record.getRecordContext().getFieldIndex( recordFieldId );
			// A negative index means the record context lacks this field; the result then stays
			// NaN.
			if( fi >= 0 )
			{
				result = record.getNumericFieldValueAt( fi );
			}
		}
			
		return result;
	}
	
	@Override
	protected String getLeafStringValue( RPTNode node, RPTTreeElement te, RPTEvent event)
	{
		IRPTRecord record = node.getRecordForCalculation();

		// Stays null when neither a preset value nor a record field is available.
		String result = null;

		if( node.isRecordFieldValueForCalculationSet() )
		{
			result = node.getStringRecordFieldValueForCalculation();
		}
		else if( record != null )
		{
			int fi = record.getRecordContext().getFieldIndex( recordFieldId );
			if( fi >= 0 )
			{
				result = record.getStringFieldValueAt( fi );
			}
		}

		return result;
	}

	@Override
	public Object getSourceRecordDependency( RPTTreeElementSpec tes, Object recordId )
	{
		// The dependency is the same record field for every tree element spec and record id.
		return recordFieldId;
	}

	/**
	 * The record field Id referenced by the measure.
	 */
	private final Object recordFieldId;
}
