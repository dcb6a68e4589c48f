/*
 * Registers itself as a record facility's in-process event dispatcher and turns qualifying record
 * updates into report records for a configured dispatcher. initialize resolves the facility, an
 * optional cache symbol list, the fields and the dispatcher, and registers only after that. For
 * each record event, dispatchEvent applies the symbol filter and checks the trigger fields. It
 * then copies the configured values into the output record in configured order, stamps it with the
 * record name, dispatches it and replaces it with a fresh record.
 */
package com.zalrizo.marketdata.history;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.RDRecordFacility;
import com.zalrizo.recorddata.RDUtilityFunctions;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContextBuilder;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IConfigurableInitializer;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

public class MDHistDataCollector implements IConfigurableInitializer, IEventDispatcher<Object> {
    public static final String CFG_FACILITY_NAME = "facilityName";
    
    public static final String CFG_FILEDS = "fields";
    public static final String CFG_FIELDS_TO_TRIGGER_UPDATES = "fieldsToTriggerUpdates";
    public static final String CFG_DISPATCHER = "Dispatcher";
    public static final String CFG_DISPATCHER_CLASS = "recordDispatcherClass";
    
    /**
     * Null when no cacheResourceFile is configured; every record name then passes the filter.
     */
    private Set<String> cacheSymbols;
    
    private IRPTRecordContext recordContext;
    private int[] fieldIndexes;
    private int[] fieldTags;
    /**
     * Holds field tags, not indices, since dispatchEvent passes them to tag-based lookups.
     */
    private int[] triggerFieldTags; 
    
    private DefaultRecord outRecord;
    
    private IEventDispatcher<RPTDefaultRecord> recordDispatcher;

    @Override
    public void initialize(XMLData config) {
        String facilityName = config.getAttributeStringValue(CFG_FACILITY_NAME, null);
        try {
            RDRecordFacility recordFacility = (RDRecordFacility) ((facilityName != null) ? 
                    GlobalSystem.getRecordFacilityProxy(facilityName) :
                    GlobalSystem.getRecordFacilityProxy()).getFacility();
            String cacheResource = XMLData.valueOfUrlWithException( 
                    recordFacility.getConfigProvider().getProvidersResource()).getAttributeStringValue("cacheResourceFile", null);
            if (cacheResource != null) {
                cacheSymbols = new HashSet<String>();
                RDUtilityFunctions.readSymbolList(cacheResource, cacheSymbols);
            }
                

            configureFields(config, recordFacility);
            recordDispatcher = createRecordDispatcher(config.getDocumentPart(CFG_DISPATCHER, false));
            recordFacility.setInprocessEventDispatcher(this);
        }
        catch(Exception ex) {
            GlobalSystem.getLogFacility().error().write("Cannot initialize RDHistDataCollector", ex);
        }
    }

    /**
     * Instantiates the class named by recordDispatcherClass. The Dispatcher element goes to a
     * constructor taking XMLData when one exists; otherwise the no-argument constructor is used.
     * MDMultiDestinationHistRecordDispatcher calls this for its own child elements, so dispatchers
     * can nest.
     */
    static IEventDispatcher<RPTDefaultRecord> createRecordDispatcher(XMLData dispatcherConfig) throws Exception {
        String dispatcherClassName = dispatcherConfig.getAttributeStringValue(CFG_DISPATCHER_CLASS);
        IEventDispatcher<RPTDefaultRecord> result;
        try {
            Constructor<?> c = Class.forName(dispatcherClassName).getConstructor(XMLData.class);
            result = (IEventDispatcher<RPTDefaultRecord>) c.newInstance(dispatcherConfig);
        }
        catch(NoSuchMethodException ex) {
            result = (IEventDispatcher<RPTDefaultRecord>) Class.forName(dispatcherClassName).newInstance();
        }
        
        return result;
    }
    
    private void configureFields(XMLData config, RDRecordFacility recordFacility) {
        IRDRecordContext context = recordFacility.getContext();
        RPTRecordContextBuilder cb = new RPTRecordContextBuilder();
        IntArrayList idxList = new IntArrayList();
        
        // Unknown names are skipped, so output positions count only known fields: for "F1, X, F2"
        // with X unknown, F1 lands at 0 and F2 at 1.
        for(String fieldName : config.getAttributeArrayValue(CFG_FILEDS)) {
            fieldName = fieldName.trim();
            int idx = context.getFieldIndex(fieldName);
            if (idx >= 0) {
                idxList.add(idx);
                cb.addField(fieldName, context.getFieldTypeAt(idx));
            }
            else {
                GlobalSystem.getLogFacility().warning().write("Unknown RD field '" + fieldName + "' is ignored");
            }
        }
        // The output context lists the kept fields with their source types in the same order, so
        // the numeric test on output position i in dispatchEvent matches the source field.
        recordContext = cb.finish();
        outRecord= new DefaultRecord(recordContext);
        
        fieldIndexes = idxList.toArray();
        fieldTags = new int[fieldIndexes.length];
        for(int i = 0; i < fieldIndexes.length; ++i) {
            fieldTags[i] = context.getFieldTagAt(fieldIndexes[i]);
        }
        
        idxList = new IntArrayList();
        // Falls back to the fields list when fieldsToTriggerUpdates is absent.
        for(String fieldName : config.getAttributeArrayValue(CFG_FIELDS_TO_TRIGGER_UPDATES,
                config.getAttributeArrayValue(CFG_FILEDS))) {
            fieldName = fieldName.trim();
            int tag = context.getFieldTag(fieldName);
            if (tag >= 0) {
                idxList.add(tag);
            }
            else {
                GlobalSystem.getLogFacility().warning().write("Unknown RD field '" + fieldName + "' is ignored");
            }
        }
        triggerFieldTags = idxList.toArray();
    }
    
    @Override
    public void dispatchEvent(Object event) {
        if (event instanceof IRDRecord) {
            IRDRecord record = (IRDRecord) event;
            if ((cacheSymbols != null) && !cacheSymbols.contains(record.getName())) {
                return;
            }
            boolean triggered = false;
            // A numeric update to Double.NEGATIVE_INFINITY does not count; any other update to a
            // listed field triggers, and the first hit ends the scan.
            for(int iTag : triggerFieldTags) {
                if (record.isFieldUpdated(iTag) && (!record.getContext().isFieldNumeric(iTag) ||
                    (record.getDoubleFieldValue(iTag) != Double.NEGATIVE_INFINITY) )) {
                    triggered = true;
                    break;
                }
            }
            if (triggered) {
                for(int i = 0; i < fieldIndexes.length; ++i) {
                    if (recordContext.isFieldNumericAt(i)) {
                        outRecord.setNumericFieldValueAt(record.getNumericFieldValueAt(fieldIndexes[i]), i);
                    }
                    else {
                        outRecord.setStringFieldValueAt(record.getStringFieldValueAt(fieldIndexes[i]), i);
                    }
                }
                outRecord.setIdentifier(record.getName());
                recordDispatcher.dispatchEvent(outRecord);
                // The dispatched instance is replaced, so later updates never overwrite a record
                // already handed on.
                outRecord = new DefaultRecord(recordContext);
            }
        }
    }
    
    static class DefaultRecord extends RPTDefaultRecord {
        public DefaultRecord() {
        }
        
        /**
         * The context is set before prepare runs; the no-argument constructor does neither.
         */
        public DefaultRecord(IRPTRecordContext context) {
            setRecordContext(context);
            prepare();
        }
        
        /**
         * Redeclaring the protected method in this package lets MDHistDataCollector call it, which
         * a protected member inherited from another package would not allow.
         */
        @Override
        protected void setIdentifier(Object value) {
            super.setIdentifier(value);
        }
    }
}
