/*
 * Single-method source of the record to be processed.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;

public interface IRPTProcessingRecordContainer {

    public IRPTRecord getRecordForProcessing();

}
