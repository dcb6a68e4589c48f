/*
 * Pass-through table element that applies defaulting rules to each record or record update it
 * receives and fires an event carrying the defaulted result, while forwarding targeting events
 * unchanged. Two helpers adapt a whole record and a record update builder to the defaulter's get
 * and set calls. Each helper adds a synthetic ID field so rules can read and write the record
 * identifier. The single defaulter and both helpers are shared, so each use locks the defaulter,
 * installs the current target, applies the rules, fires the result and clears the helper in a
 * finally block.
 */
package com.zalrizo.report.defaulting;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordUpdateBuilder;
import com.zalrizo.report.table.RPTPassThroughStatelessTableElement;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.util.RPTRecordDefaulterHelper;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.Defaulter;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulter;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.value.Value;

public class RPTDefaultingTableElement extends RPTPassThroughStatelessTableElement<RPTDefaultingTableElementSpec> {
	public RPTDefaultingTableElement(RPTDefaultingTableElementSpec spec) throws RPTElementStructureException {
		super(spec);	
		try
		{
			// The defaulter and both helpers are built once from the spec, and a
			// DefaulterException from any of them becomes a structure exception at construction.
			defaulter = new Defaulter(spec.getDefaulterRules());
			recordDefaulterHelper = new RecordWithIdDefaulterHelper(spec.getTableMetaData().getFieldsMetaData(),
					spec.getIDType());
			recordUpdateDefaulterHelper = new RecordUpdateWithIdDefaulterHelper(spec.getTableMetaData().getFieldsMetaData(),
					spec.getIDType());
		}
		catch(DefaulterException ex) { throw new RPTElementStructureException(ex); }
	}

	protected void processRecordEvent(RPTRecordEvent event) {
		// Targeting events are forwarded as they are, before the action is examined.
		if(event instanceof RPTTargetingRecordEvent)
		{
			fireRPTEvent(event);
			return;
		}

		// actions 0..2 carry a whole record, action 3 carries a record update
		switch(event.getAction()) {
		case RPTRecordEvent.EVENT_RECORD_INSERTED : case RPTRecordEvent.EVENT_RECORD_REMOVED : case RPTRecordEvent.EVENT_RECORD_CHANGED :
			defaultRecord(event, event.getNewRecord());
			break;
		case RPTRecordEvent.EVENT_RECORD_UPDATED :
			defaultRecordUpdate(event, event.getRecordUpdate());
			break;
		default :
			// An unknown action is logged and dropped, and no event is fired for it.
			GlobalSystem.getLogFacility().error().write("Unsupported action " + event.getAction() + 
					" for event " + event);

		}
	}
	
	private void defaultRecord(RPTRecordEvent event, IRPTRecord record)
	{
		// The record is wrapped in Record so the ID setter in the helper can reach setIdentifier.
		Record defaultedRecord = new Record(record);
		// The lock guards the shared helper; without it, two threads could swap records between
		// setRecord and applyDefaulting.
		synchronized(defaulter)
		{
			try
			{
				recordDefaulterHelper.setRecord(defaultedRecord);
				defaulter.applyDefaulting(recordDefaulterHelper, false);
				
				// The fired event keeps the original context and action but carries this element
				// as its source and the defaulted record.
				fireRPTEvent(new RPTRecordEvent(this, event.getEventContext(), event.getAction(), 
						defaultedRecord, false));
			}
			catch(DefaulterException ex) { GlobalSystem.getLogFacility().error().write(ex); }
			finally
			{
				// Clearing the helper in finally keeps it from holding the last record after a
				// failure.
				recordDefaulterHelper.setRecord(null);
			}
		}
	}

	private void defaultRecordUpdate(RPTRecordEvent event, IRPTRecordUpdate recordUpdate)
	{
		// The builder is seeded with the update's identifier, updated record and field values, so
		// rules read the current values and overwrite them before finish().
		RPTRecordUpdateBuilder recordUpdateBuilder = new RPTRecordUpdateBuilder(recordUpdate.getRecordContext());
		recordUpdateBuilder.setRecordIdentifier(recordUpdate.getIdentifier());
		recordUpdateBuilder.setUpdatedRecord(recordUpdate.getUpdatedRecord());
		recordUpdateBuilder.addFieldValues(recordUpdate);
		
		synchronized(defaulter)
		{
			try
			{
				recordUpdateDefaulterHelper.setRecordUpdateBuilder(recordUpdateBuilder);
				defaulter.applyDefaulting(recordUpdateDefaulterHelper, false);
				
				fireRPTEvent(new RPTRecordEvent(this, event.getEventContext(), recordUpdateBuilder.finish(), false));
			}
			catch(DefaulterException ex) { GlobalSystem.getLogFacility().error().write(ex); }
			finally
			{
				recordUpdateDefaulterHelper.setRecordUpdateBuilder(null);
			}
		}
	}
	
	private final IDefaulter defaulter;
	private final RPTRecordDefaulterHelper recordDefaulterHelper;
	private final RecordUpdateWithIdDefaulterHelper recordUpdateDefaulterHelper;
	
	/**
	 * Adapts a Record to the defaulter, routing the synthetic ID field to the record identifier
	 * and every other field to the base helper.
	 */
	private static class RecordWithIdDefaulterHelper extends RPTRecordDefaulterHelper
	{
		private RecordWithIdDefaulterHelper(IFieldsMetaData originalFieldsMetaData, int idType)
		{
			super(withIdField(originalFieldsMetaData, idType));
			this.idType = idType;
		}
		
		private static IFieldsMetaData withIdField(IFieldsMetaData fieldsMetaData, int idType )
		{
			return UtilityFunctions.addFieldsToMetaData(fieldsMetaData, new BaseFieldMetaData(ID, idType));
		}
		
		public void setValue(Object id, Object value)
		{
			if(id.equals(ID))
			{
				Value idValue = new Value(idType);
				idValue.setValue(value);
				Object recordID;
				// The ID is stored by type: long-backed types as a long, other numeric types as a
				// double with NaN for null, and all other types as a String or null.
				if(Value.isTypeRepresentedAsLong(idType))
					recordID = idValue.longValue();
				else if(Value.canHaveNumericRepresentation(idType))
					recordID = (idValue.isNull() ? Double.NaN : idValue.doubleValue());
				else
					recordID = (idValue.isNull() ? null : idValue.stringValue());
				((Record) super.record_).setIdentifier(recordID);
			}
			else
				super.setValue(id, value);
		}

		public Value getValue(Object id)
		{
			if(id.equals(ID))
			{
				Value idValue = new Value(idType);
				// Reads wrap the stored identifier in a Value of idType, so rules see the ID as a
				// typed field.
				idValue.setValue(super.record_.getIdentifier());
				return idValue;
			}
			else
				return super.getValue(id);
		}
		
		public static final String ID = "ID";
		
		private int idType;
	}

	/**
	 * ID handling matches RecordWithIdDefaulterHelper, but reads and writes go through an update
	 * builder, which must be set before applyDefaulting.
	 */
	private static class RecordUpdateWithIdDefaulterHelper implements IDefaulterHelper
	{
		private RecordUpdateWithIdDefaulterHelper(IFieldsMetaData originalFieldsMetaData, int idType)
		{
			this.fieldsMetaData = withIdField(originalFieldsMetaData, idType);
			this.idType = idType;
		}
		
		public void setRecordUpdateBuilder(RPTRecordUpdateBuilder<IRPTRecordContext> recordUpdateBuilder) { this.recordUpdateBuilder = recordUpdateBuilder; }
		
		private static IFieldsMetaData withIdField(IFieldsMetaData fieldsMetaData, int idType )
		{
			return UtilityFunctions.addFieldsToMetaData(fieldsMetaData, new BaseFieldMetaData(ID, idType));
		}
		
		public IFieldsMetaData getFieldsMetaData() { return fieldsMetaData; }
		
		public void setValue(Object id, Object value)
		{
			
			if(id.equals(ID))
			{
				Value idValue = new Value(idType);
				idValue.setValue(value);
				Object recordID;
				if(Value.isTypeRepresentedAsLong(idType))
					recordID = idValue.longValue();
				else if(Value.canHaveNumericRepresentation(idType))
					recordID = (idValue.isNull() ? Double.NaN : idValue.doubleValue());
				else
					recordID = (idValue.isNull() ? null : idValue.stringValue());
				recordUpdateBuilder.setRecordIdentifier(recordID);
			}
			else
			{
				IRPTRecordContext rc = recordUpdateBuilder.getRecordContext();
				int ix = rc.getFieldIndex(id);
				// Ids that are not in the record context are silently ignored.
				if(ix >= 0)
				{
					Value fld = new Value(rc.getFieldTypeAt(ix));
					fld.setValue(value);
					if(rc.isFieldNumericAt(ix))
					{
						// Null is stored as NaN in numeric fields and as null in string fields,
						// which getValue decodes back to an unset Value.
						recordUpdateBuilder.setNumericFieldValueAt((fld.isNull() ? Double.NaN : fld.doubleValue()),
								ix);
					}
					else
					{
						recordUpdateBuilder.setStringFieldValueAt((fld.isNull() ? null : fld.stringValue()), ix);
					}
				}
				
			}
		}

		public Value getValue(Object id)
		{
			if(id.equals(ID))
			{
				Value idValue = new Value(idType);
				idValue.setValue(recordUpdateBuilder.getIdentifier());
				return idValue;
			}
			else
			{
				Value res = null;
				IRPTRecordContext rc = recordUpdateBuilder.getRecordContext();
				int ix = rc.getFieldIndex(id);
				if(ix >= 0)
				{
					if(rc.isFieldNumericAt(ix))
					{
						res = new Value(rc.getFieldTypeAt(ix));
						double num = recordUpdateBuilder.getNumericFieldValueByRecordIndex(ix);
						// A NaN stays an unset Value of the field type, so a null written by
						// setValue reads back as null.
						if(!Double.isNaN(num))
							res.setValue(num);
					}
					else
					{
						res = new Value(rc.getFieldTypeAt(ix));
						String str = recordUpdateBuilder.getStringFieldValueByRecordIndex(ix);
						if(str != null)
							res.setValue(str);
					}
				}
				// For an id outside the context this returns null rather than a Value.
				return res;
			}
		}
		
		private int idType;
		private RPTRecordUpdateBuilder<IRPTRecordContext> recordUpdateBuilder;
		private IFieldsMetaData fieldsMetaData;
		
		public static final String ID = "ID";
	}
	
	/**
	 * Record subclass whose addition is a public setIdentifier, used by the ID field of the
	 * helper.
	 */
	private static class Record extends RPTDefaultRecord
	{
		private static final long serialVersionUID = -1100466485963575852L;

		private Record(IRPTRecord other)
		{
			super(other);
		}

		public Record() {}

		public void setIdentifier(Object id)
		{
			super.setIdentifier(id);
		}
	}
}
