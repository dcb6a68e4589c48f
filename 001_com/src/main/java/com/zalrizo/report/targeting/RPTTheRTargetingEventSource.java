/*
 * Feeds records from an underlying report into an R script and turns the script's output rows into
 * targeting events. A report listener keeps the latest copy of each record by identifier in
 * recordMap. A daemon timer runs every bufferTimeout milliseconds: it puts the buffered records
 * into the R variable Input, runs the prepared script and reads the Output data frame, and for
 * each row it removes the key field and hands the key and remaining fields to onEvent. Locks are
 * taken R engine first, then recordMap; the listener takes only recordMap.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTAbstractRecordEventListener;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.r.RUtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import javax.annotation.concurrent.GuardedBy;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RVector;
import org.rosuda.JRI.Rengine;

/**
 * Sends and receives data by using Rengine.
 */
public class RPTTheRTargetingEventSource extends RPTReportBasedTargetingEventSource {

    private static final String attributeKeyFieldNames = "keyFieldNames";
    private static final String attributeMetaDataName = "metaDataName";
    private static final String attributeOutputMetaDataName = "outputMetaDataName";
    private static final String attributeBufferTimeout = "bufferTimeout";
    private static final String INPUT_VARIABLE = "Input";
    private static final String OUTPUT_VARIABLE = "Output";
    /**
     * Name of the output field whose value becomes the event key for each result row, read from
     * the keyFieldNames attribute as a single name.
     */
    private final String keyFieldName;
    private final String[] recordFieldNames;
    private final int[] recordFieldTypes;
    /**
     * Built once in the constructor from the script text and the Output variable name, then run on
     * every timer tick.
     */
    private final String preparedScript;
    // the map itself is used as the lock
    @GuardedBy("recordMap_")
    private final Map<Object, RPTDefaultRecord> recordMap = new HashMap<Object, RPTDefaultRecord>();
    private final IFieldsMetaData fieldsMetaData;

    public RPTTheRTargetingEventSource(XMLData xmlData) throws Exception {
        super(xmlData);

        String sourceName = xmlData.getAttributeStringValue("name");
        keyFieldName = xmlData.getAttributeStringValue(attributeKeyFieldNames);

        String outputMetaDataName = xmlData.getAttributeStringValue(attributeOutputMetaDataName,
                xmlData.getAttributeStringValue(attributeMetaDataName));
        IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(outputMetaDataName);
        ObjectToIntHashMap<Object> recordFieldNamesToTypes = new ObjectToIntHashMap<Object>();
        fieldsMetaData = metaData.getFieldsMetaData();

        // Only targeted fields with exactly one dependency, and that one naming this source,
        // become record fields; a field that depends on several sources or on another source is
        // skipped.
        for (IRPTTargetedFieldMetaData fieldMetaData : fieldsMetaData.getAllFieldMetaDatasByClass(IRPTTargetedFieldMetaData.class)) {
            RPTTargetingEventSourceDependency[] dependencies = fieldMetaData.getTargetingSourceDependencies();

            if (dependencies != null && dependencies.length == 1 &&
                dependencies[0].getEventSourceName().equals(sourceName)) {
                recordFieldNamesToTypes.put(fieldMetaData.getRecordFieldId(), fieldMetaData.getType());
            }
        }

        // Field ids are stored into a String array, so a record field id that is not a String
        // fails here with ArrayStoreException.
        recordFieldNames = recordFieldNamesToTypes.keySet().toArray(new String[recordFieldNamesToTypes.size()]);
        recordFieldTypes = UtilityFunctions.toIntArray(recordFieldNamesToTypes.values().toArray(new Integer[recordFieldNamesToTypes.size()]));

        String rScript;
        String scriptResource = xmlData.getAttributeStringValue("scriptResource", null);
        // A scriptResource attribute takes priority; otherwise the script is the first CDATA
        // section of the Script element.
        if (scriptResource != null) {
            byte[] bytes = ResourceLoader.getInstance().loadResource(scriptResource);

            rScript = UtilityFunctions.bytesToString(bytes);
        } else {
            XMLData script = xmlData.getDocumentPart("Script", false);
            rScript = script.getCDATAElement(0);
        }

        preparedScript = RUtilityFunctions.prepareScript(rScript, OUTPUT_VARIABLE);

        // Daemon timer, so it does not keep the JVM alive. The first run comes bufferTimeout
        // milliseconds after construction and then repeats at that period, so a run may come
        // before any record is buffered.
        int bufferTimeout = xmlData.getAttributeIntegerValue(attributeBufferTimeout);
        Timer timer = new Timer(getClass().getSimpleName() + ".timer." + sourceName, true);
        timer.schedule(new TimerTask(false) {
            @Override
            protected void onTimerEvent() {
                runRScript();
            }
        }, bufferTimeout, bufferTimeout);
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
    protected IRPTEventListener createReportListener() {
        return new ReportListener();
    }

    /**
     * Returns true only when at least one setter reports a change; data that is not a
     * FieldsContainer leaves the record untouched and returns false.
     */
    @Override
    protected boolean updateRecordForEvent(RPTDefaultRecord record, Object eventData) {
        boolean isUpdated = false;

        if (eventData instanceof FieldsContainer) {

            FieldsContainer fieldsContainer = (FieldsContainer) eventData;
            IRPTRecordContext recordCtx = record.getRecordContext();

            // Set data
            // 1) first of all set String values
            Iterator it = fieldsContainer.getStringFields();

            while (it.hasNext()) {
                Map.Entry field = (Map.Entry) it.next();

                // Container fields that the record context does not know give a negative index and
                // are ignored.
                int fieldIndex = recordCtx.getFieldIndex(field.getKey());
                if (fieldIndex >= 0) {
                    isUpdated |= record.setStringFieldValueAt((String) field.getValue(), fieldIndex);
                }
            }

            // 2) then set all numeric values
            it = fieldsContainer.getNumericFields();
            while (it.hasNext()) {
                ObjectToDoubleHashMap.Entry field = (ObjectToDoubleHashMap.Entry) it.next();

                int fieldIndex = recordCtx.getFieldIndex(field.getKey());
                if (fieldIndex >= 0) {
                    isUpdated |= record.setNumericFieldValueAt(field.getValue(), fieldIndex);
                }
            }
        }

        return isUpdated;
    }

    private void runRScript() {
        Rengine rEngine = RUtilityFunctions.getMainEngine();
        if (rEngine == null)
            return;

        // The engine lock keeps the put, execute, eval and cleanup steps together, so another
        // thread using the same main engine cannot change Input or Output in between.
        RVector data;
        // protect R environment to be changed from different threads
        synchronized (rEngine) {

            // put records

            synchronized (recordMap) {
                if (recordMap.isEmpty()) {
                    return;
                }

                // recordMap is held only while the records are put into Input, so the listener is
                // blocked for that step and not for the script run.
                RUtilityFunctions.put(INPUT_VARIABLE, recordMap.values());
            }

            RUtilityFunctions.executePreparedScript(preparedScript, false);
            REXP rexp = rEngine.eval(OUTPUT_VARIABLE);
            data = rexp != null ? rexp.asVector() : null;

            // Cleared before the lock is released, so the next run starts without leftover
            // variables.
            RUtilityFunctions.cleanupAllVariables();
        }

        if (data != null) {
            for (FieldsContainer container : RUtilityFunctions.getFieldsContainersFromDataFrame(data, fieldsMetaData)) {

                // A numeric key becomes its String.valueOf text; a double value of 12 gives the
                // key "12.0", not "12".
                String keyVal = container.containsNumericField(keyFieldName) ?
                        String.valueOf(container.getNumericFieldValue(keyFieldName)) :
                        container.getStringFieldValue(keyFieldName);
                container.removeField(keyFieldName);

                onEvent(keyVal, container);
            }
        }
    }


    /**
     * Keeps recordMap in step with the source report; each record is stored under its identifier,
     * so a change or move replaces the earlier entry instead of adding another.
     */
    class ReportListener extends RPTAbstractRecordEventListener {
        @Override
        protected void processRecord(IRPTRecord record, int action) {
            synchronized (recordMap) {
                switch (action) {
                    case RPTRecordEvent.EVENT_RECORD_INSERTED:
                    case RPTRecordEvent.EVENT_RECORD_CHANGED:
                    case RPTRecordEvent.EVENT_RECORD_MOVED:
                        recordMap.put(record.getIdentifier(), (RPTDefaultRecord) record);
                        break;
                    case RPTRecordEvent.EVENT_RECORD_REMOVED:
                        recordMap.remove(record.getIdentifier());
                        break;
                    default:
                        GlobalSystem.getLogFacility().warning().write(RPTTheRTargetingEventSource.class.getSimpleName() +
                                                                      ": unknown action value " + action);
                        break;
                }
            }
        }

        @Override
        protected void processRecordUpdate(IRPTRecordUpdate recordUpdate) {
            synchronized (recordMap) {
                // Applies the update to the buffered record in place, under the same lock
                // runRScript takes while reading the buffer.
                RPTDefaultRecord record = recordMap.get(recordUpdate.getIdentifier());
                record.updateFieldValues(recordUpdate);
            }
        }
    }
}
