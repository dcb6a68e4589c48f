package com.zalrizo.util.expr.compile;

/**
 * Gives a compiled expression the field values of the record it is evaluated for; the compiled
 * code calls getDoubleProperty or getStringProperty with the key its resolver gave the field.
 *
 * @param <R> type of the record
 */
public interface ICompiledRecordValueProvider<R> {

    /**
     * Call before the getters; they read the fields of the last record set here.
     */
    void setRecord(R record);

    double getDoubleProperty(int id);

    String getStringProperty(int id);

    /**
     * Drops the record.
     */
    void purge();
}
