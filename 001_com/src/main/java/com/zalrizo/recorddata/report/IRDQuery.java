package com.zalrizo.recorddata.report;

import com.zalrizo.report.IRPTStateQuery;

/**
 * Implementations of this interface are used for performing a query on a 
 * record data input.
 */
public interface IRDQuery extends IRPTStateQuery {
    /**
     * Collects the record names matched by this query and returns them
     * as a String array.
     * 
     * @return array of <code>String</code> record names.
     */
    public String[] getRecordNameList();
}
