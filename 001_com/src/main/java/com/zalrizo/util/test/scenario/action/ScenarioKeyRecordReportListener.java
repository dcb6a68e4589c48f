/*
 * Re-identifies report records by the value of a chosen key field before passing them to
 * ScenarioRecordReportListener. It remembers which key belongs to each record identifier, so later
 * changes, removals and updates reach the base listener under that key even when they do not carry
 * the key field.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTEmptyRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.HashMap;
import java.util.Map;

/**
 * Стандартный
 * {@link com.zalrizo.util.test.scenario.action.ScenarioRecordReportListener}
 * при изменении записи получает лишь только те поля, которые изменились в
 * отчёте. Однако для идентификации записей, в которых произошли изменения,
 * требуется знание о ключевых полях. Поэтому данный слушатель восстанавливает
 * информацию о ключевых полях, чтобы последующие ассерты указывали на ключевые
 * поля и идентифицировали записи.
 */
public class ScenarioKeyRecordReportListener extends ScenarioRecordReportListener {

    /**
     * Maps record identifier to key value; an entry is written on insert or change when the key
     * field has a value and removed on removal.
     */
    private Map<Object, String> keysByIdentifier = new HashMap<Object, String>();
    private String keyField;

    /**
     * @param keyField
     *            ключевое поле, по которому будет идентифицироваться запись.
     */
    public void setKeyField(String keyField) {
        this.keyField = keyField;
    }

    /**
     * Synchronized with processRecordUpdate so the map and the forwarding stay consistent across
     * delivery threads. For example, an insert for identifier 17 with key "A" stores 17 -> "A". A
     * later change for 17 without the key field yields a null key, so "A" is taken from the map.
     * Removing 17 sends an empty record keyed "A" and drops the entry.
     */
    @Override
    protected synchronized void processRecord(IRPTRecord record, int type) {
        IRPTRecord converted;
        // type 1: the record was removed
        if (type == RPTRecordEvent.EVENT_RECORD_REMOVED) {
            String key = keysByIdentifier.remove(record.getIdentifier());
            // For an identifier that was never stored, the key is null.
            converted = new RPTEmptyRecord(key);
        } else {
            String key = RPTUtilityFunctions.getFieldValue(record, keyField).stringValue();
            if (key != null) {
                keysByIdentifier.put(record.getIdentifier(), key);
            } else {
                key = keysByIdentifier.get(record.getIdentifier());
            }
            converted = new RPTDefaultRecord(key, record);
        }
        super.processRecord(converted, type);
    }

    @Override
    protected synchronized void processRecordUpdate(IRPTRecordUpdate update) {
        // The key comes from the map and is null if the identifier was never seen with a key
        // value.
        String key = keysByIdentifier.get(update.getIdentifier());
        int numericCount = update.getUpdatedNumericFieldCount();
        int stringCount = update.getUpdatedStringFieldCount();
        int totalCount = numericCount + stringCount;
        int[] stringIndices = new int[stringCount];
        int[] numericIndices = new int[numericCount];
        double[] numericValues = new double[numericCount];
        String[] stringValues = new String[stringCount];
        int stringIndex = 0;
        int numericIndex = 0;
        // The updated fields arrive interleaved and are split by kind, keeping their order. Fields
        // numeric at index 2, string at 5 and numeric at 7 give numericIndices [2, 7] and
        // stringIndices [5].
        for (int i = 0; i < totalCount; i++) {
            if (update.isUpdatedFieldNumericAt(i)) {
                numericIndices[numericIndex] = update.getUpdatedFieldIndexInRecord(i);
                numericValues[numericIndex] = update.getUpdatedNumericFieldValueAt(i);
                numericIndex++;
            } else {
                stringIndices[stringIndex] = update.getUpdatedFieldIndexInRecord(i);
                stringValues[stringIndex] = update.getUpdatedStringFieldValueAt(i);
                stringIndex++;
            }
        }
        // The converted update keeps the original record context and carries only the key as its
        // identifier.
        IRPTRecordUpdate converted = new RPTDefaultRecordUpdate(key, numericIndices, stringIndices, numericValues,
                stringValues, update.getRecordContext());
        super.processRecordUpdate(converted);
    }
}
