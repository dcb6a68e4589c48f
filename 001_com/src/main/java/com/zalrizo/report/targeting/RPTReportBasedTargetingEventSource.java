/*
 * Feeds targeting events from one or more reports into a locally cached copying table, keyed by
 * the configured key fields. initialize reads the configuration, builds a record context and a
 * table spec from the named metadata, connects each report reference to the table, and attaches
 * ReportListener to the table either directly or through a buffering element. ReportListener turns
 * each table record event into a subscription id built from the key field values, remembers which
 * record identifier belongs to that id, and forwards the record or update to onEvent. subscribe
 * uses that mapping in reverse to seed a newly subscribed record with the row the table currently
 * holds.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReconnectableEventListener;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElement;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElementSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTAbstractRecordEventListener;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.record.RPTRecordWrapper;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTCopyingTableElement;
import com.zalrizo.report.table.RPTCopyingTableElementSpec;
import com.zalrizo.report.table.RPTTableFieldFactory;
import com.zalrizo.report.table.RPTTableMetaData;
import com.zalrizo.report.table.fields.RPTTableRecordValueField;
import com.zalrizo.report.table.fields.RPTTableRecordValueFieldMetaData;
import com.zalrizo.report.util.RPTReportListenerReconnectingWrapper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.DualHashMap;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

import java.util.Set;

/**
 * Targeting event source that listens to a report and caches data locally. The
 * table element of which the targeting source exposes events can be built out of one or
 * more reports. The targeting source can register an additional subscription to the specified table that
 * buffers updates.
 */
public class RPTReportBasedTargetingEventSource
    extends RPTCustomTargetingEventSourceImplBase
{
    private static final String fieldNamesAttribute = "fieldNames";
    private static final String keyFieldNamesAttribute = "keyFieldNames";
    private static final String metaDataNameAttribute = "metaDataName";
    private static final String bufferTimeoutAttribute = "bufferTimeout"; 
    /**
     * Two attribute names are read for the immediate-update fields; initialize tries this one
     * first and falls back to the next only when it yields an empty array.
     */
    private static final String fieldsToTriggerImmedidateUpdateAttribute = "fieldsToTriggerImmedidateUpdate";
    private static final String fieldsToTriggerImmediateUpdateAttribute = "fieldsToTriggerImmediateUpdate";    
    private RPTRecordContext recordContext;
    private RPTCopyingTableElement tableElement;
    private String[] keyFieldNames;
    private int[] keyFieldIndices;
    /**
     * Maps a table record identifier (key side) to the subscription id string computed for it
     * (value side); ReportListener writes it and subscribe reads it in reverse.
     */
    private DualHashMap<Object, Object> subscriptionIdsByKey = new DualHashMap<Object, Object>();

    

    public RPTReportBasedTargetingEventSource(XMLData data)
	throws Exception
    {
        initialize(data);
    }

    /**
     * Joins the values with underscores, so {"EUR", 3} gives "EUR_3", while a single value is just
     * its String.valueOf form.
     */
    @Override
    protected String composeSubscriptionIdentifier(Object[] values) {
        if (values.length == 1) {
            return String.valueOf(values[0]);
        } else {
            StringBuilder builder = new StringBuilder(String.valueOf(values[0]));
            for (int i = 1; i < values.length; i++) {
                builder.append('_').append(values[i] );
            }
            return builder.toString();
        }
    }
    
    @Override
    protected String[] getRecordFieldNames() {
        // Exposes the record context built in initialize, so targeted records get the same field
        // layout as the cached table.
        return UtilityFunctions.toStringArray(recordContext.getFieldIds());
    }

    @Override
    protected int[] getRecordFieldTypes() {
        return recordContext.getFieldTypes();
    }

    @Override
    protected void subscribe(Object identifier, RPTDefaultRecord record) {
        Object key;
        // The identifier is a subscription id produced by computeSubscriptionId; the reverse
        // lookup yields the record identifier stored by ReportListener, which is the key under
        // which the table holds the row.
        key = subscriptionIdsByKey.getKey(identifier);
        // Copies the row currently cached in the table, so a new subscriber sees existing data
        // without waiting for the next report event.
        record.updateFieldValues(tableElement.getTableRecord(null, key));
    }

    @Override
    protected void unsubscribe(Object identifier, RPTDefaultRecord record) {
    }

    @Override
    protected boolean updateRecordForEvent(RPTDefaultRecord record, Object value) {
        if (value instanceof IRPTRecordUpdate) {
            // Partial updates report themselves whether any field actually changed.
            return record.updateFieldValues((IRPTRecordUpdate) value);
        } else if (value instanceof RPTRecordWrapper) {
	    // Wrapped records, such as inserted records wrapped by ReportListener, are unwrapped so
	    // their field values are copied from the delegate.
	    value = ((RPTRecordWrapper)value).getDelegate();
	}
        record.updateFieldValues((IRPTRecord) value);
	// Report record events are sent out using an updatable wrapper. As such,
	// there's no way of knowing whether they really change the underlying record --
	// so report back that we did.
        return true;
    }
    

    protected void initialize(XMLData data)
	    throws Exception
    {
        // Verify that the metadata really exists
        String metaDataName = data.getAttributeStringValue(metaDataNameAttribute);
        
        // The metadata is resolved here as well as inside createTableElementSpec, so a bad name
        // fails with a configuration error before any table is built.
        IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(metaDataName);
        if (metaData == null) {
            throw new BadConfigInfoException("Metadata with name '" + metaDataName + "' is not found");
        }
	String[] fieldNames = data.getAttributeArrayValue(fieldNamesAttribute);
	this.keyFieldNames = data.getAttributeArrayValue(keyFieldNamesAttribute);
	// The cached record holds the requested fields plus the key fields, because the subscription
	// id is computed from the key fields.
	Set<String> neededFieldNames = UtilityFunctions.setOf(fieldNames);
	UtilityFunctions.addAll(neededFieldNames, keyFieldNames);        
	int bufferTimeout = data.getAttributeIntegerValue(bufferTimeoutAttribute, 0);
	String[] fieldsToTriggerImmediateUpdate = data.getAttributeArrayValue(fieldsToTriggerImmedidateUpdateAttribute, EmptyArrays.STRING_ARRAY);
	if (fieldsToTriggerImmediateUpdate.length == 0) {
	    fieldsToTriggerImmediateUpdate = data.getAttributeArrayValue(fieldsToTriggerImmediateUpdateAttribute, EmptyArrays.STRING_ARRAY);
	}
	// Immediate-update fields are only needed in the record when buffering is on, because only the
	// buffered element uses them.
	if (bufferTimeout > 0) {
	    UtilityFunctions.addAll(neededFieldNames, fieldsToTriggerImmediateUpdate);
	}

	IRPTRecordContext tmpRecordContext = RPTUtilityFunctions.createRecordContext(metaData.getFieldsMetaData(), neededFieldNames.toArray(new String[neededFieldNames.size()]));
	// The factory may return another IRPTRecordContext implementation; it is wrapped so the field
	// can hold an RPTRecordContext.
	this.recordContext = tmpRecordContext instanceof RPTRecordContext ?
		(RPTRecordContext)tmpRecordContext : new RPTRecordContext(tmpRecordContext);
        IRPTReportReference[] reportReferences = RPTXmlUtilityFunctions.loadReportReferenceList(data, false);
        RPTCopyingTableElementSpec copyingTableElementSpec = createTableElementSpec(recordContext.getFieldIds(), metaDataName);
        tableElement = createTableElement(copyingTableElementSpec);
        for (IRPTReportReference reportReference :  reportReferences) {
            // Only references registered with exactly one manager are connected; references with
            // none or several are skipped.
            if (reportReference.getManagersReportIsRegisteredWith().length == 1) {
                RPTReportListenerReconnectingWrapper
                    reportListenerReconnectingWrapper =
                        RPTReportListenerReconnectingWrapper.
                                createWithoutConnecting(
                                        reportReference.getReportName(),
                                        reportReference.getManagersReportIsRegisteredWith()[0],
                                        reportReference.getStateQuery().deriveWithContext(new RPTRecordEventContext(recordContext)),
                                        tableElement);
                // The wrapper is created without connecting, so reconnect() here is what starts
                // the flow of report data into the table.
                reportListenerReconnectingWrapper.reconnect();
            }
        }
        // A timeout of zero or less sends table events straight to the listener; a positive one
        // inserts a buffering element between the table and the listener.
        if (bufferTimeout <= 0) {
            tableElement.addListener(createReportListener(),
        	    RPTCompleteStateQuery.getDefaultInstance());        
        } else {
            RPTBufferedRecordsElement bufferedRecordsElement =
        	new RPTBufferedRecordsElement(
        		new RPTBufferedRecordsElementSpec(
        			bufferTimeout,
        			-1,
        			fieldsToTriggerImmediateUpdate
        			));
            // The listener is attached to the buffer before the buffer is attached to the table,
            // so buffered events already have a receiver.
            bufferedRecordsElement.addListener(createReportListener(), RPTCompleteStateQuery.getDefaultInstance());
            tableElement.addListener(bufferedRecordsElement, RPTCompleteStateQuery.getDefaultInstance());
        }
    }
    

    /**
     * Create a report listener instance. This method may be overridden in order to provide a listener that
     * does additional processing.
     */
    protected IRPTEventListener createReportListener() {
	return new ReportListener();
    }

    private static RPTCopyingTableElementSpec createTableElementSpec(
	    Object [] fieldIds,
	    Object metaDataName) {
	// The field ids come from a record context built from the same metadata, so each id is
	// expected to resolve here.
	IFieldsMetaData fieldsMetaData 
	    = MetaDataRegistry.getInstance().getMetaData(metaDataName).getFieldsMetaData();
	RPTTableFieldFactory tableFieldFactory = new RPTTableFieldFactory(metaDataName);

	BaseFieldsMetaData baseFieldsMetaData = new BaseFieldsMetaData();
	for (Object fieldId : fieldIds) {
	    IFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaDataById(fieldId);
	    RPTTableRecordValueFieldMetaData tableFieldMetaData = new RPTTableRecordValueFieldMetaData(fieldId, null);
	    // Each table field takes its type from the metadata, keeping table values consistent with
	    // the types returned by getRecordFieldTypes.
	    tableFieldMetaData.setType(fieldMetaData.getType());
	    RPTTableRecordValueField field = new RPTTableRecordValueField(tableFieldMetaData);
	    tableFieldFactory.registerField(field);
	    baseFieldsMetaData.addFieldMetaData(tableFieldMetaData);
	}
	
	final RPTTableMetaData tableMetaData = new RPTTableMetaData(metaDataName, baseFieldsMetaData);
	return new RPTCopyingTableElementSpec(
		fieldIds,
		metaDataName,
		null,
		0
		) {

		    private static final long serialVersionUID = 5684894494122861415L;

		    @Override
		    public Object[] getCalculationFieldOrder() {
			// Fields are calculated in the order of the identifiers passed to the spec, which is
			// the record context's field order.
			return getFieldIdentifiers();
		    }

		    @Override
		    public RPTTableFieldFactory getFieldFactory() {
			return tableFieldFactory;
		    }

		    @Override
		    public IRPTTableMetaData getTableMetaData() {
			return (IRPTTableMetaData) tableMetaData;
		    }
	};
    }
    
    private static RPTCopyingTableElement createTableElement(
	    RPTCopyingTableElementSpec spec
	    ) throws RPTElementStructureException {
	// The reconnection-aware subclass is used so that report reconnecting wrappers can clear the
	// table when their feed disconnects.
	return new ReconnectionAwareCopyingTableElement(spec);
    }

    class ReportListener extends RPTAbstractRecordEventListener {

        @Override
        protected void processRecord(IRPTRecord record, int action) {
            // The id is computed before the switch because removal needs it as well, to tell
            // subscribers the row is gone.
            String id = computeSubscriptionId(record);
            switch (action) {
            case RPTRecordEvent.EVENT_RECORD_REMOVED:
                // Removal drops the mapping and sends a null value, which subscribers receive as
                // an event for a removed row.
                subscriptionIdsByKey.removeByKey(record.getIdentifier());
                onEvent(id, null);
                break;
            case RPTRecordEvent.EVENT_RECORD_INSERTED:
            case RPTRecordEvent.EVENT_RECORD_CHANGED:
            case RPTRecordEvent.EVENT_RECORD_MOVED:
                // An inserted record that is also an IRPTRecordUpdate is wrapped, so onEvent
                // receives it as an RPTRecordWrapper, which updateRecordForEvent unwraps to its
                // delegate before copying field values.
                if (action == RPTRecordEvent.EVENT_RECORD_INSERTED && record instanceof IRPTRecordUpdate) {
                    record = new RPTRecordWrapper(record);
                }
                // Inserts, changes and moves all refresh the mapping, so a record whose key fields
                // change is mapped to its new id.
                subscriptionIdsByKey.put(record.getIdentifier(), id);
                onEvent(id, record);
                break;
            default:
                GlobalSystem.getLogFacility().warning().write(RPTReportBasedTargetingEventSource.class.getSimpleName()+
                        ": unknown action value " + action);
            }

        }

        @Override
        protected void processRecordUpdate(IRPTRecordUpdate update) {
            // Updates carry only the record identifier, so the subscription id is looked up from
            // the mapping stored when the record was inserted or changed.
            onEvent(subscriptionIdsByKey.getValue(update.getIdentifier()), update);
        }
        
    }
    
    private String computeSubscriptionId(IRPTRecord record) {
        IRPTRecordContext rc = record.getRecordContext();
        // Key field indices are resolved once, from the first record's context, and reused; this
        // relies on every record sharing that field layout.
        if (keyFieldIndices == null) {
            keyFieldIndices = new int[keyFieldNames.length];
            for (int i = 0; i < keyFieldNames.length; i++) {
                keyFieldIndices[i] = rc.getFieldIndex(keyFieldNames[i]);
            }
        }
        if (keyFieldIndices.length == 1) {
            // A single key field is converted directly with String.valueOf, which gives the same
            // text composeSubscriptionIdentifier gives for one value.
            return String.valueOf(fieldValueAt(record, rc, keyFieldIndices[0]));
        } else {
            Object[] parameters = new Object[keyFieldIndices.length]; 
            for (int i = 0; i < keyFieldIndices.length; i++) {
                parameters[i] = fieldValueAt(record, rc, keyFieldIndices[i]);
            }
            // With key fields sym and id holding "X" and 7, this yields "X_7", unless a subclass
            // overrides the composition.
            return composeSubscriptionIdentifier(parameters);
        }
    }
    
    private static Object fieldValueAt(IRPTRecord record, IRPTRecordContext rc, int index) {
        // Numeric fields are read through the numeric getter, all others through the string
        // getter, so each value keeps its natural type for composing the id.
        if (rc.isFieldNumericAt(index)) {
            return record.getNumericFieldValueAt(index);            
        } else {
            return record.getStringFieldValueAt(index);     
        }
    }
    
    static class ReconnectionAwareCopyingTableElement extends RPTCopyingTableElement implements IRPTReconnectableEventListener {
	public ReconnectionAwareCopyingTableElement(
		RPTCopyingTableElementSpec spec) throws RPTElementStructureException {
	    super(spec);
	}
	@Override
	public void onError(RPTException exception) {
	    // Errors are ignored
	}

	@Override
	public void onReportDataFeedDisconnected() {
	    // On disconnect the copied rows and cached indices are dropped, so stale rows are not
	    // served to new subscribers until data arrives again.
	    clearState();
	    resetIndicesCachingFields();
	}
	@Override
	public void onReportDataFeedReconnected() {
	    // Nothing to do upon reconnection
	}
	
    }

}
