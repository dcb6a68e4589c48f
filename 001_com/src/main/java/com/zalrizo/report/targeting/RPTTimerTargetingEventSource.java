package com.zalrizo.report.targeting;

import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

/**
 * This event source is configured by XML data with attribute "name" and optional attribute "periodMillis".
 * It generates targeting events for table and tree fields whose first targeting dependency has "name"
 * as event source name; the current time in milliseconds is written to these fields.
 * Attribute "periodMillis" can be redefined by subscription (periodMillis indicates how often event
 * should be generated). 
 * */
public class RPTTimerTargetingEventSource extends RPTCustomTargetingEventSourceImplBase {
	
	public static final String CFG_PERIOD = "periodMillis";
	public static final int DEFAULT_PERIOD_VALUE = 1000; //1 секунда
	
	private String recordFieldNames[];
	private int recordFieldTypes[];
	
	private Timer timer;
	
    public RPTTimerTargetingEventSource(XMLData configData) {
		String sourceName = configData.getAttributeStringValue("name", null);
		String sourceParamStr = configData.getAttributeStringValue(CFG_PERIOD, null);
		
		// The timer thread is named after the source so each source's thread can be told apart;
		// with no "name" attribute the suffix is "null".
		timer = new Timer("RPTTimerTargetingEventSource.timer." + sourceName);
		
		// Maps a period in milliseconds to the set of record field ids that share one timer for
		// that period.
		IntToObjectHashMap groupedFieldIds = new IntToObjectHashMap();
		
		// collecting field ids from table and tree metadata
		Object allMetadata[] =
			UtilityFunctions.uniteArrays(
					MetaDataRegistry.getInstance().getAllMetaDatasByClass(IRPTTableMetaData.class),
					MetaDataRegistry.getInstance().getAllMetaDatasByClass(IRPTTreeMetaData.class));
		
		// Record field id to field type; the same id may appear in several metadatas but is kept
		// once.
		ObjectToIntHashMap recordFields = new ObjectToIntHashMap();
		
		for(int i = 0; i < allMetadata.length; i++) {
			IMetaData paramMetaData = (IMetaData) allMetadata[i];
			IFieldMetaData parameterFields[] = paramMetaData.getFieldsMetaData().getAllFieldMetaDatas();
			for(int j = 0; j < parameterFields.length; j++) {
				IFieldMetaData parameterField = parameterFields[j];
				RPTTargetingEventSourceDependency parameterFieldDeps[] = null;
				Object parameterRecordFieldId = null;
				if(parameterField instanceof IRPTTargetedFieldMetaData) {
					IRPTTargetedFieldMetaData targetedParameterField = (IRPTTargetedFieldMetaData) parameterField;
					parameterFieldDeps = targetedParameterField.getTargetingSourceDependencies();
					parameterRecordFieldId = targetedParameterField.getRecordFieldId();
				}
				if(parameterFieldDeps != null && parameterFieldDeps.length > 0) {
					if(parameterFieldDeps[0].getEventSourceName().equals(sourceName)) {
						String recordFieldSourceParam = sourceParamStr;
						// A single subscription parameter overrides the source's "periodMillis"
						// for this field; any other count keeps the source value.
						if(parameterFieldDeps[0].getSubscriptionParameters().length == 1) {
							recordFieldSourceParam = (String)parameterFieldDeps[0].getSubscriptionParameters()[0];
						}
						addToPeriodMap(sourceName, parameterRecordFieldId, recordFieldSourceParam, groupedFieldIds);
					
						int newFieldType = parameterFields[j].getType();
						// put returns Integer.MIN_VALUE when the id is new, so a repeat is
						// detected without a separate lookup.
						int oldFieldType =
							recordFields.put(parameterRecordFieldId, newFieldType);
						// Integer.MIN_VALUE means the field id was not in the map yet
						if(oldFieldType != Integer.MIN_VALUE) {
							if(!(parameterField instanceof  IRPTTimerEventSourceTargetedFieldMetaData)) {
								GlobalSystem.getLogFacility().warning().write("Field " + 
										parameterField.getIdentifier() + " should use either RPTTimerEventSourceTreeTargetedFieldMetaData " +
										"or RPTTimeEventSourceTargetedTableFieldMetaData for metadata.");
							}
							if(newFieldType != oldFieldType) {
								GlobalSystem.getLogFacility().error().write("Field " + 
										parameterField.getIdentifier() + " has different type in different metadatas (" +
										Value.convertTypeToString(oldFieldType) + " and " + 
										Value.convertTypeToString(newFieldType) + ")");
							}
						}
					}
					
				}
			}
		}
		
		// Names and types are filled in the map's iteration order, so index i in both arrays
		// describes the same field.
		int numRecordFields = recordFields.size();
		// building up field information
		recordFieldNames = new String[numRecordFields];
		recordFieldTypes = new int[numRecordFields];
		int i = 0;
		for(Iterator iter = recordFields.entrySet().iterator();
		iter.hasNext();) {
			ObjectToIntHashMap.Entry recordEntry = (ObjectToIntHashMap.Entry)iter.next();
			recordFieldNames[i] = recordEntry.getKey().toString();
			recordFieldTypes[i] = recordEntry.getValue();
			i++;
		}
		
		// One repeating timer per distinct period, e.g. fields at 500 and 1000 ms give two timers.
		for(Iterator iter = groupedFieldIds.entrySet().iterator();
		iter.hasNext();) {
			IntToObjectHashMap.Entry entry = (IntToObjectHashMap.Entry)iter.next();
			int timerFreq = entry.getKey();
			Object[] recordFieldIds = ((Set)entry.getValue()).toArray();
			scheduleTimer(recordFieldIds, timerFreq);
		}
    }

    /**
     * Method accumulates sources inside intToObjectHaspMap;
     * puts entry with key for every unique period encountered in all source field dependencies
     * and value that is a set, that contains all field identifiers that
     * should be generated with period, that is used in key value.
     * */
    private void addToPeriodMap(String eventSourceName, Object recordFieldId, String periodStr, IntToObjectHashMap map) {
    	// A missing period falls back to 1000 ms and is logged; a non-numeric one makes parseInt
    	// throw out of the constructor.
    	int periodToUse = DEFAULT_PERIOD_VALUE;
    	if(periodStr != null) {
    		periodToUse = Integer.parseInt(periodStr);
    	} else {
    		GlobalSystem.getLogFacility().error().write(
    				((eventSourceName != null) ? eventSourceName : "RPTTimerTargetingEventSource") + " missed \"" + 
    				CFG_PERIOD + "\" parameter; default value (" + DEFAULT_PERIOD_VALUE + ") is used.");
    	}
    	Set groupedPeriodedIds = (Set)map.get(periodToUse);
    	if(groupedPeriodedIds == null) {
    		groupedPeriodedIds = new HashSet();
    	}
    	groupedPeriodedIds.add(recordFieldId);
    	// Putting back an existing set is harmless and stores a newly created one.
    	map.put(periodToUse, groupedPeriodedIds);
    }
    
	
    @Override
    protected Object composeSubscriptionIdentifier(Object[] subscribers) {
		// All subscribers share one subscription id, the source name.
		return getSource().getName();
	}

	
	@Override
	protected String[] getRecordFieldNames() {
		return recordFieldNames;
	}
	
	@Override
	protected int[] getRecordFieldTypes() {
		return recordFieldTypes;
	}

	
	@Override
	protected void subscribe(Object eventId, RPTDefaultRecord record) {
		// A null event id stamps every field of the new record with the current time.
		updateRecordForEvent(record, null);
	}
	
	@Override
	protected void unsubscribe(Object eventId, RPTDefaultRecord record) {
		//do nothing
	}

	
	@Override
	protected boolean updateRecordForEvent(RPTDefaultRecord record, Object eventId) {
		long millis = System.currentTimeMillis();
		if(eventId == null) {
			int len = record.getFieldCount();
			for(int d = 0; d < len; d++) {
				record.setNumericFieldValueAt(millis, d);
			}
		} else {
			// A non-null event id is the array of field ids passed by onTimer, so only those
			// fields are stamped.
			Object[] affectedFields = (Object[])eventId;
			int len = affectedFields.length;
			for(int d = 0; d < len; d++) {
				int recordIndex = record.getFieldIndex(affectedFields[d]);
				record.setNumericFieldValueAt(millis, recordIndex);
			}
		}
		return true;
	}

	protected void scheduleTimer(final Object[] recordFieldIds, int executionFreq) {
		timer.schedule(new TimerTask(false) {

			@Override
			protected void onTimerEvent() {
				RPTTimerTargetingEventSource.this.onTimer(recordFieldIds);
			}
			
		}, 0L, executionFreq);
	}
	
	/**
	 * Handles timer event: fires an event for the given record fields if the source is set.
	 * */
	protected void onTimer(Object[] recordFieldIds) {
		// Ticks before a source is set are dropped.
		if(getSource() != null) {
			onEvent(getSource().getName(), recordFieldIds);
		}
	}

}
