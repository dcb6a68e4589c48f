package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.fields.IRPTField;
import com.zalrizo.report.record.IRPTRecord;

public interface IRPTTargetedField<TargetedRecord extends IRPTRecord, ReportElement extends IRPTElement> extends IRPTField {

    /**
     * Target identifier used to mark field as field that does not
     * targeting to any source. Will be considered as field with
     * {@link #getStringValue} implementation returning {@code null}
     * always.
     */
    RPTTargetingEventSourceDependency[] NO_TARGETING_SOURCE_DEPENDENCIES = new RPTTargetingEventSourceDependency[0];

    /**
     * Target identifier used to mark field as field that depends on all targeting
     * sourcces. Will be considered as field with {@link #getStringValue}
     * implementation delegated to {@link #getFormattedValue} always.
     */
    RPTTargetingEventSourceDependency[] ALL_TARGETING_SOURCE_DEPENDENCIES = null;


    /**
     * Returns an array of event source dependencies.
     * If it returns 'null' field is a default subscribed field - an event source for it selected differently.
     */
    RPTTargetingEventSourceDependency[] getTargetingEventSourceDependencies();

    /**
     * Value from registered the named source. Value should be based on the record specified as the second parameter.
     * Typically the second parameter specifies the last record (can be 'null' if none).
     *
     * Keep in mind in case of non-recording field (single-record report, chain report, etc) 'record' has not filled
     *
     * @param sourceName name of targeting source to get value for
     * @param record record or 'null' if an empty record is intended to be passed
     */
    double getNumericValueBasedOnRecordFromDataSource(String sourceName, IRPTRecord record, TargetedRecord masterRecord, ReportElement parentElement);

    /**
     * Value from registered the named source. Value should be based on the record specified as the second parameter.
     * Typically the second parameter specifies the last record (can be 'null' if none).
     *
     * Keep in mind in case of non-recording field (single-record report, chain report, etc) 'record' has not filled
     *
     * @param sourceName name of targeting source to get value for
     * @param record record or 'null' if an empty record is intended to be passed
     *
     * returns the string representation of a field (formatted accoring the props of metadata)
     * or 'null' if a non-numeric field and has no property to provide 'view' value
     */
    String getStringValueBasedOnRecordFromDataSource(String sourceName, IRPTRecord record, TargetedRecord masterRecord, ReportElement parentElement);

}
